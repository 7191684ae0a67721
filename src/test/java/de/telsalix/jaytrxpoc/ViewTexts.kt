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
