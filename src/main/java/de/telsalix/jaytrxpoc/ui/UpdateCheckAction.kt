/*
 * Applies an update-check result. It records an available update for the menu and tests whether
 * the installed version is outdated, then either prompts with the update bar or shows a hint
 * overlay.
 */
package de.telsalix.jaytrxpoc.ui

import android.media.ToneGenerator

import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.net.Updater
import de.telsalix.jaytrxpoc.ui.widgets.Overlay

internal class UpdateCheckAction(private val available: Boolean, private val apkUrl: String, private val manager: UiManager, private val name: String, private val manual: Boolean) : () -> Unit {
                override fun invoke() {
                    if (available && apkUrl.isNotBlank()) {
                        // These are set before menu.refresh so that the refreshed menu can see the
                        // pending update.
                        manager.pendingUpdateUrl = apkUrl
                        manager.pendingUpdateName = name
                        manager.menu.refresh()
                        val have = manager.appVersionCode()
                        // Veraltet: mindestens OUTDATED_STEPS Versionen hinter latest ODER unter Mindestversion.
                        val outdated = (Updater.minCode > 0 && have < Updater.minCode) ||
                            (Updater.latestCode - have) >= manager.OUTDATED_STEPS
                        if (outdated) {
                            manager.mainView.setUpdateBar("${manager.appVersion()} → $name")
                            DebugLog.log("Veraltete Version ${manager.appVersion()} ($have), aktuell $name (${Updater.latestCode}), Mindestversion ${Updater.minCode}")
                            // Automatic checks ask every time. Manual checks ask only while
                            // outdatedAsked is false.
                            if (!manager.outdatedAsked || !manual) manager.askOutdated(name)
                        }
                        // Automatic checks show the hint once per version name, tracked in
                        // updateHinted. Manual checks always show it.
                        if (!outdated && (manual || manager.updateHinted != name)) {
                            manager.updateHinted = name
                            manager.overlay.show(
                                "UPDATE $name", "verfügbar — Menü: Update installieren", green = true,
                                autoHideMs = if (manual) 5_000L else 8_000L)
                            if (!manual) manager.beep(ToneGenerator.TONE_PROP_BEEP2, 150)
                        }
                    } else if (manual) {
                        manager.overlay.show("AKTUELL", "kein Update verfügbar", green = false, autoHideMs = 2_500)
                    }
                }
            }
