package de.telsalix.jaytrxpoc

import android.util.Log

/**
 * Schluckt uncaught Exceptions aus Paho-Threads beim Verbindungsabbau, statt die
 * App abstürzen zu lassen. Erkannt wird der Fall über den Thread-Namen UND dass der
 * Stacktrace durch org.eclipse.paho läuft. Alles andere geht unverändert an den
 * vorherigen Handler.
 */
object CrashGuard {
    // wird nach einem abgefangenen Paho-Teardown aufgerufen, um eine
    // Neuverbindung anzustoßen
    @Volatile
    var onPahoTeardown: (() -> Unit)? = null

    fun install() {
        // Captured before replacement; every exception not matched is handed on to it.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            if (isPahoTeardown(thread, ex)) {
                Log.w("CrashGuard", "Paho-Shutdown-Exception geschluckt (${thread.name}): ${ex.message}")
                // Wrapped so a failure while logging cannot escape the handler.
                try {
                    DebugLog.log("CrashGuard: Paho-NPE geschluckt (${thread.name}) -> Reconnect")
                } catch (_: Exception) {}
                // nicht weiterreichen -> kein App-Absturz; Neuverbindung anstoßen
                try { onPahoTeardown?.invoke() } catch (_: Exception) {}
            } else {
                prev?.uncaughtException(thread, ex)
            }
        }
    }

    private fun isPahoTeardown(thread: Thread, ex: Throwable): Boolean {
        val name = thread.name ?: ""
        // Both must hold: a thread name starting with "MQTT" and a frame from org.eclipse.paho
        // somewhere in the cause chain.
        val pahoThread = name.startsWith("MQTT")
        if (!pahoThread) return false
        // höchstens 8 Ebenen der Cause-Kette durchsuchen
        var t: Throwable? = ex
        var depth = 0
        // The cap keeps the walk finite even if causes form a cycle.
        while (t != null && depth < 8) {
            for (el in t.stackTrace)
                if (el.className.startsWith("org.eclipse.paho")) return true
            t = t.cause; depth++
        }
        return false
    }
}
