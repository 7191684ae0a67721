/*
 * Bootstraps the app: the first creation in a process starts the process-wide singletons once, and
 * every creation builds the theme, the UiManager view tree, key handling, permissions and the
 * radio service. A recreated instance, after a rotation or recreate(), keeps the running
 * RadioSession controller and points it at the new UI. It also restores the menu state that
 * onDestroy stashed. Key events go first to the UI's raw-key hook, then to PocKeyHandler, then to
 * the platform. Launching through the PTT alias toggles sending, whether the launch creates the
 * activity or delivers a new intent to it.
 */
package de.telsalix.jaytrxpoc

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import de.telsalix.jaytrxpoc.audio.UsbMic
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.AprsMessages
import de.telsalix.jaytrxpoc.data.CallNames
import de.telsalix.jaytrxpoc.data.ChatStore
import de.telsalix.jaytrxpoc.data.OrientationMode
import de.telsalix.jaytrxpoc.data.PositionSource
import de.telsalix.jaytrxpoc.data.Tgdb
import de.telsalix.jaytrxpoc.data.TileCache
import de.telsalix.jaytrxpoc.data.Traffic
import de.telsalix.jaytrxpoc.hw.BlePtt
import de.telsalix.jaytrxpoc.hw.PocKeyHandler
import de.telsalix.jaytrxpoc.hw.PocLeds
import de.telsalix.jaytrxpoc.net.NetSignal
import de.telsalix.jaytrxpoc.net.TlsCompat
import de.telsalix.jaytrxpoc.net.Updater
import de.telsalix.jaytrxpoc.sstv.SstvSession
import de.telsalix.jaytrxpoc.ui.UpdateCheckAction
import de.telsalix.jaytrxpoc.ui.MaybeLoadTgdbRender
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.UiManager

/** The launcher screen: starts the app and hosts the UI that UiManager builds. */
class MainActivity : Activity() {

