/*
 * A callback that triggers an immediate APRS beacon through AprsSession.beaconNow.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.AprsSession

private object BeaconNowAction : () -> Unit { override fun invoke() { AprsSession.beaconNow() } }
