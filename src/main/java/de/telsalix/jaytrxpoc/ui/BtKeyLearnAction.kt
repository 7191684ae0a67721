/*
 * Stores a learned Bluetooth trigger device and key code in the saved state and applies them, then
 * logs the change, shows an overlay and refreshes the menu.
 */
package de.telsalix.jaytrxpoc.ui

import android.view.KeyEvent

import de.telsalix.jaytrxpoc.DebugLog

internal class BtKeyLearnAction(private val manager: UiManager, private val dev: String, private val code: Int) : () -> Unit { override fun invoke() {
                manager.state.btKeyDevice = dev; manager.state.btKeyCode = code; manager.state.save()
                manager.applyBtKey()
                // For example, KEYCODE_VOLUME_UP becomes VOLUME_UP in the log and overlay text.
                val kn = KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_")
                DebugLog.log("BT-Auslöser angelernt: „$dev“ Taste $kn ($code)")
                manager.overlay.show("🔵 AUSLÖSER", "$dev · $kn", green = true, autoHideMs = 3_000)
                manager.menu.refresh()
            } }
