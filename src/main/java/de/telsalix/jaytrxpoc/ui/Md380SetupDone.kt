/*
 * Marks MD-380 setup as finished: sets md380Info, calls applyDmr, shows a two-second success
 * overlay, then refreshes an open menu.
 */
package de.telsalix.jaytrxpoc.ui

internal class Md380SetupDone(private val m: UiManager) : () -> Unit { override fun invoke() {
                m.md380Info = "fertig eingerichtet"; m.applyDmr()
                m.overlay.show("MD-380", "Vocoder eingerichtet", true, 2000); m.refreshMenuIfOpen()
            } }
