/*
 * Starts RadioService under Robolectric with APRS switched off and checks three things: it runs in
 * the foreground with a status notification, it holds a wake lock until it is destroyed, and
 * setInfo rewrites the notification it has already posted.
 */
package de.telsalix.jaytrxpoc

import android.app.NotificationManager
import android.os.PowerManager
import de.telsalix.jaytrxpoc.data.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class RadioServiceTest {
    @Test fun runsInTheForegroundWithStatusNotificationAndWakeLock() {
        val app = RuntimeEnvironment.getApplication()
        // APRS is turned off before the service starts, so the APRS connection status read near
        // the end must be the off text.
        AppState.get(app).aprsEnabled = false
        RadioService.setInfo(app, "", "")          // the status line is process-wide; an earlier screen may have set it
        // startCommand(0, 1) passes no flags and start id 1. The foreground notification is then
        // read from the shadow of the created service.
        val c = Robolectric.buildService(RadioService::class.java).create().startCommand(0, 1)
        val n = shadowOf(c.get()).lastForegroundNotification
        assertEquals("JaYTrXApp", n.extras.getString("android.title"))
        // The most recent wake lock in the process is taken as the service's lock. It must be held
        // while the service runs and no longer held once destroy has run.
        val lock: PowerManager.WakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        RadioService.setInfo(app, "TG 262", "DL2XYZ spricht")
        // After setInfo, the notification posted under id 42 carries the first argument as its
        // title.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(42)
        assertEquals("TG 262", shown.extras.getString("android.title"))
        assertEquals("APRS aus", AprsSession.connStatus())
        c.destroy()
        assertFalse(lock.isHeld)
    }
}
