/*
 * Maps a string pair to its second element, with every "|" replaced by "/".
 */
package de.telsalix.jaytrxpoc.data

object AppStateSetBleDevicesSecond : (Pair<String, String>) -> CharSequence {
    override fun invoke(p1: Pair<String, String>): CharSequence = p1.second.replace("|", "/")
}
