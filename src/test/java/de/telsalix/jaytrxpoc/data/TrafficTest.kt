/*
 * Checks the Traffic counters. Bytes are summed per source and amounts of zero or less are
 * dropped. total adds up all sources, init keeps the running totals and reset zeroes them.
 */
package de.telsalix.jaytrxpoc.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrafficTest {
    @Test fun dataUsageCounted() {
        Traffic.reset()
        Traffic.add(Traffic.Src.APRS, 120); Traffic.add(Traffic.Src.AUDIO_RX, 3000); Traffic.add(Traffic.Src.APRS, 80)
        Traffic.add(Traffic.Src.APRS, 0); Traffic.add(Traffic.Src.MQTT_NODES, -5)  // ignored
        assertEquals(200L, Traffic.get(Traffic.Src.APRS)); assertEquals(0L, Traffic.get(Traffic.Src.MQTT_NODES))
        // 3200 is 200 for APRS plus 3000 for received audio.
        assertEquals(3200L, Traffic.total()); assertTrue(Traffic.sinceMs() >= 0)
        Traffic.init()  // keeps running totals
        assertEquals(3200L, Traffic.total())
        Traffic.reset()
        assertEquals(0L, Traffic.total())
    }
}
