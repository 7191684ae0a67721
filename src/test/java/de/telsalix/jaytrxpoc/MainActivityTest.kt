package de.telsalix.jaytrxpoc

import android.Manifest
import android.content.pm.ActivityInfo
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.OrientationMode
import de.telsalix.jaytrxpoc.ui.Theme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test fun startSetsOrientationThemeAndAsksForTheMicrophone() {
        val st = AppState.get(RuntimeEnvironment.getApplication())
        st.orientationMode = OrientationMode.LANDSCAPE; st.save()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        assertTrue(Theme.scale >= 1f)
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        assertTrue(DebugLog.lines().any { it.contains("App-Start") })
    }
}
