/*
 * Maps a string pair to its first element, returned unchanged as a CharSequence.
 */
package de.telsalix.jaytrxpoc.data

object AppStateSetBleDevicesFirst : (Pair<String, String>) -> CharSequence {
    override fun invoke(p1: Pair<String, String>): CharSequence = p1.first

}
