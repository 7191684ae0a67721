package de.telsalix.jaytrxpoc.net

import android.app.Activity

// Keine Update-Prüfung: meldet immer "kein Update".
object StoreUpdate {

    /**
     * Runs the callback synchronously with (false, 0) before returning.
     */
    fun check(activity: Activity, cb: (Boolean, Int) -> Unit) {
        cb(false, 0)
    }

    // Ohne Funktion.
    fun openStore(activity: Activity) { }
}
