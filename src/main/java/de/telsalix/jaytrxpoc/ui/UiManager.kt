/*
 * Owns every view of the app and routes input and radio events to them. The constructor builds the
 * screen stack, overlays and touch controls, and wires screen callbacks and the callbacks of the
 * DMR, chat, APRS and SSTV singletons. Key and touch input passes the lock guard and then a
 * priority chain of open layers before reaching the visible screen. RadioUi and MqttListener
 * callbacks are posted to the ui handler. State lives in fields changed on the main looper, and
 * render() redraws from them.
 */
package de.telsalix.jaytrxpoc.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.R
import de.telsalix.jaytrxpoc.RadioController
import de.telsalix.jaytrxpoc.RadioService
import de.telsalix.jaytrxpoc.RadioSession
import de.telsalix.jaytrxpoc.RadioUi
import de.telsalix.jaytrxpoc.AprsSession
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.AprsMessages
import de.telsalix.jaytrxpoc.data.AprsStore
import de.telsalix.jaytrxpoc.data.CallNames
import de.telsalix.jaytrxpoc.data.ChatStore
import de.telsalix.jaytrxpoc.data.HeardEntry
import de.telsalix.jaytrxpoc.data.LandscapeVariant
import de.telsalix.jaytrxpoc.data.MonitorStore
import de.telsalix.jaytrxpoc.data.NodeLocations
import de.telsalix.jaytrxpoc.data.RadioMode
import de.telsalix.jaytrxpoc.data.ScanReturnView
import de.telsalix.jaytrxpoc.data.ScreenSaver
import de.telsalix.jaytrxpoc.data.TgEntry
import de.telsalix.jaytrxpoc.data.Tgdb
import de.telsalix.jaytrxpoc.data.DmrHosts
import de.telsalix.jaytrxpoc.hw.BlePtt
import de.telsalix.jaytrxpoc.hw.BtKeys
import de.telsalix.jaytrxpoc.hw.CubeLink
import de.telsalix.jaytrxpoc.hw.DialLink
import de.telsalix.jaytrxpoc.hw.KeyService
import de.telsalix.jaytrxpoc.hw.PocKeyListener
import de.telsalix.jaytrxpoc.hw.PocKeys
import de.telsalix.jaytrxpoc.net.MqttHandler
import de.telsalix.jaytrxpoc.net.MqttListener
import de.telsalix.jaytrxpoc.net.NetSignal
import de.telsalix.jaytrxpoc.sstv.DrmTxProfile
import de.telsalix.jaytrxpoc.sstv.SstvItem
import de.telsalix.jaytrxpoc.sstv.SstvMode
import de.telsalix.jaytrxpoc.sstv.SstvModes
import de.telsalix.jaytrxpoc.sstv.SstvSession
import de.telsalix.jaytrxpoc.ui.keyboard.KeyboardView
import de.telsalix.jaytrxpoc.vocoder.AmbeServerVocoder
import de.telsalix.jaytrxpoc.vocoder.Md380Firmware
import de.telsalix.jaytrxpoc.ui.menu.MenuHost
import de.telsalix.jaytrxpoc.ui.menu.SetupMenu
import de.telsalix.jaytrxpoc.ui.screens.AprsMapView
import de.telsalix.jaytrxpoc.ui.screens.AprsMessagesView
import de.telsalix.jaytrxpoc.ui.screens.AprsStationsView
import de.telsalix.jaytrxpoc.ui.screens.BuddyListView
import de.telsalix.jaytrxpoc.ui.screens.ChatView
import de.telsalix.jaytrxpoc.ui.screens.IdleScanView
import de.telsalix.jaytrxpoc.ui.screens.LastheardView
import de.telsalix.jaytrxpoc.ui.screens.ListenersView
import de.telsalix.jaytrxpoc.ui.screens.LiveMonitorView
import de.telsalix.jaytrxpoc.ui.screens.MainScreenView
import de.telsalix.jaytrxpoc.ui.screens.SstvView
import de.telsalix.jaytrxpoc.ui.screens.TgListView
import de.telsalix.jaytrxpoc.ui.widgets.AprsSymbolPicker
import de.telsalix.jaytrxpoc.ui.widgets.ImageViewer
import de.telsalix.jaytrxpoc.ui.widgets.IncomingCallView
import de.telsalix.jaytrxpoc.ui.widgets.KeyTestView
import de.telsalix.jaytrxpoc.ui.widgets.LandPanel
import de.telsalix.jaytrxpoc.ui.widgets.Overlay
import de.telsalix.jaytrxpoc.ui.widgets.QuickMenu
import de.telsalix.jaytrxpoc.ui.widgets.SwipeContainer
import de.telsalix.jaytrxpoc.ui.widgets.TouchControls
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Baut und hält die ganze Anzeige: die Bildschirme je [Top], Overlays, Tastatur, Menü,
 * Touch-Bedienung und Tasten. MainActivity setzt nur [root] als Inhalt und reicht
 * Tasten und Lebenszyklus durch.
 */
class UiManager(val activity: Activity) : PocKeyListener, RadioUi, MqttListener {

    /**
     * Declaration order has no effect on screen: swipe order comes from tabs(), and screens maps
     * each value to its view.
     */
    enum class Top { MAIN, SCAN, LASTHEARD, LIVE, BUDDY, TGLIST, CHAT, APRS, APRS_MSG, APRS_MAP, SSTV, LISTENERS }

    // ── "Konstanten" (über die Instanz gelesen) ──────────────────────────────
    val RINGING_TIMEOUT_MS = 45_000L
    val BUDDY_OFFLINE_GRACE_MS = 120_000L
    val DIALOG_MIN_MS = 1_500L
    val OUTDATED_STEPS = 3
    /**
     * With gain 1.0, meterLevel only clamps the level to 0..100.
     */
    val METER_GAIN_RX = 1.0f
    val METER_GAIN_TX = 1.0f

    // ── Infrastruktur ────────────────────────────────────────────────────────
    val ctx: Context = activity
    val ui = Handler(Looper.getMainLooper())
    val state: AppState = AppState.get(activity)
    val store = MonitorStore()
    /**
     * Stored in RadioSession rather than in this object, so the connection outlives it; onDestroy
     * leaves it running, and a recreated UiManager picks it up.
     */
    var controller: RadioController?
        get() = RadioSession.controller
        set(v) { RadioSession.controller = v }
    val mqtt = MqttHandler(this)
    val cubeHost: CubeLink.Host = CubeHostAdapter(this)
    /**
     * attach returns the process-wide link and makes this instance's host the current one.
     */
    val cube: CubeLink = CubeLink.attach(activity, cubeHost)
    private val dialHost = UiDialHost(this)
    val dial: DialLink = DialLink.attach(activity, dialHost)
    /**
     * Last values-plus-home JSON text sent to the dial; render pushes only when the text differs.
     */
    private var dialShown = ""
    val installWatchdog: Runnable = InstallWatchdog(this)
    /**
     * Acts only if no private call has been established and a fallback TG is set.
     */
    val privCallBailout = Runnable { if (privateCallPeer.isBlank() && privCallBailoutTo > 0) qsyTo(privCallBailoutTo) }
    /**
     * Cancelled by stopRinging, so accepting, rejecting or missing the call stops it.
     */
    val ringingTimeout = Runnable { stopRinging(); clearPrivateCall("Keine Antwort") }

    // ── Zustand ──────────────────────────────────────────────────────────────
    var top = Top.MAIN
        private set
    /**
     * 0 means no TG is selected (scan); scanTop() then replaces MAIN in tabs, back navigation and
     * the view toggle.
     */
    var activeTg = 0
    var rxActive = false
    var rxStart = 0L
    var rxCall = ""
    var rxAudioAt = 0L
    var heldCall = ""
    var heldTg = 0
    var heldAt = 0L
    var heldTgLock = 0
    var holdMode = false
    var liveScan = false
    /** Live-Scanner: gefolgte TG und ab wann sie frei ist (Verweil nach ihrem Ende). */
    var liveTg = 0
    /**
     * Long.MAX_VALUE while the followed TG is active, its end time plus dwell after it stops, and
     * 0 after stopLiveScan; liveFollow switches only once the clock has passed it.
     */
    private var liveFreeAt = 0L
    var txActive = false
    /** Im Dual-Betrieb gewähltes Netz (TG-Liste FUNKNETZ/DMR), anfangs das Standard-Netz. */
    var dmrNet = state.txDefaultDmr
    /**
     * Set on every transmit start; onQsy reads it in ON_TX follow mode.
     */
    var txedOnCurrentTg = false
    /**
     * QSY requested while receiving; applyQsy clears it when applying.
     */
    var pendingQsy: Int? = null
    var online = false
    /**
     * reconnect() does nothing before this time.
     */
    var reconnectAfter = 0L
    var lastBlockPopupAt = 0L
    var appMuted = false
    var rxPeakDisp = 0
    var txPeakDisp = 0
    var netLogins = 0
    var privateCallPeer = ""
    var privateCallTg = 0
    var privateCallPrevTg = 0
    var privCallWaitingFor = ""
    var privCallReturnTg = 0
    var privCallBailoutTo = 0
    var pendingInviteFrom = ""
    var buddyBaselinePending = true
    val buddyLastSeenAt = HashMap<String, Long>()
    /**
     * Upper-case calls currently reported online by MQTT client status.
     */
    var onlineNow: Set<String> = emptySet()
    /**
     * Keyed by upper-case call; niceCall falls back to the call as given.
     */
    val callSpelling = HashMap<String, String>()
    val presenceCarrier = HashMap<String, String>()
    val chatUsers = HashSet<String>()
    var aprsFilter = ""
    var aprsMsgFilter = ""
    var pendingUpdateUrl = ""
    var pendingUpdateName = ""
    var updateHinted = ""
    var outdatedAsked = false
    var updateBusy = false
    var installPending = false
    var installFocusLostAt = 0L
    var installFocusLostMs = 0L
    var md380Info = ""
    var ambeInfo = ""

    /** Tastensperre: nur PTT (falls erlaubt) und # lang wirken. */
    var locked = false
        private set
    /**
     * Hold state saved by forceHoldForPrivateCall and restored by restoreModeAfterPrivateCall.
     */
    private var holdBeforePrivateCall = false
    private var chatPeer = ""          // "" = Gruppen-Chat
    private var chatUnread = 0         // neue Chat-Nachrichten seit dem letzten Blick in den Chat
    /**
     * Last hearing per buddy, keyed by normalized call.
     */
    private val buddyHeard = HashMap<String, HeardEntry>()
    /**
     * Clients per TG as last reported over MQTT; a TG without an entry shows count −1 on the touch
     * bar.
     */
    private val listeners = HashMap<Int, List<String>>()
    /**
     * The ticker compares this against the dim and blackout timeouts.
     */
    private var lastActivityAt = System.currentTimeMillis()
    private var dimmed = false
    private var tone: ToneGenerator? = null
    private var sfx: de.telsalix.jaytrxpoc.audio.SoundFx? = null

    // ── Ansichten ────────────────────────────────────────────────────────────
    private val land = Theme.isLandscape()
    val mainView = MainScreenView(activity,
        landscapeLarge = state.landscapeVariant == LandscapeVariant.LARGE,
        landscapeWide = state.landscapeVariant == LandscapeVariant.WIDE,
        landscapeSwap = state.landscapeSwap)
    val idleView = IdleScanView(activity)
    val heardView = LastheardView(activity)
    val liveView = LiveMonitorView(activity)
    val buddyView = BuddyListView(activity)
    val tgView = TgListView(activity)
    val chatView = ChatView(activity)
    val aprsView = AprsStationsView(activity)
    val aprsMsgView = AprsMessagesView(activity)
    val mapView = AprsMapView(activity)
    val listenersView = ListenersView(activity)
    val sstvView = SstvView(activity)
    /**
     * Every screen goes into one FrameLayout in this order; setTop shows one of them and hides the
     * rest.
     */
    private val screens: Map<Top, View> = linkedMapOf(
        Top.MAIN to mainView, Top.SCAN to idleView, Top.LASTHEARD to heardView, Top.LIVE to liveView,
        Top.BUDDY to buddyView, Top.TGLIST to tgView, Top.CHAT to chatView, Top.APRS to aprsView,
        Top.APRS_MSG to aprsMsgView, Top.APRS_MAP to mapView, Top.SSTV to sstvView, Top.LISTENERS to listenersView)

    val overlay = Overlay(activity)
    val keyboard = KeyboardView(activity)
    val quickMenu = QuickMenu(activity)
    val imageViewer = ImageViewer(activity)
    val incomingCall = IncomingCallView(activity)
    val keyTest = KeyTestView(activity)
    val symbolPicker = AprsSymbolPicker(activity)
    val touch = TouchControls(activity)
    val swipe = SwipeContainer(activity)
    var landPanel: LandPanel? = null
        private set
    /** Schwarzer Vorhang: Display "aus", ein Tipp oder eine Taste weckt. */
    val blackoutView = View(activity).apply {
        setBackgroundColor(0xFF000000.toInt()); visibility = View.GONE
        // Consumes every touch so nothing beneath reacts; only lifting the finger wakes the
        // display.
        setOnTouchListener { _, e -> if (e.action == MotionEvent.ACTION_UP) noteActivity(); true }
    }
    val menu: SetupMenu
    val root = FrameLayout(activity)

