package de.telsalix.jaytrxpoc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The texts a person sees in [v]: the visible TextViews, depth first. */
internal fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The visible TextView in [v] that reads exactly [text]. */
internal fun find(v: View, text: String): TextView? = when {
    v.visibility != View.VISIBLE -> null
    v is TextView && v.text.toString() == text -> v
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
    else -> null
}

/** The first text field in [v], where the keyboard and the dialogs take input. */
internal fun edit(v: View): android.widget.EditText? = when (v) {
    is android.widget.EditText -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { edit(v.getChildAt(it)) }
    else -> null
}

/** The activities that a test started; [endMain] destroys them, so that none of their threads runs into a later test. */
private val started = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

internal fun startMain() = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }

internal fun endMain() { started.forEach { if (!it.get().isDestroyed) it.destroy() }; started.clear() }

/** Runs the main looper until [cond] holds or [ms] have passed; true if it held. */
internal fun idleUntil(ms: Long, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (cond()) return true
        Thread.sleep(20)
    }
    return false
}

/** A second station [call] on [tg] of [refl] with the program's ReflectorClient; [audio] gets each received Opus
 *  frame, [heard] "tg call" of each talker start. Connected and on its TG when it returns. */
internal fun reflectorStation(refl: de.telsalix.jaytrxpoc.stubs.FmReflector, call: String, key: String, tg: Int,
                              audio: (ByteArray) -> Unit = {}, heard: (String) -> Unit = {}): de.telsalix.jaytrxpoc.net.ReflectorClient {
    val c = de.telsalix.jaytrxpoc.net.ReflectorClient("127.0.0.1", refl.port, refl.port, call, key, object : de.telsalix.jaytrxpoc.net.ReflectorListener {
        override fun onAudio(pcm: ByteArray, seq: Int) = audio(pcm)
        override fun onTalkerStart(tg: Int, call: String) = heard("$tg $call")
        override fun onTalkerStop(tg: Int, call: String) {}
        override fun onDisconnected() {}
        override fun onAuthOk(clientId: Int) {}
        override fun onBlocked(text: String) {}
        override fun onPrivCall(text: String) {}
        override fun onQsyRequest(tg: Int) {}
        override fun onLog(msg: String, level: String) {}
    })
    org.junit.Assert.assertTrue(c.connect()); c.selectTg(tg)
    org.junit.Assert.assertTrue(idleUntil(6000) { refl.clients().any { it.call == call && it.tg == tg } })
    return c
}
