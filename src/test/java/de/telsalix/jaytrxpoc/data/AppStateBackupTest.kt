/*
 * Checks AppState's backup as files and as JSON. For files it covers export, listing, labelling,
 * import and deletion. For JSON it covers the round trip and what import refuses, skips or clamps.
 * Each test builds fresh AppState objects on the Robolectric application, so a new instance reads
 * back whatever an earlier one saved.
 */
package de.telsalix.jaytrxpoc.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStateBackupTest {
    private fun state() = AppState(RuntimeEnvironment.getApplication())

    @Test fun backupMadeListedRestoredDeleted() {
        val st = state()
        st.stationCall = "DL1ABC"; st.aprsSsid = 9; st.dmrId = 2620001
        st.dmrTgs.add(TgEntry(262, pc = true, ts = 1)); st.buddies.add("DK2XY")
        val f = st.exportBackup()!!
        // The file name carries eight date digits and four time digits. backupLabel renders it as
        // two-digit day and month, a four-digit year and hours:minutes.
        assertTrue(f.name.matches(Regex("jaytrx_\\d{8}_\\d{4}\\.json")))
        assertTrue(f in st.listBackups())
        assertTrue(st.backupLabel(f).matches(Regex("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")))
        // Every value is changed after the export, so the import is seen to put back each of them.
        st.stationCall = "XX9XX"; st.aprsSsid = 1; st.dmrTgs.clear(); st.buddies.clear()
        assertTrue(st.importBackup(f))
        assertEquals("DL1ABC", st.stationCall); assertEquals(9, st.aprsSsid)
        assertEquals(listOf(TgEntry(262, pc = true, ts = 1)), st.dmrTgs); assertEquals(listOf("DK2XY"), st.buddies)
        // saved at once: a fresh load sees the restored values
        assertEquals("DL1ABC", state().stationCall)
        assertTrue(st.deleteBackup(f))
        assertFalse(f in st.listBackups())
    }

    @Test fun backupJsonRules() {
        val st = state()
        st.zoomPort = 120; st.dmrId = 2620001; st.dmrTgs.add(TgEntry(91, ts = 2))
        val json = st.backupJson()
        val other = state()
        other.zoomPort = 80; other.dmrId = 0
        assertTrue(other.importBackupJson(json))
        // Exporting the imported state gives exactly the same string, so the import drops and
        // alters no field.
        assertEquals(json, other.backupJson())  // round trip
        // no "profiles": refused; no "dmrId": DMR values stay; zoom kept in 60..150
        val names = other.profiles.map { it.name }
        // An empty object and text that is not JSON are both refused.
        assertFalse(other.importBackupJson("{}")); assertFalse(other.importBackupJson("kein json"))
        assertEquals(names, other.profiles.map { it.name })   // a refused file leaves the networks as they were
        // dmrTgs is also given the wrong type here. Since dmrId is missing, the list must stay as
        // the first import left it.
        val o = JSONObject(json).apply { remove("dmrId"); put("dmrTgs", "5"); put("zoomPort", 200) }
        other.dmrId = 7
        assertTrue(other.importBackupJson(o.toString()))
        assertEquals(7, other.dmrId); assertEquals(listOf(TgEntry(91, ts = 2)), other.dmrTgs); assertEquals(150, other.zoomPort)
    }
}