    /**
     * Gives the landscape side panel the same actions and data sources as the full screens.
     */
    private val landHost = object : LandPanel.Host {
        override fun onPickTg(tg: Int) = qsyTo(tg)
        override fun onFollowBuddy(tg: Int) = qsyTo(tg)
        override fun onPickFromTgList(tg: Int, pc: Boolean) = pickFromTgList(tg, pc)
        override fun fillLive(v: LiveMonitorView, now: Long) = v.setRows(store.liveRows(), now)
        override fun fillHeard(v: LastheardView, now: Long) = v.setEntries(store.heard(), now)
        override fun fillBuddy(v: BuddyListView, now: Long) =
            v.update(state.buddies, store, now, FillBuddyOnlineCall(this@UiManager), FillBuddyHeardCall(this@UiManager))
        override fun fillTg(v: TgListView) = fillTgList(v)
        override fun fillListeners(v: ListenersView) = fillListenersView(v)
    }

    private val touchListener = object : TouchControls.Listener {
        // PTT down obeys the lock unless pttWhenLocked is set; PTT up always passes, so a
        // transmission can always be ended.
        override fun tPttDown() { if (!locked || state.pttWhenLocked) pttDown() }
        override fun tPttUp() = pttUp()
        override fun tMenu() { if (!locked) openMenu() }
        // Goes to the main screen, or to the scan view when no TG is active.
        override fun tView() { if (!locked) setTop(if (activeTg == 0) scanTop() else Top.MAIN) }
        override fun tBuddy() { if (!locked) setTop(Top.BUDDY) }
        override fun tLock() = toggleLock()
        // Toggles between the listener list and the main screen.
        override fun tEye() { if (!locked) setTop(if (top == Top.LISTENERS) Top.MAIN else Top.LISTENERS) }
    }