    /**
     * The companion outlives activity instances, so `started` stays true across rotations until
     * the process dies.
     */
    companion object {
        /** Prozess-Singletons nur einmal starten (CrashGuard würde sonst Handler verketten). */
        private var started = false
        /** Startsymbol „JaYTrX PTT“ (activity-alias, im Menü ein-/ausschaltbar): Senden an/aus. */
        const val PTT_LAUNCHER = "de.telsalix.jaytrxpoc.PttLauncher"

        /**
         * Converts the stored orientation setting into an ActivityInfo constant; AUTO becomes
         * UNSPECIFIED, which leaves the choice to the system.
         */
        fun orientationOf(m: OrientationMode): Int = when (m) {
            OrientationMode.AUTO -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            OrientationMode.PORTRAIT -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            OrientationMode.LANDSCAPE -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Other code can read the activity's UiManager, but only onCreate assigns it; reading it
     * before onCreate throws.
     */
    lateinit var ui: UiManager
        private set
    private lateinit var keys: PocKeyHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only for the first instance in the process; later instances skip straight to the
        // view setup. CrashGuard is installed before the other services start.
        if (!started) {
            started = true
            CrashGuard.install()
            DebugLog.init(this)
            TlsCompat.install(this)
            ChatStore.init(this)
            AprsMessages.init(this)
            SstvSession.init(this)
            TileCache.init(cacheDir)
            Traffic.init()
            Tgdb.loadCache(this)
            UsbMic.init(this)
            PocLeds.init(this)
            BlePtt.init(this)
            // Only the first element of each stored BLE device pair is passed to autoConnect.
            BlePtt.autoConnect(AppState.get(this).bleDevices().map { it.first })
            NetSignal.start(this)
        }
        val state = AppState.get(this)
        // Vor dem Aufbau der Ansichten: das Layout wird beim Bau festgelegt.
        requestedOrientation = orientationOf(state.orientationMode)
        Theme.init(this)
        // Built after the orientation and Theme.init are set, because the layout is fixed when the
        // views are built.
        ui = UiManager(this)
        setContentView(ui.root)
        // The key handler wraps the freshly built UI, so it has to be created after `ui`.
        keys = PocKeyHandler(ui)
        // Eine neu angelegte Activity übernimmt den laufenden Controller, statt neu zu verbinden.
        RadioSession.controller?.ui = ui
        // Replaced on every creation so the teardown callback always reconnects the current UI and
        // not a destroyed one.
        CrashGuard.onPahoTeardown = { runOnUiThread { ui.reconnect() } }
        requestPermissions(state)
        // Starts the service before any permission answer arrives; onRequestPermissionsResult
        // starts it again once permissions may have changed.
        RadioService.start(this)
        Tgdb.ensureFresh(this) { ui.runOnUi(MaybeLoadTgdbRender(ui)) }
        if (savedInstanceState == null) CallNames.loadFromUrl()      // Vornamen (name.txt), nicht beim Neuaufbau
        // Auto-connect only when no controller is running, so a recreated activity never opens a
        // second connection.
        if (RadioSession.controller == null && state.autoConnect) { ui.connect(); ui.applyDmr() }
        // Update-Hinweis beim Start (nicht beim Neuaufbau nach Drehen/Zoom)
        if (savedInstanceState == null) Updater.check(ui.appVersionCode()) { a, n, u -> ui.runOnUi(UpdateCheckAction(a, u, ui, n, false)) }
        // Counterpart of stashForRecreate in onDestroy; it must run after `ui` exists.
        ui.menu.resumeAfterRecreate()
        // A cold start through the PTT alias toggles sending; a null savedInstanceState keeps a
        // rotation from toggling it again.
        if (savedInstanceState == null && intent?.component?.className == PTT_LAUNCHER) ui.togglePtt()
    }

    /**
     * An intent delivered to the existing activity that names the PTT alias toggles sending, just
     * as a fresh launch does.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.component?.className == PTT_LAUNCHER) ui.togglePtt()
    }

    /**
     * Builds the list from the settings. For example, with no GPS source, APRS off, no BLE devices
     * and SDK 33, the list is RECORD_AUDIO, READ_PHONE_STATE and POST_NOTIFICATIONS.
     */
    private fun requestPermissions(state: AppState) {
        val want = mutableListOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        if (state.posSource == PositionSource.GPS || state.aprsEnabled)
            want += listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (Build.VERSION.SDK_INT >= 31 && state.bleDevices().isNotEmpty())
            want += listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        if (Build.VERSION.SDK_INT >= 33) want += Manifest.permission.POST_NOTIFICATIONS
        // Only permissions not yet granted are requested; if all are granted, no dialog appears.
        val missing = want.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    /**
     * Runs whatever the user answered; the service and the GPS refresh decide for themselves what
     * they can now use.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // startForeground erneut: hebt den Dienst-Typ auf Mikrofon/Standort an.
        RadioService.start(this)
        AprsSession.refreshGps()
    }

    @Deprecated("Activity API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ui.onActivityResult(requestCode, resultCode, data)
    }

    /** Rohe Tasten zuerst an Tastentest und gelernte BT-Taste. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        ui.onRawKey(event) || super.dispatchKeyEvent(event)

    /**
     * Returns true when PocKeyHandler consumed the key; otherwise the platform handles it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        keys.handleDown(keyCode, event) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean =
        keys.handleUp(keyCode, event) || super.onKeyUp(keyCode, event)

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus brings back the on-screen keyboard if the UI marks it as open.
        if (hasFocus) ui.keyboard.reshowImeIfOpen()
    }

    override fun onResume() { super.onResume(); ui.onResume() }
    /**
     * The UI pauses before super.onPause, and onResume resumes it after super.onResume.
     */
    override fun onPause() { ui.onPause(); super.onPause() }

    /**
     * isChangingConfigurations is true only during a rotation or recreate(), so a real exit
     * stashes no menu state.
     */
    override fun onDestroy() {
        // recreate() und Drehen: Menü-Stand für die neue Instanz merken
        if (isChangingConfigurations) ui.menu.stashForRecreate()
        ui.onDestroy()
        super.onDestroy()
    }
}
