/*
 * Turns Android location updates into the shared position in AppState. start() first seeds a fix
 * from the last known GPS and network locations, then subscribes to both providers, and every fix
 * goes through apply(). apply() drops fixes with poor accuracy (the limit is looser until any
 * position exists), fixes that isBetter() rejects against the current best, and jumps implying
 * more than 250 km/h. It then derives speed and bearing, and writes coordinates, saves and calls
 * onFix only after moving at least max(15 m, accuracy) from the last published fix. The fields
 * started, best and published carry state between calls; stop() clears only started.
 */
package de.telsalix.jaytrxpoc.hw

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.data.AppState
import kotlin.math.abs

@Suppress("DEPRECATION")
class GpsProvider(
    private val ctx: Context,
    private val state: AppState,
    private val onFix: () -> Unit,
) : LocationListener {

    /**
     * Null when the service is unavailable; then start() returns at once and stop() skips
     * removeUpdates.
     */
    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    /**
     * Guards against registering the listener twice; cleared by stop() and when registration
     * throws SecurityException.
     */
    private var started = false
    /**
     * Last accepted fix; isBetter() and the implied-speed check compare new fixes against it, even
     * across stop()/start().
     */
    private var best: Location? = null
    /**
     * Last fix written to AppState; it sets the minimum-move threshold and, while null, the looser
     * bootstrap accuracy.
     */
    private var published: Location? = null

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Precondition: the user wants GPS and fine or coarse permission is granted; otherwise nothing
     * is registered and a later refresh() is needed.
     */
    fun start() {
        if (started) return
        val mgr = lm ?: return
        if (!state.posGpsWanted() || !hasPermission()) return
        started = true
        try {
            // === Warm-/Kaltstart: BEIDE Provider vorab nutzen ===
            listOfNotNull(
                lastKnownLocationSafe(mgr, LocationManager.GPS_PROVIDER),
                lastKnownLocationSafe(mgr, LocationManager.NETWORK_PROVIDER),
            ).maxByOrNull { it.time }?.let { apply(it) }

            // GPS updates at most every 10 s or 25 m, network every 15 s or 50 m; both use the
            // main looper, so apply() runs on the main thread.
            if (mgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
                mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 25f,
                    this, Looper.getMainLooper())
            if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15_000L, 50f,
                    this, Looper.getMainLooper())
        } catch (_: SecurityException) { started = false }
    }

    /**
     * Clears only started; best and published persist, so fixes after a restart are still judged
     * against the old best.
     */
    fun stop() { started = false; try { lm?.removeUpdates(this) } catch (_: Exception) {} }
    fun refresh() { stop(); start() }

    /**
     * Fixes from both providers arrive here.
     */
    override fun onLocationChanged(loc: Location) = apply(loc)
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    @Deprecated("Deprecated in Java") override fun onStatusChanged(
        provider: String?, status: Int, extras: Bundle?) {}

    private fun apply(loc: Location) {
        // Checked again so that fixes still arriving after GPS was switched off are ignored.
        if (!state.posGpsWanted()) return
        // A fix without accuracy counts as infinitely inaccurate and therefore always fails the
        // 100/500 m limit below.
        val acc = if (loc.hasAccuracy()) loc.accuracy else Float.MAX_VALUE
        // Bootstrap: vor dem ersten Fix nimmt selbst eine grobe Netz-Antwort.
        val maxAcc = if (state.hasPosition || published != null) MAX_ACC_M else BOOTSTRAP_ACC_M
        // Example: a 300 m network fix passes before the first position but is dropped once a
        // position exists.
        if (acc > maxAcc) return
        val cur = best
        if (!isBetter(loc, cur)) return

        // Geschwindigkeit: Position-Delta bevorzugen, hasSpeed() nur bei Plausibilität.
        val implied = implicitSpeedKmh(cur, loc)
        // Example: 1000 m in 10 s gives 100 m/s = 360 km/h, so the fix is discarded and best stays
        // unchanged.
        if (implied > MAX_KMH) { // echter Mess-Ausreißer → Fix verwerfen
            DebugLog.log("GPS: Ausreißer verworfen (${implied.toInt()} km/h impliziert, acc=${acc.toInt()}m)")
            return
        }
        // Speed is stored on every accepted fix, even when the position below is not published.
        state.posSpeedKmh = speedKmh(loc, implied)
        // Below 3 km/h the previous bearing is kept, because headings reported while nearly
        // stationary are unreliable.
        if (loc.hasBearing() && state.posSpeedKmh >= BEARING_MIN_KMH)
            state.posBearing = loc.bearing.toDouble()

        best = loc
        val pub = published
        // Example: accuracy 40 m gives a 40 m threshold and accuracy 8 m gives 15 m, so jitter
        // inside the error radius is not published.
        val minMove = maxOf(MIN_MOVE_M, if (acc != Float.MAX_VALUE) acc else MIN_MOVE_M)
        val moved = pub?.distanceTo(loc) ?: Float.MAX_VALUE
        if (pub == null || !(moved < minMove)) {
            published = loc
            state.posLat = loc.latitude
            state.posLon = loc.longitude
            // NaN marks a missing altitude.
            state.posAltM = if (loc.hasAltitude()) loc.altitude else Double.NaN
            state.save()
            onFix()
        }
    }

    /**
     * A fix more than 2 min newer always wins and one more than 2 min older always loses.
     * Otherwise the candidate wins if it is more accurate, or newer and not less accurate, or
     * newer, at most 50 m less accurate and from the same provider. Example: current GPS at 10 m,
     * candidate GPS 30 s later at 40 m gives dAcc 30, so it wins; a network candidate at 40 m
     * loses.
     */
    private fun isBetter(cand: Location, cur: Location?): Boolean {
        if (cur == null) return true
        val dt = cand.time - cur.time
        if (dt > STALE_MS) return true
        if (dt < -STALE_MS) return false
        val dAcc = (if (cand.hasAccuracy()) cand.accuracy else Float.MAX_VALUE) -
            (if (cur.hasAccuracy()) cur.accuracy else Float.MAX_VALUE)
        return dAcc < 0 || (dt > 0 && dAcc <= 0) ||
            (dt > 0 && dAcc <= 50 && cand.provider == cur.provider)
    }

    // Bewegung aus Position+Zeit: Abstand/Δt. -1 = nicht berechenbar.
    private fun implicitSpeedKmh(prev: Location?, loc: Location): Double {
        // Returns -1 without a previous fix or when the time gap is under 1 s or over 120 s.
        // Example: 100 m in 10 s gives 36 km/h.
        if (prev == null) return -1.0
        val dt = (loc.time - prev.time) / 1000.0
        if (dt < 1.0 || dt > 120.0) return -1.0
        return prev.distanceTo(loc) / dt * 3.6
    }

    // Fix-Geschwindigkeit: weicht hasSpeed unplausibel von der Bewegung ab,
    // gilt der kleinere der beiden Werte.
    private fun speedKmh(loc: Location, implied: Double): Double {
        // A missing speed becomes -1 so that the cases below can choose a source.
        val gps = if (loc.hasSpeed()) loc.speed * 3.6 else -1.0
        if (gps < 0 && implied < 0) return 0.0
        if (gps < 0) return implied
        if (implied < 0) return gps
        val diff = abs(gps - implied)
        // Example: GPS 50, implied 30 gives diff 20 against tolerance 15, so the result is 30; GPS
        // 32, implied 30 stays 32.
        val tol = maxOf(5.0, 0.5 * implied)
        return if (diff <= tol) gps else minOf(gps, implied)
    }

    private fun lastKnownLocationSafe(mgr: LocationManager, provider: String): Location? =
        try { mgr.getLastKnownLocation(provider) } catch (_: Exception) { null }

    private companion object {
        const val MAX_ACC_M = 100f
        const val BOOTSTRAP_ACC_M = 500f
        const val MIN_MOVE_M = 15f
        const val STALE_MS = 2 * 60_000L
        const val MAX_KMH = 250.0
        const val BEARING_MIN_KMH = 3.0
    }
}