    /** SSTV-Bildschirm: Senden, Bilder wählen und teilen gehen über diesen Host. */
    private val sstvHost = object : SstvView.Host {
        override fun toast(title: String, text: String, ok: Boolean) = overlay.show(title, text, ok, 2500)
        override fun onTg(): Boolean = SstvSession.isTg(activeTg)
        override fun currentTg(): Int = activeTg
        // Null means sending is allowed; without a controller the reason is "nicht verbunden".
        override fun blockReason(): String? = controller.let { if (it == null) "nicht verbunden" else it.sstvBlockReason() }
        // Falls back to the active profile's call, and to "" without a profile.
        override fun myCall(): String = SstvSession.ownCall.ifBlank { state.active?.call ?: "" }
        override fun pickImage() {
            activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_PICK_IMAGE)
        }
        override fun hasCamera(): Boolean = activity.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY)
        override fun takePhoto() {
            // The camera writes into SstvSession.cameraFile() through this URI; onActivityResult
            // decodes that file for REQ_TAKE_PHOTO.
            val uri = androidx.core.content.FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", SstvSession.cameraFile())
            activity.startActivityForResult(Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQ_TAKE_PHOTO)
        }
        override fun pickMode(done: (SstvMode, DrmTxProfile?) -> Unit) {
            // One menu with all SSTV modes first, then the EasyPal profiles.
            quickMenu.show("SSTV-Modus", SstvModes.all.map { QuickMenuItemFactory(it.name, SstvPickModeCallback(done, it)) } +
                SstvSession.EASYPAL_PROFILES.map { QuickMenuItemFactory(it.name, SstvDefaultModeCallback(done, SstvModes, it)) })
        }
        override fun edit(title: String, initial: String, numeric: Boolean, done: (String) -> Unit) =
            keyboard.open(title, initial, numeric, SstvEditCallback(done, this@UiManager))
        override fun goToTg(tg: Int) = qsyTo(tg)
        override fun send(rgb: ByteArray, preview: android.graphics.Bitmap, source: android.graphics.Bitmap?, mode: SstvMode, call: String, cw: String?) {
            // Without a controller or SSTV link, a toast is shown and nothing is sent.
            val link = controller?.sstvBegin() ?: return toast("SSTV", "nicht verbunden", false)
            SstvSession.send(rgb, preview, source, mode, call, link, cw)
        }
        override fun sendEasyPal(preview: android.graphics.Bitmap, source: android.graphics.Bitmap?, call: String, profile: DrmTxProfile, waterfall: String?) {
            val link = controller?.sstvBegin() ?: return toast("SSTV", "nicht verbunden", false)
            SstvSession.sendEasyPal(preview, source, call, profile, link, waterfall)
        }
        override fun share(it: SstvItem) {
            val uri = androidx.core.content.FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", SstvSession.imageFile(it))
            activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
        }
        // The save result may arrive off the main thread, so the callback is posted to the ui
        // handler.
        override fun saveImages(list: List<SstvItem>, done: () -> Unit) =
            SstvSession.saveToGallery(list) { n -> runOnUi { SstvSaveImagesCallback(this@UiManager, list, done)(n) } }
    }

    init {
        menu = SetupMenu(activity, buildMenuHost())
        sstvView.host = sstvHost
        // SSTV updates are posted to the main looper and redraw only while the SSTV screen is
        // visible.
        SstvSession.onChange = { runOnUi { if (top == Top.SSTV) sstvView.update() } }
        SstvSession.onLive = { runOnUi { if (top == Top.SSTV) sstvView.refreshLive() } }
        SstvSession.onToast = { t, x, ok -> runOnUi { overlay.show(t, x, ok, 2500) } }
        SstvSession.tgNow = { activeTg }
        SstvSession.dataSaver = { state.dataSaver }
        mqtt.saverMode = state.dataSaver
        de.telsalix.jaytrxpoc.audio.AudioDuck.init(activity)
        // Restores the volume stored by onDestroy when the setting is on; a negative saved value
        // means nothing was stored.
        if (state.rememberVolume && state.savedVolume >= 0) am.setStreamVolume(AudioManager.STREAM_MUSIC, state.savedVolume, 0)
        touch.listener = touchListener
        touch.setPttToggle(state.pttMode == de.telsalix.jaytrxpoc.data.PttMode.TOGGLE)
        touch.setPttDelay(state.pttToggleDelayMs)
        val stack = FrameLayout(activity)
        screens.values.forEach { stack.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The screen stack takes all leftover height (weight 1); a portrait touch bar added below
        // keeps its wrapped height.
        content.addView(stack, LinearLayout.LayoutParams(-1, 0, 1f))
        // Landscape puts PTT and pills into slots of the main screen, except in the WIDE variant,
        // and puts the LandPanel into the right slot.
        if (land) {
            // Quer: PTT in den Info-Block, Tab-Panel rechts, Pillen unten.
            if (Theme.isTouch() && state.landscapeVariant != LandscapeVariant.WIDE) {
                mainView.landscapePttSlot.addView(touch, FrameLayout.LayoutParams(-1, -1))
                mainView.landscapeBottomSlot.addView(touch.buildLandscapePills(false), FrameLayout.LayoutParams(-1, -2))
            }
            landPanel = LandPanel(activity, "main", 0, landHost).also {
                mainView.landscapeRightSlot.addView(it, FrameLayout.LayoutParams(-1, -1))
            }
        } else if (Theme.isTouch() && !state.hideTouchPtt) {
            content.addView(touch, LinearLayout.LayoutParams(-1, -2))
        }
        swipe.addView(content, FrameLayout.LayoutParams(-1, -1))
        // Swipes are ignored while keys are locked.
        swipe.onSwipeLeft = { if (!locked) stepTop(1) }
        swipe.onSwipeRight = { if (!locked) stepTop(-1) }
        root.addView(swipe, FrameLayout.LayoutParams(-1, -1))
        // PTT-Stil: derselbe PttButton als Balken am Rand (nur quer) oder schwebend in floatPttSize
        if (touch.parent != null && (state.pttStyle == 2 || (state.pttStyle == 1 && land))) {
            (touch.ptt.parent as android.view.ViewGroup).removeView(touch.ptt)
            // Style 1 (bar) applies only in landscape, and style 2 floats the button; touch.parent
            // is non-null only if the touch bar was placed above.
            touch.ptt.barShape = state.pttStyle == 1
            val dm = activity.resources.displayMetrics; val px = Theme.px(state.floatPttSize)
            root.addView(touch.ptt, if (touch.ptt.barShape) FrameLayout.LayoutParams(Theme.px(PTT_BAR_DP), -1,
                if (state.pttEdgeLeft) android.view.Gravity.START else android.view.Gravity.END)
            else FrameLayout.LayoutParams(px, px).apply {
                // Centres the button on fractions of the screen: width 1080, floatPttX 0.5 and a
                // 200 px button give leftMargin 540 − 100 = 440.
                leftMargin = (dm.widthPixels * state.floatPttX).toInt() - px / 2; topMargin = (dm.heightPixels * state.floatPttY).toInt() - px / 2 })
        }
        // Added after the screens, so they draw on top; blackoutView comes last and covers
        // everything.
        for (v in listOf(menu, keyboard, imageViewer, incomingCall, keyTest, symbolPicker, quickMenu, overlay, blackoutView))
            root.addView(v, FrameLayout.LayoutParams(-1, -1))

        // Bildschirm-Rückrufe
        mainView.onMenuFallback = { openMenu() }
        mainView.onTgTap = { setTop(Top.TGLIST) }
        // Two flags make three modes. From S (neither set) liveScan stays false and hold turns on
        // (H). From H liveScan takes true and hold turns off (L). From L, stopLiveScan returns to
        // S.
        mainView.onModeTap = { if (liveScan) stopLiveScan() else { liveScan = holdMode; toggleHold() } }   // S → H → L → S
        mainView.onHoldTap = { toggleHold() }
        mainView.onProfileTap = { menu.openNetwork() }
        // In DMR the DMR session ends the private call; otherwise the FM private call is cleared.
        mainView.onEndPrivateCall = { if (netIsDmr()) { de.telsalix.jaytrxpoc.dmr.DmrSession.endPrivateByUser(); render() } else endPrivateCall() }
        mainView.onStopLiveScan = { stopLiveScan() }
        liveView.onPick = { qsyTo(it) }
        buddyView.onFollow = { qsyTo(it) }
        tgView.onPick = { tg, pc -> pickFromTgList(tg, pc) }
        tgView.onDirectEntry = { openTgDirectEntry() }
        // Switching the net redraws the list with the other network's TGs.
        tgView.onNetPick = { dmrNet = it; refreshTgList(); render() }
        // Layout changes need a rebuilt activity.
        mainView.onSwapSides = { state.landscapeSwap = !state.landscapeSwap; state.save(); recreate() }
        // Flips mute on the entry with this number in the list of the current net and saves.
        tgView.onToggleMute = { tg -> (if (netIsDmr()) state.dmrTgs else state.tgs).firstOrNull { it.number == tg }?.let { it.mute = !it.mute; state.save(); render() } }
        listenersView.onClose = { setTop(Top.MAIN) }
        chatView.onBackMain = { setTop(Top.MAIN) }
        chatView.onFav = { setTop(Top.BUDDY) }
        chatView.onCompose = { keyboard.open("Chat", "", false) { sendChat(it) } }
        chatView.onSendText = { sendChat(it) }
        chatView.onPickImage = { activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_CHAT_IMAGE) }
        // A blank peer means the group chat.
        chatView.onClear = { ChatStore.clear(chatPeer.ifBlank { ChatStore.GROUP }); refreshChat() }
        chatView.onConvoMenu = { peer -> chatConvoMenu(peer) }
        chatView.onPickPeer = { chatPeer = it; refreshChat() }
        chatView.onSwitch = { chatView.showPicker(chatUsers.sorted(), onlineNow) }
        // Bad Base64 or an undecodable image hands null to ChatImageOpener instead of throwing.
        chatView.onOpenImage = { m -> ChatImageOpener(runCatching { android.util.Base64.decode(m.image, 0)
            .let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull(), this).invoke() }
        aprsView.onSearch = { keyboard.open("Suche", aprsFilter, false, AprsSearchTask(false, this)) }
        aprsMsgView.onSearch = { keyboard.open("Suche", aprsMsgFilter, false, AprsSearchTask(true, this)) }
        aprsView.onClear = { AprsStore.clear(); refreshAprs(System.currentTimeMillis()) }
        aprsMsgView.onClear = { AprsMessages.clearAll(); refreshAprsMsg() }
        aprsMsgView.onDelete = { AprsMessages.delete(it); refreshAprsMsg() }
        aprsMsgView.onCompose = { keyboard.open("APRS an", "", false) { promptAprsText(it.trim().uppercase()) } }
        aprsMsgView.onReply = { promptAprsText(it) }
        aprsMsgView.onResend = { to, text -> AprsSession.sendAprsMessage(to, text); refreshAprsMsg() }
        aprsMsgView.onBeacon = { AprsSession.beaconNow() }
        aprsView.onPick = { promptAprsText(it) }
        mapView.onPick = { setTop(Top.APRS); aprsView.openDetail(it) }
        chatView.onOpenLink = { activity.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(it))) }
        imageViewer.onClose = { imageViewer.hide(); syncTouchPanel() }
        keyboard.onClosed = { syncTouchPanel() }
        // The window's alternate IME-focus flag is cleared while text input is active and set
        // again afterwards.
        keyboard.onInputActive = { on ->
            if (on) activity.window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            else activity.window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        }
        keyTest.onClose = { keyTest.close() }
        symbolPicker.onPick = { t, c -> state.aprsSymTable = t; state.aprsSymCode = c; state.save(); menu.refresh() }
        incomingCall.onAccept = { incomingCall.hide(); acceptInvite() }
        incomingCall.onReject = { incomingCall.hide(); pendingInviteFrom = ""; stopRinging() }
        overlay.hide()

        // Incoming chat and APRS messages may arrive off the main thread, so they are handled via
        // the ui handler.
        ChatStore.onIncoming = { ui.post { ChatIncomingTask(this, it).invoke() } }
        AprsMessages.onIncoming = { ui.post { AprsMessageInTask(this, it).invoke() } }
        mqtt.onExtra = CubeMqttHandler(this)
        val dmr = de.telsalix.jaytrxpoc.dmr.DmrSession
        // All DMR session events are posted to the main looper before they touch views.
        dmr.onPrivateCall = { who -> runOnUi(DmrCallTask(this, who)) }
        dmr.onHeard = { call, tg -> runOnUi(DmrHeardTask(call, this, tg)) }
        dmr.onRxEnd = { runOnUi(DmrRxEndToneTask(this)) }
        dmr.onTxLevel = { runOnUi(DmrTxPeakTask(this, it)) }
        dmr.onRxLevel = { runOnUi(DmrRxPeakTask(this, it)) }
        dmr.onChanged = { runOnUi(DmrRealRenderTask(this)) }
        de.telsalix.jaytrxpoc.dmr.DmrSms.onReceived = { src, text -> runOnUi(DmrSmsTask(this, src, text)) }
        applyBtKey()
        applyPttKey()
        ui.post { applyBtMicPtt() }   // erst nach dem Aufbau aller Felder (media, mediaKeys)
        // In HOLD mode the BLE button is press-to-talk; otherwise each press toggles transmit, and
        // releases are ignored.
        BlePtt.onPtt = { down -> if (state.blePttMode == de.telsalix.jaytrxpoc.data.PttMode.HOLD) { if (down) onPttDown() else onPttUp() } else if (down) togglePtt() }
        // Applies the saved settings to the shared dial and cube links.
        dial.setEnabled(state.dialEnabled); cube.setMode(state.cubeMode)
        state.onPositionChanged = { runOnUi { refreshMenuIfOpen(); render() } }
        applyDmrAudio()
        applyRadioMode()
        // activeTg is still 0, so the app opens on the configured scan view.
        setTop(scanTop())
        scheduleTicker()
    }

    // ── Bildschirme ──────────────────────────────────────────────────────────

    fun setTop(t: Top) {
        if (top == Top.APRS_MSG && t != top) AprsMessages.markAllRead()    // gelesen, sobald die Liste verlassen wird
        top = t
        if (t == Top.CHAT) chatUnread = 0
        if (t == Top.SSTV) SstvSession.syncFromServer()             // Bilder der letzten 12 h vom Server
        // Exactly one screen is visible at a time.
        screens.forEach { (k, v) -> v.visibility = if (k == t) View.VISIBLE else View.GONE }
        syncTouchPanel()
        render()
    }

    /** Ansicht, wenn keine TG aktiv ist (Einstellung "Ansicht nach Scan"). */
    fun scanTop(): Top = when (state.scanReturnView) {
        // The setting value MAIN maps to the idle scan screen, not to the main screen.
        ScanReturnView.MAIN -> Top.SCAN
        ScanReturnView.LASTHEARD -> Top.LASTHEARD
        ScanReturnView.LIVE -> Top.LIVE
    }

    /**
     * True on every screen except MAIN and SCAN; knob turns then scroll instead of changing TG or
     * volume.
     */
    fun isBrowsingList(): Boolean = top != Top.MAIN && top != Top.SCAN

    /** Reihenfolge beim Wischen und bei ◄ ►. */
    private fun tabs(): List<Top> = buildList {
        // The home tab is MAIN while a TG is active, otherwise the scan view; distinct() drops the
        // repeat when the scan view is LIVE or LASTHEARD, so LIVE, LIVE, LASTHEARD … becomes LIVE,
        // LASTHEARD ….
        add(if (activeTg == 0) scanTop() else Top.MAIN)
        addAll(listOf(Top.LIVE, Top.LASTHEARD, Top.BUDDY, Top.TGLIST))
        if (state.chatEnabled) add(Top.CHAT)
        if (state.aprsEnabled) addAll(listOf(Top.APRS, Top.APRS_MSG, Top.APRS_MAP))
        if (SstvSession.enabled) add(Top.SSTV)
    }.distinct()

    private fun stepTop(d: Int) {
        val t = tabs()
        // A top missing from the list (LISTENERS, or SCAN after a TG was chosen) counts as index
        // 0.
        val i = t.indexOf(top).coerceAtLeast(0)
        // Wraps both ways: with 5 tabs, index 0 and d = −1 give (0 − 1 + 5) % 5 = 4.
        setTop(t[(i + d + t.size) % t.size])
    }

    /**
     * Redraws only the visible screen, then updates what every screen shares: touch controls, side
     * panel, car info, LEDs and the service notification. Last, it sends values and home page to
     * the dial if their JSON text changed since the last push.
     */
    fun render() {
        val now = System.currentTimeMillis()
        val p = state.active
        when (top) {
            Top.MAIN -> renderMain(now)
            Top.SCAN -> {
                idleView.setStatusBar(state.statusBar)
                idleView.setOnline(online); idleView.setProfileName(p?.name ?: "")
                idleView.setOwnCall(p?.call ?: ""); idleView.setMonitorCount(state.monitorNumbers().size)
                // The eight most recent entries in monitored TGs.
                idleView.setEntries(store.recentInTgs(state.monitorNumbers().toSet(), 8))
            }
            Top.LASTHEARD -> { heardView.setOwnCall(p?.call ?: ""); heardView.setEntries(store.heard(), now) }
            Top.LIVE -> liveView.setRows(store.liveRows(), now)
            Top.BUDDY -> landHost.fillBuddy(buddyView, now)
            Top.TGLIST -> refreshTgList()
            Top.CHAT -> refreshChat()
            Top.APRS -> refreshAprs(now)
            Top.APRS_MSG -> refreshAprsMsg()
            // Stations near the own position, drawn with the tile source from settings.
            Top.APRS_MAP -> mapView.apply { tiles = state.aprsMapTiles }.setData(state.posLat, state.posLon, AprsStore.nearby(state.posLat, state.posLon, now))
            Top.SSTV -> sstvView.update()
            Top.LISTENERS -> fillListenersView(listenersView)
        }
        touch.setOnline(online)
        touch.ptt.setTransmitting(anyTx()); touch.ptt.setReceiving(anyRx())
        // Netz und (DMR-)TG für den APRS-Kommentar
        state.aprsNetNow = if (netIsDmr()) "DMR" else "FM"
        // Tells the APRS comment the network and DMR TG; under FM the TG is 0.
        state.aprsTgNow = if (netIsDmr()) de.telsalix.jaytrxpoc.dmr.DmrSession.txTg else 0
        // Stumm (TRX-Dial): FM und DMR
        controller?.setUserMuted(appMuted); de.telsalix.jaytrxpoc.dmr.DmrSession.userMuted = appMuted
        touch.setLocked(locked)
        // −1 when MQTT has reported no listener list for this TG.
        touch.setListenerCount(listeners[activeTg]?.size ?: -1)
        landPanel?.refresh(now)
        showCarInfo()
        // Geräte-LED: rot beim Senden, grün beim Empfang (nur wo ansteuerbar, wie im Menü; nicht während des LED-Tests)
        if (de.telsalix.jaytrxpoc.hw.PocLeds.supported && !de.telsalix.jaytrxpoc.hw.PocLeds.testing) de.telsalix.jaytrxpoc.hw.PocLeds.show(state.ledTxRx && anyTx(), state.ledTxRx && anyRx())
        // Dienstbenachrichtigung: Profil und TG, darunter der Sprecher, wie auf dem Hauptschirm
        val d = de.telsalix.jaytrxpoc.dmr.DmrSession
        // Notification precedence: DMR target, then FM private call, then scan, then the TG with
        // its name.
        val tgLine = when {
            netIsDmr() -> "DMR · " + d.privateToCall().ifBlank { "TG ${d.txTg}" }
            privateCallPeer.isNotBlank() -> "PRIVATCALL $privateCallPeer"
            activeTg == 0 -> "SCAN"
            else -> "TG $activeTg ${Tgdb.name(activeTg)}".trim()
        }
        // The second line shows the DMR talker while audible or the FM caller while receiving, and
        // is empty otherwise.
        RadioService.setInfo(activity, listOfNotNull(p?.name, tgLine).joinToString(" · "),
            if (netIsDmr() && d.audible) d.talker else if (rxActive) rxCall else "")
        // TRX-Dial: Werte und Startseite neu senden, sobald sie sich geändert haben
        if (dial.ready) (dialHost.valJson().toString() + dialHost.homeJson()).let { if (it != dialShown) { dialShown = it; dial.push() } }
    }

    private fun renderMain(now: Long) {
        val p = state.active
        val v = mainView
        v.setStatusBar(state.statusBar)
        if (state.statusBar) updateStatusBar(v.statusBar)
        v.setOwnCall(p?.call ?: "")
        v.setProfileName(p?.name ?: "")
        v.setOnline(online)
        v.setTx(txActive)
        v.setRxActive(rxActive)
        v.setLockBadge(locked)
        // 2 for live scanner, 1 for hold, 0 for scan; live wins when both flags are set.
        v.setMode(if (liveScan) 2 else if (holdMode) 1 else 0)
        v.setChatBadge(state.chatEnabled, chatUnread)
        v.setUnreadMsg(AprsMessages.unreadCount() > 0)
        v.setAprs(state.aprsEnabled)
        val dmr = de.telsalix.jaytrxpoc.dmr.DmrSession
        v.setDmrDot(dmr.isOnline)
        // Dual: Netz-Badge des gewählten Netzes, gefüllt solange es verbunden ist
        v.setNetBadge(dualNets(), if (netIsDmr()) "DMR" else "FM",
            if (netIsDmr()) 0xFF8FD0F8.toInt() else 0xFF3EE08A.toInt(), if (netIsDmr()) dmr.isOnline else online)
        v.setLiveScanBar(liveScan, "LIVE-SCANNER", if (liveTg > 0) "TG $liveTg ${Tgdb.name(liveTg)}".trim() else "…")
        val pcDmr = dmr.privateToCall()
        // Precedence: DMR private target, DMR TG, FM private call, scan summary, FM TG.
        if (netIsDmr() && pcDmr.isNotBlank()) v.setDmrPrivate(pcDmr)
        else if (netIsDmr()) v.setDmrTg(dmr.txTg, dmr.tgName(dmr.txTg))
        else if (privateCallPeer.isNotBlank()) v.setPrivateCall(privateCallPeer)
        else if (activeTg == 0) v.setScan(state.active?.primaryTg ?: 0, state.monitorNumbers().size)
        else v.setTg(activeTg, Tgdb.name(activeTg))
        // In FM the bar shows the peer, or, while waiting, the called station with the waiting
        // flag set.
        if (netIsDmr()) v.setPrivateCallBar(pcDmr)
        else v.setPrivateCallBar(privateCallPeer.ifBlank { privCallWaitingFor }, privCallWaitingFor.isNotBlank())
        val dmrTalk = netIsDmr() && dmr.audible
        // Shown call: the DMR talker while audible, else the FM caller while receiving, else the
        // last held call.
        val shown = if (dmrTalk) dmr.talker else if (rxActive) rxCall else heldCall
        // The screensaver fills the big line only when no call is to be shown.
        if (shown.isNotBlank()) {
            v.setCallActive(rxActive || dmrTalk)
            v.setCall(shown, CallNames.firstName(shown) ?: "", NodeLocations.get(shown)?.location ?: "")
        } else when (state.screenSaver) {
            // Bildschirmschoner in der großen Zeile, solange niemand spricht
            ScreenSaver.OFF -> v.setCall("", "", "")
            ScreenSaver.CLOCK -> v.setCall(SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(now)), "", "")
            ScreenSaver.TEXT -> v.setCall(state.screenSaverText, "", "")
            ScreenSaver.QRG -> v.setScreensaverQrg(state.screenSaverQrg)
        }
    }

    private fun updateStatusBar(sb: de.telsalix.jaytrxpoc.ui.widgets.StatusBar) {
        val wifi = NetSignal.wifiLevel; val cell = NetSignal.cellLevel
        // Wi-Fi takes precedence over cellular; a level below 0 means unavailable, and kind 0
        // means neither.
        val kind = if (wifi >= 0) 1 else if (cell >= 0) 2 else 0
        val bm = activity.getSystemService(Context.BATTERY_SERVICE) as? android.os.BatteryManager
        // −1 when the battery service is unavailable.
        val batt = bm?.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        sb.update(kind, if (kind == 1) wifi else cell,
            SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date()), "", false, batt, bm?.isCharging == true,
            muted = isMuted())
    }

    /** Touch-Leiste an das Sichtbare anpassen: kompakt, solange eine Liste oder Eingabe offen ist. */
    fun syncTouchPanel() {
        // While the editor or image viewer is open only the bars show; list screens also get the
        // compact panel.
        val busy = keyboard.isOpen() || imageViewer.isOpen
        touch.setBarsOnly(busy)
        touch.setCompact(busy || (top != Top.MAIN && top != Top.SCAN))
        touch.setLocked(locked)
    }

    fun refreshTgList() = fillTgList(tgView)

    private fun fillTgList(v: TgListView) {
        val dmr = netIsDmr()
        v.setNet(dualNets(), dmr)
        // Sorted by TgListPcKey, then TgListNumberKey; the marked TG is the DMR transmit TG in DMR
        // and the active TG in FM.
        v.setTgs((if (dmr) state.dmrTgs else state.tgs).sortedWith(compareBy(TgListPcKey, TgListNumberKey)),
            if (dmr) de.telsalix.jaytrxpoc.dmr.DmrSession.txTg else activeTg, privateCallPeer.isNotBlank())
    }

    private fun fillListenersView(v: ListenersView) {
        val l = (listeners[activeTg] ?: emptyList()).sortedWith(ListenerNameOrder())
        v.setData(activeTg, Tgdb.name(activeTg), l.map { it to (CallNames.firstName(it) ?: "") }, privateCallPeer)
    }

    fun refreshChat() {
        // An empty chatPeer selects the group conversation, shown as MAIN-CHAT.
        val list = ChatStore.messagesFor(chatPeer.ifBlank { ChatStore.GROUP })
        chatView.setData(chatPeer.ifBlank { "MAIN-CHAT" }, chatPeer.isBlank(), list, onlineNow.size,
            convos = ChatStore.conversations().map { it.first })
    }

    fun refreshChatPicker() = chatView.refreshPicker(chatUsers.sorted(), onlineNow)

    fun refreshAprs(now: Long) {
        val f = aprsFilter.uppercase()
        // The upper-cased search text must occur in the station call; a blank filter keeps all
        // stations.
        aprsView.update(AprsStore.nearby(state.posLat, state.posLon, now).filter { f.isBlank() || it.st.call.contains(f) })
        aprsView.setSearch(aprsFilter)
        aprsView.setConnStatus(AprsSession.connLevel(), AprsSession.connStatus())
    }

    fun refreshAprsMsg() {
        val f = aprsMsgFilter.uppercase()
        // Peer and text are both upper-cased before matching, so the search ignores case.
        aprsMsgView.update(AprsMessages.recent().filter { f.isBlank() || it.peer.uppercase().contains(f) || it.text.uppercase().contains(f) })
        aprsMsgView.setSearch(aprsMsgFilter)
        aprsMsgView.setConnStatus(AprsSession.connLevel(), AprsSession.connStatus())
    }

    fun refreshMenuIfOpen() { if (menu.isOpen) menu.refresh() }

    private val nodeRender = Runnable { render() }
    /**
     * Each call cancels the pending render and sets a new one 500 ms out, so a burst of node
     * updates renders once.
     */
    fun scheduleNodeRender() { ui.removeCallbacks(nodeRender); ui.postDelayed(nodeRender, 500) }

    fun runOnUi(block: () -> Unit) { ui.post(block) }

    // ── Anzeige: Dimmen, Display aus, Bildschirmschoner ─────────────────────

    /** Bedienung oder Empfang: Display wecken und die Dimm-/Aus-Zeit neu starten. */
    fun noteActivity() {
        // Any input or reception restarts the idle timer and lifts dimming and the blackout.
        lastActivityAt = System.currentTimeMillis()
        if (dimmed) setDim(false)
        if (blackoutView.visibility == View.VISIBLE) blackoutView.visibility = View.GONE
    }

    private fun setDim(on: Boolean) {
        dimmed = on
        val lp = activity.window.attributes
        // 0.02 is near black; BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system
        // setting.
        lp.screenBrightness = if (on) 0.02f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        activity.window.attributes = lp
    }

    /**
     * bringToFront places the curtain above all other children of root.
     */
    fun blackout() { blackoutView.visibility = View.VISIBLE; blackoutView.bringToFront() }

    private val ticker = object : Runnable {
        override fun run() {
            // Idle time in whole seconds since the last noteActivity.
            val idle = (System.currentTimeMillis() - lastActivityAt) / 1000
            // With dimTimeoutSec 30, dimming starts at the first tick where idle ≥ 30.
            if (state.autoDim && state.dimTimeoutSec > 0 && !dimmed && idle >= state.dimTimeoutSec) setDim(true)
            // The blackout has its own timeout and works even when auto-dim is off.
            if (state.autoBlackoutSec > 0 && idle >= state.autoBlackoutSec && blackoutView.visibility != View.VISIBLE) blackout()
            store.prune(System.currentTimeMillis())
            // MAIN and LIVE are redrawn every second; other screens redraw on events.
            if (top == Top.MAIN || top == Top.LIVE) render()
            ui.postDelayed(this, 1000)
        }
    }
    /**
     * Removing first keeps a single ticker chain when onResume calls this again.
     */
    private fun scheduleTicker() { ui.removeCallbacks(ticker); ui.postDelayed(ticker, 1000) }

    // ── Tastensperre ─────────────────────────────────────────────────────────

    fun toggleLock() {
        locked = !locked
        overlay.show(if (locked) "🔒 GESPERRT" else "🔓 FREI", if (locked) "# lang = entsperren" else "", !locked, 1200)
        render()
    }

    private fun askUnlock() {
        // The unlock menu is not opened while any quick menu is showing.
        if (quickMenu.isOpen()) return
        quickMenu.show("Tastensperre", listOf(
            AskUnlockItemFactory("🔓 Entsperren") { if (locked) toggleLock() },
            AskUnlockItemFactory("Abbrechen", AskUnlockNoOpAction)))
    }

    // ── Menü / Tastatur / Schnellmenüs ───────────────────────────────────────

    fun openMenu() { menu.open() }

    /**
     * DMR offers two entries, talk group and private-call ID; FM offers one TG entry. toIntOrNull
     * drops non-numeric input.
     */
    fun openTgDirectEntry() {
        val dmr = netIsDmr()
        quickMenu.show("TG direkt", if (dmr) listOf(
            OpenTgDirectEntryItemFactory("Sprechgruppe") { keyboard.open("DMR-TG", "", true) { it.toIntOrNull()?.let(TgDirectAddDmr(this)) } },
            OpenTgDirectEntryItemFactory("Einzelruf-ID") { keyboard.open("DMR-ID", "", true) { it.toIntOrNull()?.let(TgDirectAddDmrFlagged(this)) } },
        ) else listOf(
            OpenTgDirectEntryItemFactory("TG eingeben") { keyboard.open("TG", "", true) { it.toIntOrNull()?.let(TgDirectQsy(this)) } },
        ))
    }

    private fun chatConvoMenu(peer: String) {
        quickMenu.show(peer.ifBlank { "MAIN-CHAT" }, listOf(
            ChatConvoMenuItemFactory("Öffnen") { chatPeer = peer; refreshChat() },
            ChatConvoMenuItemFactory("Verlauf löschen") { ChatStore.clear(peer.ifBlank { ChatStore.GROUP }); refreshChat() },
            ChatConvoMenuItemFactory("Abbrechen", ChatConvoMenuNoOp)))
    }

    /**
     * Touch devices get the full-screen call card and key devices a two-item quick menu; ringing
     * and the background notification start in both cases.
     */
    fun showPrivateCallInvite(call: String) {
        pendingInviteFrom = call
        ringPrivateCall()
        notifyPrivCall(call)
        if (Theme.isTouch()) incomingCall.show(call, CallNames.firstName(call) ?: "", NodeLocations.get(call)?.location ?: "")
        else quickMenu.show("📞 $call", listOf(
            ShowPrivateCallInviteItemFactory("Annehmen") { acceptInvite() },
            ShowPrivateCallInviteItemFactory("Ablehnen") { stopRinging() }))
    }

    private fun acceptInvite() {
        // The invite is cleared before starting, so a second accept finds it blank and does
        // nothing.
        val who = pendingInviteFrom; pendingInviteFrom = ""; stopRinging()
        if (who.isNotBlank()) startPrivateCall(who)
    }

    fun askOutdated(name: String) {
        outdatedAsked = true
        quickMenu.show("Update $name", listOf(
            QuickMenuItemFactory("Installieren") { installUpdate() },
            QuickMenuItemFactory("Später", QuickMenuNoOp)))
    }

    private fun promptAprsText(to: String) {
        // One entry per saved template, each sending that text to the station, plus Cancel.
        quickMenu.show("APRS → $to", state.aprsTemplates.map { t ->
            PromptAprsTextItemFactory(t) { AprsSession.sendAprsMessage(to, t) } } +
            PromptAprsTextItemFactory("Abbrechen", PromptAprsTextEmptyAction))
    }

    fun pickAudioSetUse(name: String) {
        // Saves and applies only if the set was found; the overlay shows the name either way.
        if (state.loadAudioSet(name)) { state.save(); applyAudio() }
        overlay.show("AUDIO-SET", name, true, 1500)
    }

    // ── Tasten (PocKeyHandler) ───────────────────────────────────────────────

    /** Rohe Taste für die Tastentest-Ansicht und gelernte BT-Tasten. */
    fun onRawKey(e: KeyEvent): Boolean {
        // Order: key test view first, then PTT learning, then learned Bluetooth keys.
        if (keyTest.isOpen()) return keyTest.onKey(e)
        if (learningPtt && e.action == KeyEvent.ACTION_DOWN) {
            // Only the first key down after learnPttKey is stored as the PTT key code.
            learningPtt = false; state.pttKeyCode = e.keyCode; state.save(); applyPttKey()
            overlay.show("PTT-TASTE", "Taste ${e.keyCode}", true, 2000)
            return true
        }
        return BtKeys.handle(e)
    }

    /**
     * Counts as activity; while locked it offers to unlock and returns true, so the input is
     * swallowed.
     */
    private fun guard(): Boolean {
        noteActivity()
        if (locked) { askUnlock(); return true }
        return false
    }

    /**
     * PTT skips guard, so it never opens the unlock menu.
     */
    override fun onPttDown() { noteActivity(); if (!locked || state.pttWhenLocked) pttDown() }
    override fun onPttUp() = pttUp()
    /**
     * Returns true (consumed) only when side keys change TG; when locked the key is still consumed
     * but the TG stays.
     */
    override fun onVolUp(): Boolean { noteActivity(); return volKeysStepTg().also { if (it && !guard()) controller?.stepTg(1) } }
    override fun onVolDown(): Boolean { noteActivity(); return volKeysStepTg().also { if (it && !guard()) controller?.stepTg(-1) } }
    override fun volKeysStepTg(): Boolean = state.tgChangeMode == de.telsalix.jaytrxpoc.data.TgChangeMode.SIDE
    /**
     * The knob is locked like the other keys.
     */
    override fun onKnobRight() { if (!guard()) turn(1) }
    override fun onKnobLeft() { if (!guard()) turn(-1) }
    override fun onAux() { if (!guard()) toggleHold() }
    override fun onOk() { if (!guard()) ok() }
    /**
     * In the editor * deletes a character, otherwise it steps to the next tab.
     */
    override fun onStar() { if (!guard()) { if (keyboard.isOpen()) keyboard.backspace() else stepTop(1) } }
    override fun onStarLong() { if (!guard()) setTop(Top.LISTENERS) }
    override fun onPound() { if (!guard()) { if (keyboard.isOpen()) keyboard.toggleShift() else setTop(Top.TGLIST) } }
    /**
     * Skips guard, so the lock key can always unlock.
     */
    override fun onLockToggle() { noteActivity(); quickMenu.hide(); toggleLock() }
    override fun onMenu() { if (!guard()) { if (menu.isOpen) menu.closeMenu() else openMenu() } }
    override fun onMenuLong() { if (!guard()) menu.openNetwork() }
    override fun onChat() { if (!guard() && state.chatEnabled) setTop(Top.CHAT) }
    override fun onChatLong() { if (!guard() && state.chatEnabled) { setTop(Top.CHAT); chatView.onCompose() } }
    /**
     * A digit outside the editor opens TG entry prefilled with that digit.
     */
    override fun onDigit(d: Int) {
        if (guard()) return
        if (keyboard.isOpen()) keyboard.typeDigit(d)
        else keyboard.open("TG", d.toString(), true) { it.toIntOrNull()?.let(TgDirectQsy(this)) }
    }
    /**
     * Emergency works while locked.
     */
    override fun onEmergency() { noteActivity(); controller?.emergency() }
    override fun onEmergencyLong() { noteActivity(); controller?.emergency() }
    override fun onGreen() {
        if (guard()) return
        // Accepts from the call card, else a pending invite, else opens private call in the menu.
        if (incomingCall.isOpen()) incomingCall.onAccept() else if (pendingInviteFrom.isNotBlank()) acceptInvite()
        else menu.openPrivateCall()
    }
    override fun onNav(direction: Int) {
        if (guard()) return
        // Up and left step −1, right and down +1.
        val d = if (direction == KeyEvent.KEYCODE_DPAD_UP || direction == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1
        val vertical = direction == KeyEvent.KEYCODE_DPAD_UP || direction == KeyEvent.KEYCODE_DPAD_DOWN
        // The first open layer wins: quick menu, call card, symbol picker, editor, menu; then
        // screen-specific handling, and left or right otherwise change tab.
        when {
            quickMenu.isOpen() -> quickMenu.nav(d)
            incomingCall.isOpen() -> incomingCall.move(d)
            symbolPicker.isOpen -> symbolPicker.nav(direction)
            keyboard.isOpen() -> keyboard.nav(direction)
            menu.isOpen -> menu.nav(direction)
            !vertical && top == Top.APRS && aprsView.isDetailOpen -> aprsView.moveAction(d)
            top == Top.APRS_MAP -> if (vertical) mapView.zoom(d) else mapView.moveSelection(d)
            vertical -> moveSelection(d)
            else -> stepTop(d)
        }
    }
    override fun onBack() {
        noteActivity()
        // Closes the topmost layer first; when a screen handles back itself nothing else happens.
        when {
            quickMenu.isOpen() -> quickMenu.hide()
            incomingCall.isOpen() -> incomingCall.onReject()
            imageViewer.isOpen -> imageViewer.onClose()
            symbolPicker.isOpen -> symbolPicker.hide()
            keyboard.isOpen() -> keyboard.cancel()
            menu.isOpen -> menu.back()
            locked -> askUnlock()
            top == Top.CHAT && chatView.onBack() -> {}
            top == Top.APRS && aprsView.onBack() -> {}
            top == Top.APRS_MSG && aprsMsgView.onBack() -> {}
            top == Top.SSTV && sstvView.onBack() -> {}
            // Any other screen than MAIN and the scan view returns to MAIN, or to the scan view
            // when no TG is active.
            top != Top.MAIN && top != scanTop() -> setTop(if (activeTg == 0) scanTop() else Top.MAIN)
        }
    }

    /**
     * A knob turn navigates open menus and scrolls list screens. Otherwise it changes TG when the
     * knob is set for that, and volume if not.
     */
    private fun turn(d: Int) {
        when {
            quickMenu.isOpen() -> quickMenu.nav(d)
            menu.isOpen -> menu.nav(if (d > 0) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_UP)
            isBrowsingList() -> moveSelection(d)
            state.tgChangeMode == de.telsalix.jaytrxpoc.data.TgChangeMode.KNOB -> controller?.stepTg(d)
            else -> adjustRxVol(d)
        }
    }

    private fun ok() {
        when {
            quickMenu.isOpen() -> quickMenu.ok()
            incomingCall.isOpen() -> incomingCall.ok()
            symbolPicker.isOpen -> symbolPicker.ok()
            keyboard.isOpen() -> keyboard.ok()
            menu.isOpen -> menu.ok()
            // Rows without a TG report 0 and are skipped.
            top == Top.LIVE -> liveView.selectedTg().takeIf { it > 0 }?.let { qsyTo(it) }
            top == Top.BUDDY -> buddyView.selectedFollowTg().takeIf { it > 0 }?.let { qsyTo(it) }
            top == Top.TGLIST -> when {
                tgView.isDirectSelected() -> openTgDirectEntry()
                // The net row switches to the other network.
                tgView.isNetSelected() -> tgView.netPick(!tgView.isDmrNet())
                tgView.selectedTg() > 0 -> pickFromTgList(tgView.selectedTg(), tgView.selectedIsPc())
            }
            top == Top.CHAT -> chatView.onOk()
            top == Top.APRS -> aprsView.onOk()
            top == Top.APRS_MSG -> aprsMsgView.onOk()
            top == Top.APRS_MAP -> mapView.selectedStation()?.let(mapView.onPick)
            top == Top.SSTV -> sstvView.onOk()
            else -> openMenu()
        }
    }

    private fun moveSelection(d: Int) {
        when (top) {
            Top.LIVE -> liveView.moveSelection(d)
            Top.LASTHEARD -> heardView.scrollRows(d > 0)
            Top.BUDDY -> buddyView.moveSelection(d)
            Top.TGLIST -> tgView.moveSelection(d)
            Top.CHAT -> chatView.moveSelection(d)
            Top.APRS -> aprsView.moveSelection(d)
            Top.APRS_MSG -> aprsMsgView.moveSelection(d)
            Top.APRS_MAP -> mapView.moveSelection(d)
            Top.SSTV -> sstvView.moveSelection(d)
            Top.LISTENERS -> listenersView.scrollRows(d > 0)
            else -> {}
        }
    }

    // ── Funk: Verbindung, PTT, TG ────────────────────────────────────────────

    /** Baut den Controller aus dem aktiven Profil und verbindet. */
    fun connect() {
        // Without an active profile nothing happens.
        val p = state.active ?: return
        // The previous controller is disconnected before being replaced.
        controller?.disconnect()
        // Clears the closing flag that disconnect() and exitApp() set.
        RadioSession.closing = false
        val c = RadioController(p.host, p.tcpPort, p.udpPort, p.call, p.authKey, p.primaryTg,
            state.monitorString(), this, nodeLocation = p.location, nodeName = p.opName,
            swVer = appVersion(), clusterTg = p.clusterTg, nodeWebsite = p.website)
        controller = c
        // Audio settings go into the new controller before it connects.
        applyAudio()
        c.connect()
        // Chat topics for direct messages, acks and presence end in the own call upper-cased;
        // willTopic and willPayload prepare an offline presence message.
        val me = presenceId().uppercase()
        mqtt.callTag = me
        mqtt.chatEnabled = state.chatEnabled
        mqtt.directSubTopic = MqttHandler.CHAT_DIRECT + "/" + me
        mqtt.ackSubTopic = MqttHandler.CHAT_ACK + "/" + me
        mqtt.willTopic = MqttHandler.CHAT_PRESENCE + "/" + me
        mqtt.willPayload = org.json.JSONObject().put("status", "offline").toString()
        mqtt.start(state.liveServer())
    }

    fun disconnect() {
        RadioSession.closing = true
        controller?.disconnect(); controller = null
        online = false; render()
    }

    fun reconnect() {
        // Calls before reconnectAfter are dropped.
        if (System.currentTimeMillis() < reconnectAfter) return
        disconnect(); connect()
    }

    private fun pttDown() {
        // While the live scanner runs, PTT stops it instead of transmitting.
        if (liveScan) { stopLiveScan(); return }     // PTT = Stopp
        noteActivity(); playPttTone()
        // DMR mic source 0..2 is used as set; other values fall back to the general micSource.
        if (netIsDmr()) de.telsalix.jaytrxpoc.dmr.DmrSession.txDown(state.dmrMicGainDb, state.noiseGate, state.dmrTxAgc,
            if (state.dmrMicSource in 0..2) state.dmrMicSource else state.micSource, state.dmrTxTreble)
        else controller?.pttDown()
    }
    private fun pttUp() {
        // Read before release, so the roger beep sounds only after an actual transmission.
        val was = anyTx()
        // Releases DMR if it is transmitting, else the FM controller.
        if (de.telsalix.jaytrxpoc.dmr.DmrSession.transmitting) de.telsalix.jaytrxpoc.dmr.DmrSession.txUp() else controller?.pttUp()
        if (was && state.rogerBeep) beep(ToneGenerator.TONE_PROP_PROMPT, 200)
    }

    fun qsyTo(tg: Int) {
        // Routes to the DMR session or the FM controller, depending on netIsDmr().
        if (netIsDmr()) de.telsalix.jaytrxpoc.dmr.DmrSession.chooseTg(tg) else controller?.selectTg(tg)
    }

    fun applyQsy(tg: Int) { pendingQsy = null; qsyTo(tg) }

    private fun pickFromTgList(tg: Int, pc: Boolean) {
        // In DMR a private-call row sets the DMR target; in FM it starts a private call with the
        // number as call.
        if (pc && netIsDmr()) de.telsalix.jaytrxpoc.dmr.DmrSession.setPrivateTo(tg)
        else if (pc) startPrivateCall(tg.toString()) else qsyTo(tg)
        setTop(Top.MAIN)
    }

    fun addDmrTg(tg: Int, flag: Boolean) {
        // Adds only if no entry has the same number and flag; the list is refreshed either way.
        if (state.dmrTgs.none { it.number == tg && it.pc == flag }) {
            state.dmrTgs.add(TgEntry(tg, pc = flag)); state.save()
        }
        refreshTgList()
    }

    fun toggleHold() {
        // The FM controller and the DMR session share the hold flag.
        holdMode = !holdMode
        controller?.holdMode = holdMode
        de.telsalix.jaytrxpoc.dmr.DmrSession.setHold(holdMode)
        render()
    }

    /** Live-Scanner: einem Sprecher auf einer nicht gesperrten TG folgen, sobald die gefolgte TG frei ist
     *  (liveDwellSec nach ihrem Ende; 0 oder weniger „Busy": sofort). */
    fun liveFollow(tg: Int, start: Boolean) {
        val now = System.currentTimeMillis()
        // Does nothing unless the live scanner runs.
        if (!liveScan) return
        // For the followed TG a start holds it (MAX_VALUE) and an end sets when it frees: with
        // liveDwellSec 5, an end at t gives t + 5000 ms. Another TG that starts is followed only
        // if not skipped and that time has passed, e.g. 6 s after the end but not 3 s.
        if (tg == liveTg) liveFreeAt = if (start) Long.MAX_VALUE else now + state.liveDwellSec.coerceAtLeast(0) * 1000L
        else if (start && tg !in state.liveSkip && now >= liveFreeAt) { liveTg = tg; liveFreeAt = Long.MAX_VALUE; qsyTo(tg); render() }
    }
    /**
     * Resets the follow state, resumes the controller's scan and shows the scan view.
     */
    fun stopLiveScan() { liveScan = false; liveTg = 0; liveFreeAt = 0; controller?.resumeScan(); setTop(scanTop()) }

    /**
     * The MQTT talker filter holds the active TG, or nothing in scan.
     */
    fun updateActiveTgFilter() { mqtt.setActiveTgFilter(if (activeTg > 0) listOf(activeTg) else emptyList()) }

    fun dialShownTg(): Int = activeTg
    /**
     * Fetched again on each use.
     */
    private val am get() = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    fun dialVol(): Int = am.getStreamVolume(AudioManager.STREAM_MUSIC)
    fun dialVolMax(): Int = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    fun adjustRxVol(step: Int) {
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, if (step > 0) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER, 0)
    }
    /**
     * 0 when the stream reports no maximum, avoiding a division by zero.
     */
    fun streamVolRatio(): Float = if (dialVolMax() > 0) dialVol().toFloat() / dialVolMax() else 0f
    /**
     * Muted by the app flag or by the controller's own user mute.
     */
    fun isMuted(): Boolean = appMuted || controller?.userMuted == true

    /**
     * DMR when the mode is DMR, or in dual operation when the DMR net is chosen or the online DMR
     * session reports pcHoldsSide().
     */
    fun netIsDmr(): Boolean = state.radioMode == RadioMode.DMR ||
        (dualNets() && (dmrNet || de.telsalix.jaytrxpoc.dmr.DmrSession.run { isOnline && pcHoldsSide() }))
    /** Dual-Betrieb mit eingeschaltetem DMR: beide Netze stehen zur Wahl. */
    private fun dualNets() = state.radioMode == RadioMode.DUAL && state.dmrEnabled
    fun effMode(): RadioMode = state.radioMode
    fun anyTx(): Boolean = txActive || de.telsalix.jaytrxpoc.dmr.DmrSession.transmitting
    fun anyRx(): Boolean = rxActive || de.telsalix.jaytrxpoc.dmr.DmrSession.receiving
    fun sideOnline(): Boolean = online
    /**
     * Compares base calls without SSID, ignoring case: "ab1cd-9" matches profile call "AB1CD".
     */
    fun isOwnCall(call: String): Boolean =
        call.substringBefore('-').equals((state.active?.call ?: "").substringBefore('-'), ignoreCase = true)
    fun niceCall(call: String): String = callSpelling[call.uppercase()] ?: call
    /**
     * Log label: the TG number, or PRIVATCALL during a private call.
     */
    fun tgLog(tg: Int): String = if (privateCallPeer.isBlank()) tg.toString() else "PRIVATCALL"
    /**
     * Scales and clamps to 0..100: level 80 with gain 1.5 gives 120, shown as 100.
     */
    fun meterLevel(lvl: Int, gain: Float): Int = (lvl * gain).toInt().coerceIn(0, 100)
    /**
     * Percent of full scale to dB: 100 gives 0, 50 gives −6 (−6.02 truncated), and 0 or less gives
     * −60.
     */
    fun vuToDb(v: Int): Int = if (v <= 0) -60 else (20 * Math.log10(v / 100.0)).toInt()

    // ── Töne und Ansagen ─────────────────────────────────────────────────────

    fun beep(tone: Int, ms: Int) {
        try {
            // One ToneGenerator at volume 80 is made on first use and reused; failures are
            // ignored, so a beep never breaks the caller.
            val t = this.tone ?: ToneGenerator(AudioManager.STREAM_MUSIC, 80).also { this.tone = it }
            t.startTone(tone, ms)
        } catch (_: Exception) {}
    }
    /**
     * 1 plays the ack tone and 2 a short beep; any other value plays rxEndCw as CW at the SSTV
     * speed and pitch.
     */
    fun playRxEndTone() = when (state.rxEndTone) {
        1 -> beep(ToneGenerator.TONE_PROP_ACK, 120)
        2 -> beep(ToneGenerator.TONE_PROP_BEEP, 60)
        else -> de.telsalix.jaytrxpoc.audio.RingPlayer.playCw(state.rxEndCw, SstvSession.CW_WPM, SstvSession.CW_HZ)
    }
    fun playPttTone() {
        // Only 1, 2 and 4 have a sound; other values play nothing.
        val res = when (state.pttTone) { 1 -> R.raw.ptt_motorola; 2 -> R.raw.ptt_sepura; 4 -> R.raw.ptt_blip; else -> return }
        // The player is created on first use with the audio-output setting of that moment.
        val fx = sfx ?: de.telsalix.jaytrxpoc.audio.SoundFx(activity, state.audioOut != 0).also { sfx = it }
        fx.play(res, state.pttToneVolume / 100f, headset = de.telsalix.jaytrxpoc.audio.RxPipeline.scoActive)
    }
    fun busyTone() = de.telsalix.jaytrxpoc.audio.RingPlayer.playBusy()
    fun ringPrivateCall() = de.telsalix.jaytrxpoc.audio.RingPlayer.play(state.privCallTone)
    fun stopRinging() { de.telsalix.jaytrxpoc.audio.RingPlayer.stop(); ui.removeCallbacks(ringingTimeout) }
    private var tts: android.speech.tts.TextToSpeech? = null
    /** Sprachausgabe mit Tempo und Lautstärke aus den Einstellungen. */
    fun speak(text: String) {
        // Rate and volume are stored as percentages, so 100 maps to 1.0; QUEUE_FLUSH cuts off any
        // announcement still speaking.
        val t = tts ?: android.speech.tts.TextToSpeech(activity) {}.also { tts = it }
        t.setSpeechRate(state.ttsRate / 100f)
        t.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH,
            android.os.Bundle().apply { putFloat(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_VOLUME, state.ttsVolume / 100f) }, text)
    }
    fun announceTalker(call: String, tg: Int, now: Long) = speak(CallNames.firstName(call) ?: call)
    fun announceTgChange(tg: Int) = speak("TG $tg ${Tgdb.name(tg)}")
    fun announcePrivateCall(call: String, incoming: Boolean) = speak((if (incoming) "Einzelruf von " else "Einzelruf an ") + call)
    /** Mitteilung "Jemand spricht", nur im Hintergrund: 0 aus, 1 Buddys, 2 Prio-TGs, 3 jeder. */
    fun notifyTalker(call: String, tg: Int) {
        // Only while the activity is not in the foreground.
        if (inFront) return
        val want = when (state.notifyTalker) {
            1 -> isBuddy(call)
            // Prio means an entry with this number in the FM TG list whose priority is not NORMAL.
            2 -> state.tgs.any { it.number == tg && it.prio != de.telsalix.jaytrxpoc.data.TgPrio.NORMAL }
            3 -> true
            else -> false
        }
        if (want) de.telsalix.jaytrxpoc.Notifier.talker(activity, call, tg)
    }
    /** Mitteilung "Einzelruf", nur im Hintergrund (Einstellung "Einzelruf"). */
    fun notifyPrivCall(call: String) { if (!inFront && state.notifyPrivCall) de.telsalix.jaytrxpoc.Notifier.privCall(activity, call) }

    // ── Buddys / Präsenz ─────────────────────────────────────────────────────

    fun isBuddy(call: String): Boolean = state.buddies.any { it.equals(CallNames.normalize(call), true) }
    fun isBuddyClient(call: String): Boolean = isBuddy(call)
    fun buddyAlert(call: String, tg: Int) {
        if (state.buddyOnlineAlert) overlay.show("★ $call", if (tg > 0) "TG $tg" else "", true, 2500)
        if (state.buddyOnlineBeep && !isMuted()) beep(ToneGenerator.TONE_PROP_BEEP2, 120)
    }
    fun buddyOnlineAlert(call: String, tg: Int) = buddyAlert(call, tg)
    fun recordBuddyHeard(call: String, tg: Int, now: Long, dmr: Boolean = false) {
        // Stored only for buddies, keyed by normalized call; a later hearing overwrites the
        // earlier one.
        if (isBuddy(call)) buddyHeard[CallNames.normalize(call)] = HeardEntry(call, CallNames.firstName(call) ?: "", tg, now, dmr)
    }
    fun buddyHeardOf(call: String): HeardEntry? = buddyHeard[CallNames.normalize(call)]
    /**
     * Returns the call as it appears in the online set, matched after normalizing both sides.
     */
    fun onlineCallOf(call: String): String? = onlineNow.firstOrNull { CallNames.normalize(it) == CallNames.normalize(call) }
    /**
     * Asks MQTT for node info only when none is cached.
     */
    fun ensureNodeInfo(call: String) { if (NodeLocations.get(call) == null) mqtt.requestNode(call) }
    fun presenceId(): String = state.active?.call ?: ""
    fun publishPresence(status: String) {
        mqtt.publish(MqttHandler.CHAT_PRESENCE + "/" + presenceId(),
            org.json.JSONObject().put("status", status).put("chat", state.chatEnabled).toString(), true)
    }
    private val presenceRun = Runnable { publishPresence("online") }
    /**
     * Collapses repeated requests into one publish 1.5 s after the last.
     */
    fun presenceSoon() { ui.removeCallbacks(presenceRun); ui.postDelayed(presenceRun, 1500) }

    private fun sendChat(text: String, image: String = "") {
        // Nothing is sent for empty text without an image.
        if (text.isBlank() && image.isEmpty()) return
        val now = System.currentTimeMillis()
        // Stored as pending, with the current time in ms as its id, so the message stays listed
        // even if sending fails.
        val m = ChatStore.Msg(chatPeer.ifBlank { ChatStore.GROUP }, presenceId(), text,
            SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(now)), "$now", true, now, pending = true, image = image)
        ChatStore.add(m)
        sendPendingChat()
        refreshChat()
    }
    /** Bild für den Chat: längste Seite höchstens 640 px, JPEG, Base64. */
    private fun chatImage(b: android.graphics.Bitmap): String {
        // Scales so the longer side is 640: 1280×960 gives k = 0.5 and 640×480, while smaller
        // images keep their size.
        val k = 640f / maxOf(b.width, b.height)
        val s = if (k < 1f) android.graphics.Bitmap.createScaledBitmap(b, (b.width * k).toInt(), (b.height * k).toInt(), true) else b
        val out = java.io.ByteArrayOutputStream()
        // JPEG at quality 70; NO_WRAP keeps the Base64 on one line inside the JSON.
        s.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, out)
        return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
    }
    /** Wartende eigene Nachrichten senden (verschlüsseltes JSON msg_id/from/text/time[/image]); bei Fehler bleiben sie wartend. */
    private fun sendPendingChat() {
        // Sends in stored order and stops at the first failed publish, leaving that message and
        // the rest pending for the next try, such as on MQTT connect.
        for (m in ChatStore.pending()) {
            val body = org.json.JSONObject().put("msg_id", m.msgId).put("from", m.from).put("text", m.text).put("time", m.time)
                .apply { if (m.image.isNotEmpty()) put("image", m.image) }.toString()
            // Group messages go to the group topic, direct ones to the peer's direct topic.
            val topic = if (m.peer == ChatStore.GROUP) MqttHandler.CHAT_GROUP else MqttHandler.CHAT_DIRECT + "/" + m.peer
            if (!mqtt.publish(topic, de.telsalix.jaytrxpoc.data.ChatCrypto.encrypt(body), false)) return
            m.pending = false
        }
        ChatStore.persist()
    }
    fun onChatIncoming(msg: ChatStore.Msg) {
        // Own messages do not count as unread.
        if (top == Top.CHAT) refreshChat() else { if (!msg.mine) chatUnread++; render() }
        // Background notifications are only for direct messages.
        if (!inFront && state.notifyChat && msg.peer != ChatStore.GROUP) de.telsalix.jaytrxpoc.Notifier.chat(activity, msg.from, msg.text)
    }
    fun onAprsMessageIn(msg: AprsMessages.Msg) {
        if (top == Top.APRS_MSG) refreshAprsMsg() else render()
        // The overlay shows every incoming APRS message, in the foreground or not.
        overlay.show("✉ APRS", msg.peer + ": " + msg.text, true, 3000)
        if (!inFront && state.notifyAprs) de.telsalix.jaytrxpoc.Notifier.aprs(activity, msg.peer, msg.text)
    }

    // ── Einzelruf ────────────────────────────────────────────────────────────

    private fun startPrivateCall(call: String) {
        if (call.isBlank()) return
        // Marks the call as awaited; the bar shows it with the waiting flag until privateCallPeer
        // is set.
        privCallWaitingFor = call
        controller?.setPrivateCallTo(call)
        render()
    }
    private fun endPrivateCall() = clearPrivateCall("Einzelruf beendet", privateCallPeer, true)
    fun clearPrivateCall(msg: String, peer: String = "", flag: Boolean = false) {
        stopRinging()
        // Clears peer, awaited call and private TG, tells the controller, and undoes a forced
        // hold.
        privateCallPeer = ""; privCallWaitingFor = ""; privateCallTg = 0
        controller?.setPrivateCallTo("")
        restoreModeAfterPrivateCall()
        // The title names the peer only when the user ends a known call.
        overlay.show(if (flag && peer.isNotBlank()) "📞 $peer" else "EINZELRUF", msg, false, 2000)
        render()
    }
    fun missPrivateCall(call: String) {
        pendingInviteFrom = ""; stopRinging()
        incomingCall.hide()
        overlay.show("📞 VERPASST", call, false, 4000)
    }
    fun forceHoldForPrivateCall() {
        // Remembers the current mode and blocks prio switching, then forces hold on.
        holdBeforePrivateCall = holdMode
        controller?.prioBlocked = true
        if (!holdMode) toggleHold()
    }
    fun restoreModeAfterPrivateCall() {
        controller?.prioBlocked = false
        // Toggles back only if the current hold differs from the saved one.
        if (holdMode != holdBeforePrivateCall) toggleHold()
    }

    // ── Geräte / Update / Sonstiges ──────────────────────────────────────────

    fun applyBtKey() {
        // Copies the learned device and key code into BtKeys.
        BtKeys.device = state.btKeyDevice; BtKeys.code = state.btKeyCode
        // Ohne "PTT im Hintergrund" schaltet die Taste nur bei sichtbarer App auf Senden.
        BtKeys.handler = { down -> if (!down) pttUp() else if (inFront || state.pttInBackground) pttDown() }
    }

    /** Senden an/aus (Symbol „JaYTrX PTT“, Medientaste des BT-Headsets). */
    fun togglePtt() { if (anyTx()) pttUp() else pttDown() }

    // BT-Headset: Medientaste = PTT an/aus; Autoradio zeigt Sprecher bzw. SENDEN und die TG.
    private var media: android.media.session.MediaSession? = null
    private var carLine = ""
    /**
     * Only the first key down (repeat 0) toggles; the button's other events are consumed while
     * btMicPtt is on, and all pass through when it is off.
     */
    internal val mediaKeys = object : android.media.session.MediaSession.Callback() {
        override fun onMediaButtonEvent(i: Intent): Boolean {
            @Suppress("DEPRECATION") val e = i.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            if (!state.btMicPtt || e == null) return false
            if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) togglePtt()
            return true
        }
    }
    fun applyBtMicPtt() {
        // Always releases the old session first, so with both options off no session remains.
        media?.release(); media = null; carLine = ""
        if (!state.btMicPtt && !state.btCarInfo) return
        // Callbacks run on the ui handler; the session is given a playing state and set active.
        media = android.media.session.MediaSession(activity, "JaYTrX").apply {
            setCallback(mediaKeys, ui)
            setPlaybackState(android.media.session.PlaybackState.Builder()
                .setState(android.media.session.PlaybackState.STATE_PLAYING, 0, 1f).build())
            isActive = true
        }
        showCarInfo()
    }
    private fun showCarInfo() {
        val m = media ?: return
        if (!state.btCarInfo) return
        val tg = "TG $activeTg ${Tgdb.name(activeTg)}".trim()
        // Title: SENDEN while transmitting, the caller while receiving, else the TG.
        val line = if (anyTx()) "SENDEN" else if (rxActive && rxCall.isNotBlank()) rxCall else tg
        // Metadata is sent only when the title or TG text changed.
        if (line + tg == carLine) return
        carLine = line + tg
        m.setMetadata(android.media.MediaMetadata.Builder()
            .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, line)
            .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, tg).build())
    }
    fun applyDmr() {
        // DMR runs only when enabled and set to connect; the radio mode is applied again
        // afterwards.
        de.telsalix.jaytrxpoc.dmr.DmrSession.wanted = state.dmrEnabled && state.connectDmr
        de.telsalix.jaytrxpoc.dmr.DmrSession.start(activity, state)
        applyRadioMode()
    }
    /** Betriebsart: „nur DMR" schaltet FM stumm, „nur Funknetz" DMR; eine Seite hält den Lautsprecher so lange wie der Scan-Timer. */
    private fun applyRadioMode() {
        val m = state.radioMode; val arb = de.telsalix.jaytrxpoc.audio.RxArbiter
        // DMR mode mutes FM output and FM mode mutes DMR; dual mutes neither.
        de.telsalix.jaytrxpoc.audio.AudioOut.pipeline.fmMuted = m == RadioMode.DMR
        de.telsalix.jaytrxpoc.dmr.DmrSession.setRxMuted(m == RadioMode.FM)
        val pin = when (m) { RadioMode.FM -> de.telsalix.jaytrxpoc.audio.RxArbiter.Mode.FM
            RadioMode.DMR -> de.telsalix.jaytrxpoc.audio.RxArbiter.Mode.DMR; else -> de.telsalix.jaytrxpoc.audio.RxArbiter.Mode.NONE }
        // A change of pinned side clears any current hold first.
        if (pin != arb.pinned) { arb.clearHold(); arb.pinned = pin }
        // A side holds the speaker for as long as the idle timeout.
        arb.modeHoldSec = state.idleTimeout
    }
    /** Audio-Einstellungen in den laufenden Controller (wirken auch ohne Verbindung). */
    private fun applyAudio() {
        // Ducking applies even without a controller; the rest waits for connect(), which calls
        // this again.
        de.telsalix.jaytrxpoc.audio.AudioDuck.enabled = state.duckOthers
        val c = controller ?: return
        c.micGainDb = state.micGain; c.noiseGate = state.noiseGate; c.speakerGainDb = state.speakerGain
        c.rxVolume = state.rxVolume / 100f; c.agcRx = state.agcRx; c.agcTx = state.agcTx
        c.opusBitrate = state.opusBitrate; c.txPunch = state.txPunch; c.platformFx = state.platformFx
        c.micSource = state.micSource; c.jitterMs = state.jitterMs; c.btHeadsetMic = state.btHeadsetMic
        c.btScoHoldSec = state.btScoHold; c.micGainBtDb = state.micGainBt
        c.totSeconds = state.totSeconds; c.voxTimeoutSec = state.voxTimeoutSec; c.idleTimeoutSec = state.idleTimeout
    }

    private fun applyDmrAudio() = de.telsalix.jaytrxpoc.dmr.DmrSession.applyAudio(state.dmrGainDb, 1f, state.dmrAgc)

    // ── Menü: DMR-Server, Nummerndatenbank, Vocoder, Tasten, Rechte ─────────
    private val dmrHosts by lazy { DmrHosts(activity) }
    /**
     * Fetched from the DMR session on each use.
     */
    private val callDb get() = de.telsalix.jaytrxpoc.dmr.DmrSession.callDb(activity)
    private fun dmrHostPick(h: DmrHosts.Host) {
        state.dmrHost = h.host; state.dmrPort = h.port; state.dmrNet = h.group
        // Brandmeister hosts use REWIND and keep the stored password; others use MMDVM with the
        // host's password.
        state.dmrProto = if (h.isBrandmeister) "REWIND" else "MMDVM"
        if (!h.isBrandmeister) state.dmrPassword = h.password
        state.save(); applyDmr()
    }
    private fun md380Setup() {
        Thread {
            // Runs off the main thread; progress and the result are posted to the UI.
            val ok = Md380Firmware.download(activity, state.md380FwUrl, { runOnUi(Md380StepInfo(this, it)) }, Md380LogSink)
            runOnUi(if (ok) Md380SetupDone(this) else Md380StepInfo(this, "fehlgeschlagen — siehe Debug-Log"))
        }.start()
    }
    private fun ambeTest() {
        ambeInfo = "prüfe …"; refreshMenuIfOpen()
        Thread {
            // The vocoder is closed even if probe throws; any failure gives null, reported as
            // "keine Antwort".
            val r = try { AmbeServerVocoder(state.dmrAmbeHost, state.dmrAmbePort).let { v -> try { v.probe() } finally { v.close() } } } catch (_: Exception) { null }
            runOnUi(AmbeTestResultTask(this, if (r != null) "ok · $r" else "keine Antwort"))
        }.start()
    }
    /** Gelernte HW-PTT-Taste (0 = Vorgabe des Geräts). */
    private var learningPtt = false
    /**
     * 0 restores the default key code captured when the companion was initialised.
     */
    private fun applyPttKey() { PocKeys.PTT_KEY = if (state.pttKeyCode != 0) state.pttKeyCode else PTT_DEFAULT }
    private fun askPermissions(want: Boolean, vararg p: String) {
        // Requests only missing permissions, and only when want is true.
        val missing = p.filter { activity.checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
        if (want && missing.isNotEmpty()) activity.requestPermissions(missing.toTypedArray(), 2)
    }
    private companion object {
        val PTT_DEFAULT = PocKeys.PTT_KEY
        /** Breite des PTT-Balkens am Rand (PTT-Stil „Balken am Rand"). */
        const val PTT_BAR_DP = 72
        /** Empfänger der Fehlerberichte (Log per HTTP POST, siehe DebugLog.sende). */
        const val DEBUG_LOG_URL = "https://radio-app.example/trx/debuglog"
    }
    /**
     * An empty string when the package info is unavailable.
     */
    fun appVersion(): String = try { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "" } catch (_: Exception) { "" }
    @Suppress("DEPRECATION")
    fun appVersionCode(): Int = try { activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode } catch (_: Exception) { 0 }
    private fun installUpdate() {
        // Ignored without a pending URL or while a download runs.
        if (pendingUpdateUrl.isBlank() || updateBusy) return
        updateBusy = true
        val dest = File(activity.cacheDir, "update.apk")
        de.telsalix.jaytrxpoc.net.Updater.download(pendingUpdateUrl, dest) { ok -> runOnUi { InstallUpdateDone(this, ok, dest).invoke() } }
    }
    fun launchInstall(apk: File) {
        try {
            val uri = androidx.core.content.FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", apk)
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            // Marks the install as pending, resets the focus timing, and posts installWatchdog
            // after 500 ms.
            installPending = true; installFocusLostAt = 0; installFocusLostMs = 0
            ui.postDelayed(installWatchdog, 500)
        } catch (e: Exception) { LaunchInstallFailed(this, e.message ?: "").invoke() }
    }
    fun installBlocked() { overlay.show("INSTALLATION", "vom Gerät blockiert", false, 4000) }

    /** Ausrichtung/Zoom geändert: Activity neu aufbauen (MainActivity.onDestroy merkt das Menü). */
    fun recreate() { activity.recreate() }
    fun applyOrientation() {
        // Orientation takes effect by requesting it and rebuilding the activity.
        activity.requestedOrientation = de.telsalix.jaytrxpoc.MainActivity.orientationOf(state.orientationMode)
        recreate()
    }
    fun applyZoom() { state.save(); recreate() }

    /** Ergebnis von Bildauswahl und Kamera für den SSTV-Bildschirm bzw. den Chat. */
    fun onActivityResult(req: Int, res: Int, data: Intent?) {
        // Cancelled picks are ignored, and so is an image that cannot be decoded.
        if (res != Activity.RESULT_OK) return
        val bmp = when (req) {
            REQ_PICK_IMAGE, REQ_CHAT_IMAGE -> data?.data?.let { u -> activity.contentResolver.openInputStream(u)?.use { android.graphics.BitmapFactory.decodeStream(it) } }
            REQ_TAKE_PHOTO -> android.graphics.BitmapFactory.decodeFile(SstvSession.cameraFile().path)
            else -> null
        } ?: return
        // Chat images are shrunk and sent; other images go to the SSTV screen.
        if (req == REQ_CHAT_IMAGE) sendChat("", chatImage(bmp)) else sstvView.setSource(bmp)
    }

    private var inFront = false
    /**
     * Returning to the foreground counts as activity and restarts the ticker.
     */
    fun onResume() { inFront = true; noteActivity(); scheduleTicker(); render() }
    /**
     * Stops the ticker in the background and lifts dimming.
     */
    fun onPause() { inFront = false; ui.removeCallbacks(ticker); if (dimmed) setDim(false) }
    fun onDestroy() {
        mqtt.stop()                      // the next instance (recreate) connects anew
        // Cancels every pending post of this handler, including ticker, renders and presence.
        ui.removeCallbacksAndMessages(null)
        if (state.rememberVolume) { state.savedVolume = dialVol(); state.save() }   // „Lautstärke merken": beim Schließen
        // The controller is not disconnected here, so radio keeps running.
        if (controller?.ui === this) DebugLog.log("UI beendet, Funk läuft weiter")
        tone?.release(); tone = null
        sfx?.release(); sfx = null
        tts?.shutdown(); tts = null
        media?.release(); media = null
    }

    fun exitApp() {
        // Marks closing before disconnecting.
        RadioSession.closing = true
        // QRT-Status noch senden, dann APRS beenden (beides im APRS-Thread)
        AprsSession.handler?.post { AprsSession.sendQrt(); AprsSession.stop() } ?: AprsSession.stop()
        controller?.disconnect(); controller = null
        RadioService.stop(activity)
        activity.finishAndRemoveTask()
    }

    // ── RadioUi (Rückmeldungen des Controllers, aus dessen Threads) ──────────

    override fun onTalker(tg: Int, call: String, active: Boolean) { ui.post { TalkerUpdate(tg, active, call, this).invoke() } }
    override fun onQsy(tg: Int) {
        ui.post {
            // "Nur bei Aktivität": nur mitwandern, wenn auf dieser TG gesendet wurde
            if (state.qsyFollowMode == de.telsalix.jaytrxpoc.data.QsyMode.ON_TX && !txedOnCurrentTg) return@post
            // While receiving, the QSY waits in pendingQsy instead of cutting off the current
            // call.
            if (rxActive) pendingQsy = tg else applyQsy(tg)
        }
    }
    override fun onTgChanged(tg: Int) {
        // These two run on the caller's thread; the rest waits for the ui handler.
        state.activeTg = tg; AprsSession.tgChanged()      // TG im APRS-Kommentar, Settle-Bake
        cube.onOwnChanged()                               // eigene TG sofort an den SvxCube
        ui.post {
            // Auf die private TG des Einzelrufs: sie merken (verlassen beendet ihn), ebenso die TG davor
            if (Tgdb.isPrivateCallTg(tg) && !Tgdb.isPrivateCallTg(activeTg)) privateCallPrevTg = activeTg
            if (Tgdb.isPrivateCallTg(tg) && privateCallPeer.isNotBlank()) privateCallTg = tg
            SstvSession.setOnTg(SstvSession.isTg(tg))     // SSTV-Empfang nur auf den SSTV-TGs
            TgChangedAction(tg, this).invoke()
        }
    }
    override fun onPrioTalker(tg: Int, call: String) { ui.post { overlay.show("PRIO TG $tg", call, true, 3000) } }
    override fun onPrioSwitch(tg: Int) { ui.post { overlay.show("PRIO", "→ TG $tg ${Tgdb.name(tg)}", true, 2000) } }
    override fun onTx(active: Boolean) {
        // APRS is told about the transmit start on its own handler thread.
        if (active) AprsSession.handler?.post { AprsSession.txStarted() }
        // Any transmit start sets txedOnCurrentTg, which onQsy checks in ON_TX mode.
        ui.post { txActive = active; if (active) txedOnCurrentTg = true; render() }
    }
    override fun onVu(level: Int) { ui.post { mainView.setVu(meterLevel(level, METER_GAIN_TX) / 100f, Format.db(vuToDb(level))) } }
    override fun onPrivCall(text: String) { ui.post { PrivCallUpdate(text, this).invoke() } }
    override fun onTxAutoStop(reason: String) { ui.post(TxAutoStopHandler(reason, this)) }
    override fun onConnected(clientId: Int) { ui.post { online = true; render() } }
    /**
     * A disconnect also ends any ongoing reception.
     */
    override fun onDisconnected() { ui.post { online = false; rxActive = false; render() } }
    override fun onBlocked(text: String) { ui.post { BlockedAction(text, this).invoke() } }
    override fun onRxLevel(level: Int) { ui.post { mainView.setSMeter(meterLevel(level, METER_GAIN_RX) / 100f, Format.db(vuToDb(level))) } }
    override fun log(msg: String, level: String) { DebugLog.log(msg) }
    /** Prio-TG während Scan/Halten/Live: 0 vormerken, 1 nur Hinweis, 2 sofort. */
    override fun prioMode(): Int = if (liveScan) state.prioInLive else if (holdMode) state.prioInHold else state.prioInScan

    // ── MqttListener ─────────────────────────────────────────────────────────

    override fun onMqttStatus(connected: Boolean) {
        // On connect, presence and any waiting chat messages are published on the calling thread;
        // only the redraw is posted.
        if (connected) { publishPresence("online"); sendPendingChat() }
        ui.post { render() }
    }
    override fun onMqttTalker(tg: Int, call: String, start: Boolean, time: String) { ui.post { MqttTalkerUpdate(tg, call, this, start, time).invoke() } }
    /**
     * Replaces the listener list of that TG; render updates the touch bar count.
     */
    override fun onMqttActiveTg(tg: Int, clients: List<String>) { ui.post { listeners[tg] = clients; render() } }
    override fun onMqttNode(call: String, location: String, lat: Double?, lon: Double?, locator: String, sw: String, defaultTg: Int) {
        ui.post { MqttNodeUpdate(lat, lon, locator, call, location, sw, this).invoke() }
    }
    override fun onMqttNodesIndex(calls: List<String>) { ui.post { MqttNodesIndexUpdate(calls, this).invoke() } }
    /** Status eines Clients (retained, leer = offline): in die Online-Liste der Buddys. */
    override fun onMqttClientStatus(topic: String, call: String, online: Boolean, tg: Int) {
        ui.post {
            val c = call.uppercase()
            // Online adds the upper-cased call and offline removes it.
            onlineNow = if (online) onlineNow + c else onlineNow - c
            if (top == Top.BUDDY) render()
        }
    }
    override fun onChatPresence(call: String, chatOnline: Boolean, carrier: String) { ui.post { ChatPresenceAction(call, chatOnline, this, carrier).invoke() } }
    override fun onChatAck(msgId: String, from: String, readTime: String) { ui.post { ChatAckAction(msgId, from, readTime, this).invoke() } }
    /** Gruppen- oder Direktnachricht: verschlüsseltes JSON msg_id/from/text/time; direkte werden quittiert. */
    override fun onChatRaw(topic: String, payload: String) {
        // A failed decrypt (null) or bad JSON makes runCatching return null, and the message is
        // dropped.
        val o = runCatching { org.json.JSONObject(de.telsalix.jaytrxpoc.data.ChatCrypto.decrypt(payload)!!) }.getOrNull() ?: return
        val from = o.optString("from", "")
        val id = o.optString("msg_id", "")
        val mine = isOwnCall(from)
        val group = topic == MqttHandler.CHAT_GROUP
        // Own direct messages are dropped; own group messages are kept and marked as mine.
        if (from.isBlank() || (mine && !group)) return
        val now = System.currentTimeMillis()
        // A missing time falls back to the local receive time as HH:mm.
        ChatStore.add(ChatStore.Msg(if (group) ChatStore.GROUP else from.uppercase(), from, o.optString("text", ""),
            o.optString("time", "").ifBlank { SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(now)) }, id, mine, now,
            image = o.optString("image", "")))
        // Only direct messages with an id are acknowledged, on the sender's ack topic, with the
        // local time as read time.
        if (!group && id.isNotBlank())
            mqtt.publish(MqttHandler.CHAT_ACK + "/" + from.uppercase(), org.json.JSONObject().put("msg_id", id)
                .put("from", presenceId()).put("read_time", SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(now))).toString(), false, 0)
    }

    /**
     * Request codes that onActivityResult matches.
     */
    private val REQ_PICK_IMAGE = 11
    private val REQ_TAKE_PHOTO = 12
    private val REQ_CHAT_IMAGE = 13

    // ── Menü-Brücke ──────────────────────────────────────────────────────────

    private fun buildMenuHost(): MenuHost = MenuHost(
        state = state,
        editText = { t, i, n, d -> keyboard.open(t, i, n, d) },
        reconnect = { reconnect() },
        sendMonitorLive = { controller?.updateMonitor(state.monitorString()) },
        selectPrimaryTg = { qsyTo(it) },
        isConnected = { online },
        anyConnected = { online || de.telsalix.jaytrxpoc.dmr.DmrSession.isOnline },
        connLabel = { if (online) "verbunden" else "getrennt" },
        connect = { connect() },
        disconnect = { disconnect() },
        exitApp = { exitApp() },
        applyIdleTimeout = { controller?.idleTimeoutSec = state.idleTimeout; applyRadioMode() },
        applyAudio = { applyAudio() },
        applyScanView = { if (activeTg == 0) setTop(scanTop()) },
        applyStatusBar = { render() },
        applyLiteMode = { render() },
        applyDataSaver = { mqtt.saverMode = state.dataSaver; if (mqtt.isConnected()) mqtt.start(state.liveServer()); render() },
        applyLiveServer = { mqtt.start(state.liveServer()) },
        applyPttMode = { touch.setPttToggle(state.pttMode == de.telsalix.jaytrxpoc.data.PttMode.TOGGLE); touch.setPttDelay(state.pttToggleDelayMs) },
        applyOrientation = { applyOrientation() },
        applyZoom = { applyZoom() },
        openKeyTest = { keyTest.open() },
        applyTouchPtt = { recreate() },
        applyPosSource = {
            askPermissions(state.posSource == de.telsalix.jaytrxpoc.data.PositionSource.GPS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            AprsSession.refreshGps()
        },
        applyManualPos = { AprsSession.manualPositionSet(); render() },
        beaconNow = { AprsSession.beaconNow() },
        // Läuft die Sitzung, die Einstellungen in ihrem Thread übernehmen (verbinden, abmelden, Filter, SSID).
        applyAprs = { AprsSession.handler?.post { AprsSession.applyAprs() } ?: AprsSession.start(activity) },
        applyDmr = { applyDmr() },
        dmrStatus = { de.telsalix.jaytrxpoc.dmr.DmrSession.run { if (isOnline) "online" else linkInfo.ifBlank { "aus" } } },
        dmrAudioStatus = { de.telsalix.jaytrxpoc.dmr.DmrSession.vocoderInfo },
        cycleRadioMode = { state.radioMode = RadioMode.values()[(state.radioMode.ordinal + 1) % RadioMode.values().size]; state.save(); applyRadioMode(); render() },
        applyDmrAudio = { applyDmrAudio() },
        setConnectFm = { if (it) connect() else disconnect() },
        setConnectDmr = { if (it) applyDmr() else de.telsalix.jaytrxpoc.dmr.DmrSession.stop() },
        dmrPrivateTo = { de.telsalix.jaytrxpoc.dmr.DmrSession.privateTo },
        setDmrPrivateTo = { de.telsalix.jaytrxpoc.dmr.DmrSession.setPrivateTo(it) },
        md380Status = { md380Info.ifBlank { if (Md380Firmware.pluginInstalled(activity) && Md380Firmware.firmwareReady(activity)) "fertig eingerichtet" else "nicht eingerichtet" } },
        md380Setup = { md380Setup() },
        dmrHostsAge = { dmrHosts.ageText() },
        dmrHostsDownload = { done -> Thread { MenuRelay(this, done)(dmrHosts.download()) }.start() },
        dialStatus = { dial.status },
        applyDial = { dial.setEnabled(state.dialEnabled) },
        cubeStatus = { cube.status },
        applyCube = { cube.setMode(state.cubeMode) },
        callDbStatus = { callDb.fullStatus() },
        callDbHasFull = { callDb.hasFull() },
        callDbDownload = { done -> Thread { MenuRelay(this, done)(callDb.importFull {}) }.start() },
        callDbTest = { done -> Thread { MenuRelay(this, done)(callDb.testOnline(state.dmrId)) }.start() },
        callDbDelete = { callDb.deleteFull(); refreshMenuIfOpen() },
        dmrSmsSend = { dst, text, done -> de.telsalix.jaytrxpoc.dmr.DmrSession.sendSms(dst, text, MenuStatusCallback(this, done)) },
        dmrCallOf = CallOfLookup,
        dmrHostGroups = { dmrHosts.groupsPresent() },
        dmrHostsOf = { dmrHosts.group(it) },
        dmrHostPick = { h -> dmrHostPick(h) },
        md380Ready = { Md380Firmware.pluginInstalled(activity) && Md380Firmware.firmwareReady(activity) },
        ambeStatus = { ambeInfo },
        ambeTest = { ambeTest() },
        openSymbolPicker = { symbolPicker.show(state.aprsSymTable, state.aprsSymCode) },
        applyPttBackground = { applyBtKey() },
        applyBtMicPtt = { applyBtMicPtt() },
        saveVolume = { state.savedVolume = dialVol(); state.save() },
        previewPrivCallTone = { ringPrivateCall(); ui.postDelayed({ stopRinging() }, 2500) },
        applyChat = { render() },
        refreshTgNames = { Tgdb.loadFromUrl(activity, TalkgroupNamesCallback(this)) },
        nodeCalls = { NodeLocations.calls() },
        isBuddyForPrivateCall = { isBuddy(it) },
        privateCallActive = { privateCallPeer.ifBlank { null } },
        startPrivateCall = { startPrivateCall(it) },
        dialPrivateCallId = { it.toIntOrNull()?.let { id -> de.telsalix.jaytrxpoc.dmr.DmrSession.setPrivateTo(id) } },
        endPrivateCall = { endPrivateCall() },
        aprsCompose = { keyboard.open("APRS an", "", false) { promptAprsText(it.trim().uppercase()) } },
        previewPttTone = { playPttTone() },
        previewRxEndTone = { playRxEndTone() },
        previewAnnounce = { announceTalker(presenceId(), activeTg, System.currentTimeMillis()) },
        playTestTone = PlayTestTone,
        learnPttKey = { learningPtt = true; overlay.show("PTT-TASTE", "gewünschte Taste drücken", true, 4000) },
        clearPttKey = { state.pttKeyCode = 0; state.save(); applyPttKey() },
        btScan = { cb -> askPermissions(Build.VERSION.SDK_INT >= 31, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT); BleScan(cb) },
        btConnect = { mac, name ->
            state.setBleDevices(state.bleDevices().filter { it.first != mac } + (mac to name)); state.save()
            BlePtt.connect(mac)
        },
        btForget = { mac -> state.setBleDevices(state.bleDevices().filter { it.first != mac }); state.save(); BlePtt.remove(mac) },
        btStateOf = BleState,
        learnBtKey = {
            BtKeys.learning = { dev, code -> runOnUi(BtKeyLearnAction(this, dev, code)) }
            overlay.show("🔵 AUSLÖSER", "Taste am BT-Gerät drücken", true, 4000)
        },
        forgetBtKey = { state.btKeyDevice = ""; state.btKeyCode = 0; state.save(); applyBtKey() },
        keyServiceOn = { KeyService.running },
        openAccessibility = { activity.startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
        applyPttLauncher = {
            activity.packageManager.setComponentEnabledSetting(android.content.ComponentName(activity, de.telsalix.jaytrxpoc.MainActivity.PTT_LAUNCHER),
                if (state.pttLauncher) android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP)
        },
        btMonitor = RecentBleNotifies,
        btState = { BlePtt.stateLine(activity) },
        requestStorage = {
            if (Build.VERSION.SDK_INT >= 30) activity.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                android.net.Uri.parse("package:" + activity.packageName)))
            else askPermissions(true, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        },
        checkUpdate = { de.telsalix.jaytrxpoc.net.Updater.check(appVersionCode()) { a, n, u -> runOnUi { UpdateCheckAction(a, u, this, n, true).invoke() } } },
        updateInfo = { pendingUpdateName },
        installUpdate = { installUpdate() },
        lockKeys = { menu.closeMenu(); if (!locked) toggleLock() },
        blackout = { menu.closeMenu(); blackout() },
        notify = { title, text -> overlay.show(title, text, true, 2000) },
        debugLog = DebugLines,
        clearDebugLog = ClearDebugLog,
        shareDebugLog = { t -> activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, t + "\n\n" + DebugLog.lines().joinToString("\n")), null)) },
        sendDebugLog = { t -> DebugLog.sende(DEBUG_LOG_URL, appVersion(), presenceId(), t) { ok, msg ->
            runOnUi { overlay.show("DEBUG-LOG", msg, ok, 3000) } } },
        batteryUnrestricted = { (activity.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager).isIgnoringBatteryOptimizations(activity.packageName) },
        requestBatteryUnrestricted = { activity.startActivity(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            android.net.Uri.parse("package:" + activity.packageName))) },
        openAppSettings = { activity.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + activity.packageName))) },
        close = { menu.closeMenu(); render() },
        speakMenu = { speak(it) },
        pushTransient = { text, color -> mainView.setStatus(text(), color) },
        clearTgShortLogic = { pendingQsy = null },
        dmrAdvanceCall = { applyDmr() },
        dmrTargetLabel = { de.telsalix.jaytrxpoc.dmr.DmrSession.privateToCall().ifBlank { "TG" } },
        homebrewProtoLabel = { state.dmrProto },
    )
}
