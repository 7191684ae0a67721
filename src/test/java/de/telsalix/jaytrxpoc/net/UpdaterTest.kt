/*
 * Runs Updater.check against HttpsStandin's version file and turns its asynchronous callback into
 * a return value by means of a latch.
 */
package de.telsalix.jaytrxpoc.net

import de.telsalix.jaytrxpoc.stubs.HttpsStandin
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update check against the stand-in's version file (versionCode 391, minVersionCode 380). */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * Returns whether an update is newer, the version name and the download URL; the latch fails
     * the test if no callback arrives within 15 seconds.
     */
    private fun check(have: Int): Triple<Boolean, String, String> {
        HttpsStandin.start()
        val done = CountDownLatch(1); var r = Triple(false, "?", "?")
        Updater.check(have) { newer, name, url -> r = Triple(newer, name, url); done.countDown() }
        assertTrue(done.await(15, TimeUnit.SECONDS))
        return r
    }

    @Test fun newerVersionIsOffered() {
        assertEquals(Triple(true, "1.0.99.87", "https://updates.example/jaytrx/jaytrxpoc-1.0.99.87.apk"), check(390))
        // The check also stores the file's latest and minimum codes, 391 and 380.
        assertEquals(391, Updater.latestCode); assertEquals(380, Updater.minCode)
    }

    @Test fun sameOrLaterVersionIsNotOffered() {
        // 391 equals the latest code and 392 is above it, so neither is offered.
        assertEquals(false, check(391).first)
        assertEquals(false, check(392).first)
    }
}
