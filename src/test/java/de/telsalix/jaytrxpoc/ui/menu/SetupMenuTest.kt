package de.telsalix.jaytrxpoc.ui.menu

import android.view.KeyEvent
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.sstv.SstvSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy

/** The menu's own rules, driven through SetupMenu with keys (D-pad) as on the PoC radios. */
@RunWith(RobolectricTestRunner::class)
class SetupMenuTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val state = AppState(ctx).also { SstvSession.init(ctx) }   // the root page shows SstvSession's settings

    /**
     * A MenuHost whose callbacks do nothing and answer "", false, 0 or an empty list; editText
     * hands [typed] straight to its callback, as if the user had typed it.
     */
    private fun host(typed: String = ""): MenuHost {
        val c = MenuHost::class.java.constructors.first { k -> k.parameterTypes.none { it.name.endsWith("DefaultConstructorMarker") } }
        val args = c.genericParameterTypes.map { t ->
            if (t == AppState::class.java) return@map state
            val fn = (t as ParameterizedType).rawType as Class<*>
            val ret = t.actualTypeArguments.last().typeName
            Proxy.newProxyInstance(fn.classLoader, arrayOf(fn)) { _, m, a ->
                when {
                    m.name != "invoke" -> if (m.name == "hashCode") 0 else if (m.name == "equals") false else "host"
                    fn.simpleName == "Function4" -> { @Suppress("UNCHECKED_CAST") (a[3] as (String) -> Unit)(typed); Unit }
                    ret.endsWith("String") -> ""
                    ret.endsWith("Boolean") -> false
                    ret.endsWith("Integer") -> 0
                    ret.contains("List") -> emptyList<Any>()
                    else -> Unit
                }
            }
        }
        return c.newInstance(*args.toTypedArray()) as MenuHost
    }

    private fun SetupMenu.key(code: Int, times: Int = 1) = repeat(times) { nav(code) }
    private fun SetupMenu.titles() = pages.map { it.title }

    @Test fun pageStackRemembersTheRowPerLevelAndBackClosesAtTheRoot() {
        val menu = SetupMenu(ctx, host())
        menu.open()
        menu.key(KeyEvent.KEYCODE_DPAD_DOWN, 3)          // Netzwerk, Verbindung, Auto-Verbinden → TG-Verwaltung
        menu.ok()
        assertEquals("TG · ${state.active?.name ?: ""}", menu.titles().last())
        menu.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf(3, 1), menu.selStack.toList())
        menu.back()
        assertEquals(listOf("SETUP"), menu.titles())
        assertEquals(listOf(3), menu.selStack.toList())   // the parent keeps its row
        assertTrue(menu.isOpen)
        menu.back()
        assertFalse(menu.isOpen)
        // Up from the first row wraps to the last selectable row.
        menu.open()
        menu.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("App beenden", menu.pages.last().build()[menu.selStack.last()].label)
    }

    @Test fun resumeAfterRecreateReplaysThePathAndTheCursor() {
        val old = SetupMenu(ctx, host())
        old.open()
        old.key(KeyEvent.KEYCODE_DPAD_DOWN, 3); old.ok()
        old.key(KeyEvent.KEYCODE_DPAD_DOWN, 2)
        old.stashForRecreate()
        val menu = SetupMenu(ctx, host())
        menu.resumeAfterRecreate()
        assertTrue(menu.isOpen)
        assertEquals(old.titles(), menu.titles())
        assertEquals(listOf(3, 2), menu.selStack.toList())
        // The stash is used once only.
        val again = SetupMenu(ctx, host())
        again.resumeAfterRecreate()
        assertFalse(again.isOpen)
    }

    @Test fun deletingAnEarlierNetworkKeepsTheActiveOne() {
        state.profiles.clear()
        listOf("A", "B", "C").forEach { state.profiles += state.defaultProfile().apply { name = it } }
        state.activeProfile = 1
        val menu = SetupMenu(ctx, host())
        menu.open(); menu.ok()                            // Netzwerk
        menu.ok()                                         // its first network, A
        menu.key(KeyEvent.KEYCODE_DPAD_UP); menu.ok()     // up wraps to "✕ Netzwerk löschen"
        assertEquals(listOf("B", "C"), state.profiles.map { it.name })
        assertEquals("B", state.active?.name)
    }

    @Test fun steppersStayInTheirBounds() {
        val menu = SetupMenu(ctx, host())
        menu.open()
        menu.push(menu.controlPage())
        menu.selStack[menu.selStack.size - 1] = menu.pages.last().build().indexOfFirst { it.label == "TOT" }
        state.totSeconds = 590
        menu.key(KeyEvent.KEYCODE_DPAD_RIGHT, 3)
        assertEquals(600, state.totSeconds)
        state.totSeconds = 10
        menu.key(KeyEvent.KEYCODE_DPAD_LEFT, 3)
        assertEquals(0, state.totSeconds)
        // A typed value is taken only when the page's check accepts it (DMR port 1..65535).
        val dmr = SetupMenu(ctx, host(typed = "70000"))
        dmr.open(); dmr.push(dmr.dmrPage())
        val before = state.dmrPort
        dmr.selStack[dmr.selStack.size - 1] = dmr.pages.last().build().indexOfFirst { it.label == "Port" }
        dmr.ok()
        assertEquals(before, state.dmrPort)
    }
}
