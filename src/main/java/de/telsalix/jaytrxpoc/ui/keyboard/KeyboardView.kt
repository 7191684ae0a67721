/*
 * Provides an on-screen text entry panel that runs in one of two modes, chosen by Theme.isTouch()
 * on each open: a native EditText with the system soft keyboard, or a drawn key grid driven by
 * D-pad calls to nav() and ok(). A caller opens it with open(), which stores the completion
 * callback and shows the matching sub-views. confirm() or cancel() hides it again and fires
 * onInputActive(false) and onClosed(). In grid mode the typed text lives in buffer, the current
 * layout in keys and its TextViews in cellViews, and selRow/selCol index into both. The soft
 * keyboard is requested repeatedly on a main-thread handler until it shows or the attempts run
 * out.
 */
package de.telsalix.jaytrxpoc.ui.keyboard

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.Theme.MATCH
import de.telsalix.jaytrxpoc.ui.Theme.WRAP
import de.telsalix.jaytrxpoc.ui.Theme.col
import de.telsalix.jaytrxpoc.ui.Theme.lp
import de.telsalix.jaytrxpoc.ui.Theme.px
import de.telsalix.jaytrxpoc.ui.Theme.rounded
import de.telsalix.jaytrxpoc.ui.Theme.row
import de.telsalix.jaytrxpoc.ui.Theme.tv

/**
 * The panel starts hidden and is shown only by open(). Methods that depend on the mode re-check
 * Theme.isTouch() on every call rather than remembering the mode chosen at open.
 */
class KeyboardView(ctx: Context) : LinearLayout(ctx) {

    private enum class KType { CHAR, SHIFT, BACKSPACE, LAYER, SPACE, OK, CLEAR }
    /**
     * value defaults to the label. weight is the cell's LinearLayout weight, so a 1.4 key is 40%
     * wider than a plain key in the same row.
     */
    private data class Key(val label: String, val type: KType, val value: String = label, val weight: Float = 1f)

    private val titleTv = tv(ctx, "", 11, 0xFF8FA9B6.toInt(), true)
    private val fieldTv = tv(ctx, "", 15, 0xFFE8F0F4.toInt(), true)
    private val gridBox = col(ctx)

    // Natives Eingabefeld für Touch.
    private val editText = EditText(ctx).apply {
        setTextColor(0xFFEAF1F6.toInt())
        setHintTextColor(0xFF8FA9B6.toInt())
        setBackground(rounded(0xFF0A1015.toInt(), 0xFF2A3F4A.toInt(), 8))
        setPadding(px(12), px(12), px(12), px(12))
        textSize = 16f
        maxLines = 4
        imeOptions = EditorInfo.IME_ACTION_DONE
        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { confirm(); true } else false
        }
    }

    /**
     * Holds the text only in grid mode; touch mode keeps its text in editText. open() replaces
     * this builder with one seeded from the initial text.
     */
    private var buffer = StringBuilder()
    private var numeric = false
    private var symbols = false      // Buchstaben <-> Ziffern/Sonderzeichen
    private var shift = true         // anfangs Grossbuchstaben
    private var selRow = 0
    private var selCol = 0
    /**
     * Rebuilt by rebuild(). cellViews mirrors it row for row and column for column, so highlight()
     * can use selRow and selCol as indices into both.
     */
    private var keys: List<List<Key>> = emptyList()
    private val cellViews = ArrayList<ArrayList<TextView>>()
    /**
     * Replaced on each open() and called only from confirm(), so cancel() closes without
     * delivering any text.
     */
    private var onDone: (String) -> Unit = {}

    private val multiTap = mapOf(
        1 to ".,?!1", 2 to "ABCÄ2", 3 to "DEF3", 4 to "GHI4", 5 to "JKL5",
        6 to "MNOÖ6", 7 to "PQRSß7", 8 to "TUVÜ8", 9 to "WXYZ9", 0 to " 0",
    )
    private var mtKey = -1
    private var mtIndex = 0
    private val mtHandler = Handler(Looper.getMainLooper())
    private val mtCommit = Runnable { mtKey = -1 }
    private lateinit var fieldBox: LinearLayout
    private lateinit var nativeBox: LinearLayout

    var onClosed: () -> Unit = {}
    // Meldet, ob die Tastatur gerade Texteingabe verlangt. Im Touch-Modus ist das wahr,
    // solange sie offen ist.
    var onInputActive: (Boolean) -> Unit = {}
    // Nur fürs Protokoll: Hinweis, ob das Fenster über dem Sperrbildschirm liegt.
    var overKeyguardHint: Boolean? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(0xFF060809.toInt())
        setPadding(px(10), px(8), px(10), px(8))
        visibility = View.GONE
        isClickable = true
        isFocusable = false   // zieht nie das D-Pad-Fokusrechteck auf sich: OK erreicht die Tastensteuerung

        addView(titleTv, Theme.lp(MATCH, WRAP))

        // Anzeigezeile für den eingegebenen Text (Raster-Modus).
        fieldBox = col(ctx).apply {
            setBackground(rounded(0xFF0A1015.toInt(), 0xFF2A3F4A.toInt(), 8))
            setPadding(px(10), px(9), px(10), px(9))
            addView(fieldTv, Theme.lp(MATCH, WRAP))
        }
        addView(fieldBox, Theme.lp(MATCH, WRAP).apply { topMargin = px(5) })

        // Natives Eingabefeld mit Fertig/Abbrechen (Touch-Modus).
        nativeBox = col(ctx).apply {
            visibility = View.GONE
            addView(editText, Theme.lp(MATCH, WRAP).apply { topMargin = px(5) })
            addView(row(ctx).apply {
                gravity = Gravity.END
                setPadding(0, px(8), 0, 0)
                val cancel = tv(ctx, "Abbrechen", 14, 0xFF8FA9B6.toInt(), true, Gravity.CENTER).apply {
                    setPadding(px(16), px(9), px(16), px(9)); isClickable = true; setOnClickListener { cancel() }
                }
                val done = tv(ctx, "Fertig", 14, 0xFF4ADE80.toInt(), true, Gravity.CENTER).apply {
                    setBackground(rounded(0xFF0A1015.toInt(), 0xFF2A3F4A.toInt(), 8))
                    setPadding(px(22), px(9), px(22), px(9)); isClickable = true; setOnClickListener { confirm() }
                }
                addView(cancel, lp(WRAP, WRAP).apply { marginEnd = px(10) })
                addView(done, lp(WRAP, WRAP))
            }, Theme.lp(MATCH, WRAP))
        }
        addView(nativeBox, Theme.lp(MATCH, WRAP))

        // This empty view has weight 1, so it takes all remaining height and pushes the key grid
        // to the bottom of the panel.
        addView(View(ctx), Theme.lp(MATCH, 0, 1f))

        // Grid nach unten anhängen.
        gridBox.gravity = Gravity.BOTTOM
        addView(gridBox, Theme.lp(MATCH, WRAP).apply { topMargin = px(6) })
    }

    /**
     * numeric selects the digit pad in grid mode and a number input type in touch mode.
     */
    fun open(title: String, initial: String, numeric: Boolean = false, done: (String) -> Unit) {
        this.titleTv.text = title
        this.onDone = done
        this.numeric = numeric
        finishMultiTap()

        if (Theme.isTouch()) {
            // Natives Android-Textfeld samt System-Tastatur (mit Wort-Vorschlaegen).
            fieldBox.visibility = View.GONE
            gridBox.visibility = View.GONE
            nativeBox.visibility = View.VISIBLE
            editText.inputType = if (numeric)
                android.text.InputType.TYPE_CLASS_NUMBER
            else
                android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            editText.setText(initial)
            // Puts the cursor after the initial text so typing continues it.
            editText.setSelection(initial.length)
            visibility = View.VISIBLE
            // Fokussierbarkeit VOR der Tastatur herstellen.
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            // Fenster fuer Texteingabe anmelden (solange die Tastatur offen ist).
            onInputActive(true)
            editText.requestFocus()
            showImeInsistent()
        } else {
            buffer = StringBuilder(initial)
            // Every grid session starts on the letter layout with uppercase on and the top-left
            // key selected.
            symbols = false; shift = true; selRow = 0; selCol = 0
            fieldBox.visibility = View.VISIBLE
            gridBox.visibility = View.VISIBLE
            nativeBox.visibility = View.GONE
            // The layout and its cell views are rebuilt before the panel becomes visible, so no
            // stale grid from an earlier session is shown.
            rebuild()
            visibility = View.VISIBLE
            updateField()
        }
    }

    // Ob die System-Tastatur gerade sichtbar ist.
    private fun imeVisible(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        /**
         * From API 30 the root window insets report IME visibility directly. Below that, the
         * visible display frame is compared with the root height, and the keyboard counts as shown
         * when it covers more than a seventh of it: h = 2100 with frame bottom 1400 gives 700 >
         * 300.
         */
        rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
    else Rect().also { getWindowVisibleDisplayFrame(it) }
        .let { rootView.height.let { h -> h > 0 && h - it.bottom > h / 7 } }

    // Ablauf: Tastatur anfordern → wenn sie erscheint: fertig; sonst nach 120 ms erneut
    // anfordern, bis die Versuche aufgebraucht sind.
    private val imeRetry = Handler(Looper.getMainLooper())
    /**
     * tries counts all attempts including the first. With 6, the last request comes 5 × 120 ms =
     * 600 ms after the first one runs.
     */
    private fun showImeInsistent(tries: Int = 6) {
        // Cancels retries still queued from an earlier call so that two chains don't interleave.
        // The first attempt is posted on editText rather than this handler, so an already posted
        // first attempt is not removed.
        imeRetry.removeCallbacksAndMessages(null)
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as? InputMethodManager ?: return
        val km = context.getSystemService(Context.KEYGUARD_SERVICE)
            as? android.app.KeyguardManager
        // win and locked are read only for the log line.
        val win = hasWindowFocus()
        val locked = km?.isKeyguardLocked
        DebugLog.log("TASTATUR anfordern: Fensterfokus=$win Sperre=$locked überSperre=$overKeyguardHint")
        var left = tries
        var n = 0
        val attempt = object : Runnable {
            override fun run() {
                // Stops silently if the panel was closed or the mode changed between retries.
                if (visibility != View.VISIBLE || !Theme.isTouch()) return
                if (!editText.hasFocus()) editText.requestFocus()
                n++
                imm.showSoftInput(editText, 0)
                // Visibility is checked right after the request, so a keyboard that appears slowly
                // still triggers another request on the next retry.
                if (imeVisible()) {
                    DebugLog.log("TASTATUR sichtbar (nach $n Versuch(en))")
                    return
                }
                // left is decremented before the test, so tries = 1 gives exactly one request and
                // no retry.
                if (--left > 0) imeRetry.postDelayed(this, 120)
                else DebugLog.log("TASTATUR KAM NICHT (nach $n Versuchen, Fokus=" +
                    editText.hasFocus() + " Fensterfokus=" + hasWindowFocus() +
                    " verbunden=" + imm.isActive(editText) + ")")
            }
        }
        // Posting defers the first attempt until the focus and visibility changes made by the
        // caller have been processed on the main thread.
        editText.post(attempt)
    }

    /** Zeigt die System-Tastatur erneut, falls offen: Fokus UND IME-Verbindung zurücksetzen. */
    fun reshowImeIfOpen() {
        // Does nothing unless the panel is open in touch mode.
        if (visibility != View.VISIBLE || !Theme.isTouch()) return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as? InputMethodManager
        // Dropping and regaining focus, then calling restartInput, gives the editor a new input
        // connection before up to eight fresh show attempts.
        editText.post {
            editText.clearFocus()
            editText.requestFocus()
            imm?.restartInput(editText)
            showImeInsistent(8)
        }
    }

    private fun showIme() = showImeInsistent(1)

    private fun hideIme() {
        // Stops pending retries so that a queued attempt cannot reopen the keyboard after closing.
        imeRetry.removeCallbacksAndMessages(null)
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as? InputMethodManager
        imm?.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    fun isOpen(): Boolean = visibility == VISIBLE
    /**
     * Checks whichever text store the current mode uses.
     */
    fun isEmpty(): Boolean = if (Theme.isTouch()) editText.text.isEmpty() else buffer.isEmpty()
    /**
     * Only grid mode needs updateField(), because the EditText redraws itself.
     */
    fun clearAll() { finishMultiTap(); if (Theme.isTouch()) editText.setText("") else { buffer.setLength(0); updateField() } }

    // Joystick-/Tastatur-Navigation im Raster.
    fun nav(dir: Int) {
        when (dir) {
            // Rows and columns wrap around: with 5 rows, UP from row 0 gives (0 - 1 + 5) % 5 = 4.
            // Any other key code changes nothing but still clamps and redraws.
            android.view.KeyEvent.KEYCODE_DPAD_UP -> selRow = (selRow - 1 + keys.size) % keys.size
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> selRow = (selRow + 1) % keys.size
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> selCol = (selCol - 1 + keys[selRow].size) % keys[selRow].size
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> selCol = (selCol + 1) % keys[selRow].size
        }
        // Moving between rows of different length can leave selCol past the end. From column 9 of
        // the 10-key top letter row, UP wraps to the 3-key bottom row and clamps selCol to 2.
        selCol = selCol.coerceAtMost(keys[selRow].size - 1)
        highlight()
    }
    /**
     * getOrNull makes OK a no-op when the selection points outside the current layout.
     */
    fun ok() { keys.getOrNull(selRow)?.getOrNull(selCol)?.let { activate(it) } }

    private fun activate(k: Key) {
        finishMultiTap()
        when (k.type) {
            // uppercase() turns "ß" into "SS", so that key is passed through unchanged. Digits and
            // symbols are unaffected by the case conversion.
            KType.CHAR -> append(if (k.value == "ß") "ß" else if (shift) k.value.uppercase() else k.value.lowercase())
            KType.SHIFT -> toggleShift()
            KType.BACKSPACE -> backspace()
            KType.SPACE -> append(" ")
            // Switching layers resets the selection to the top-left key, because the two layouts
            // have different row shapes.
            KType.LAYER -> { symbols = !symbols; selRow = 0; selCol = 0; rebuild() }
            KType.CLEAR -> { buffer.setLength(0); updateField() }
            KType.OK -> confirm()
        }
    }

    // Ziffer direkt anhängen.
    fun typeDigit(d: Int) = append(d.toString())

    /**
     * The whole grid is rebuilt because the letter labels and the shift key's arrow depend on
     * shift. The selection is kept, and shift stays as set after typing since only this toggle
     * changes it.
     */
    fun toggleShift() { shift = !shift; rebuild() }

    private fun finishMultiTap() { mtHandler.removeCallbacks(mtCommit); mtKey = -1 }

    /**
     * An empty buffer is left as it is, but the field is refreshed either way.
     */
    fun backspace() { finishMultiTap(); if (buffer.isNotEmpty()) buffer.deleteCharAt(buffer.length - 1); updateField() }

    fun confirm() {
        finishMultiTap()
        // Surrounding whitespace is trimmed before delivery, so "  abc " is passed on as "abc".
        val text = (if (Theme.isTouch()) editText.text.toString() else buffer.toString()).trim()
        if (Theme.isTouch()) hideIme()
        visibility = View.GONE
        // onDone runs after the panel is hidden but before onInputActive(false) and onClosed, so
        // its handler still sees input flagged as active.
        onDone(text)
        onInputActive(false)
        onClosed()
    }

    /**
     * Same teardown as confirm() without onDone, so typed text is discarded. It stays in buffer or
     * editText until the next open() overwrites it.
     */
    fun cancel() {
        finishMultiTap()
        if (Theme.isTouch()) hideIme()
        visibility = View.GONE
        onInputActive(false)
        onClosed()
    }

    private fun append(s: String) { buffer.append(s); updateField() }

    private fun updateField() {
        // The bar glyph is appended only to the display as a cursor; buffer never contains it.
        fieldTv.text = buffer.toString() + "▏"
    }

    // --- Layouts -------------------------------------------------------------

    private fun numericRows() = listOf(
        listOf(Key("1", KType.CHAR), Key("2", KType.CHAR), Key("3", KType.CHAR)),
        listOf(Key("4", KType.CHAR), Key("5", KType.CHAR), Key("6", KType.CHAR)),
        listOf(Key("7", KType.CHAR), Key("8", KType.CHAR), Key("9", KType.CHAR)),
        listOf(Key("CLR", KType.CLEAR), Key("0", KType.CHAR), Key("OK", KType.OK)),
    )

    /**
     * Built fresh on every rebuild so the shift key shows ⇧ or ⇩ for the current state. Row width
     * is split by weight: the bottom row totals 1.6 + 3.5 + 1.6 = 6.7, so the space key gets about
     * 52%.
     */
    private fun letterRows() = listOf(
        listOf(Key("1", KType.CHAR), Key("2", KType.CHAR), Key("3", KType.CHAR), Key("4", KType.CHAR),
               Key("5", KType.CHAR), Key("6", KType.CHAR), Key("7", KType.CHAR), Key("8", KType.CHAR),
               Key("9", KType.CHAR), Key("0", KType.CHAR)),
        "QWERTZUIOPÜ".map { Key(it.toString(), KType.CHAR) },
        "ASDFGHJKLÖÄ".map { Key(it.toString(), KType.CHAR) },
        listOf(Key(if (shift) "⇧" else "⇩", KType.SHIFT, weight = 1.4f)) +
            "YXCVBNMß".map { Key(it.toString(), KType.CHAR) } +
            listOf(Key("⌫", KType.BACKSPACE, weight = 1.4f)),
        listOf(
            Key("?123", KType.LAYER, weight = 1.6f),
            Key("␣", KType.SPACE, " ", 3.5f),
            Key("OK", KType.OK, weight = 1.6f),
        ),
    )

    /**
     * The symbol layout has four rows, one fewer than the letters, and its bottom row carries
     * backspace because there is no shift row.
     */
    private fun symbolRows() = listOf(
        listOf(Key("1", KType.CHAR), Key("2", KType.CHAR), Key("3", KType.CHAR), Key("4", KType.CHAR),
               Key("5", KType.CHAR), Key("6", KType.CHAR), Key("7", KType.CHAR), Key("8", KType.CHAR),
               Key("9", KType.CHAR), Key("0", KType.CHAR)),
        listOf("-", "/", ":", ";", "(", ")", "€", "&", "@", "\"").map { Key(it, KType.CHAR) },
        listOf(".", ",", "?", "!", "'", "+", "*", "#", "=", "%").map { Key(it, KType.CHAR) },
        listOf(
            Key("ABC", KType.LAYER, weight = 1.6f),
            Key("␣", KType.SPACE, " ", 3.5f),
            Key("⌫", KType.BACKSPACE, weight = 1.4f),
            Key("OK", KType.OK, weight = 1.6f),
        ),
    )

    private val keyBg = 0xFF262B33.toInt()
    private val keyFg = 0xFFEAF1F6.toInt()
    private val selBg = 0xFFF0B429.toInt()       // Akzent-Gold
    private val selFg = 0xFF241A03.toInt()

    /**
     * Runs on grid open, layer switch and shift toggle. It picks the layout (numeric overrides
     * symbols), recreates every cell view and reapplies the highlight.
     */
    private fun rebuild() {
        keys = if (numeric) numericRows() else if (symbols) symbolRows() else letterRows()
        gridBox.removeAllViews(); cellViews.clear()
        // Clamps the row when the new layout is shorter. For example, selRow 4 in the 5-row letter
        // layout becomes 3 in the 4-row numeric or symbol layout.
        selRow = selRow.coerceAtMost(keys.size - 1)
        val rowH = px(if (numeric) 46 else 34)
        keys.forEachIndexed { ri, row ->
            val r = Theme.row(context).apply { gravity = Gravity.CENTER }
            val rowViews = ArrayList<TextView>()
            row.forEachIndexed { ci, k ->
                val lbl = when {
                    // The label mirrors the case that activate() will type, with ß exempt for the
                    // same reason.
                    k.type == KType.CHAR && k.label == "ß" -> "ß"
                    k.type == KType.CHAR && k.label.length == 1 && k.label[0].isLetter() ->
                        if (shift) k.label.uppercase() else k.label.lowercase()
                    else -> k.label
                }
                val cell = tv(context, lbl, if (numeric) 20 else 13, keyFg, true, Gravity.CENTER)
                // A tap first moves the selection to the tapped cell, so the highlight and the
                // later D-pad position follow the touch.
                if (Theme.isTouch()) { cell.isClickable = true; cell.setOnClickListener { selRow = ri; selCol = ci; highlight(); activate(k) } }
                // Width 0 with a weight lets the row divide its full width among the keys in
                // proportion to their weights.
                r.addView(cell, LinearLayout.LayoutParams(0, MATCH, k.weight).apply {
                    marginStart = px(2); marginEnd = px(2)
                })
                rowViews.add(cell)
            }
            gridBox.addView(r, Theme.lp(MATCH, rowH).apply { topMargin = px(3) })
            cellViews.add(rowViews)
        }
        highlight()
    }

    private fun highlight() {
        cellViews.forEachIndexed { ri, row ->
            row.forEachIndexed { ci, v ->
                val sel = ri == selRow && ci == selCol
                // The selected cell gets a gold fill with a matching border, and all other cells
                // get no border. A new drawable is created for every cell on each call.
                v.setBackground(rounded(if (sel) selBg else keyBg, if (sel) selBg else null, 5))
                v.setTextColor(if (sel) selFg else keyFg)
            }
        }
    }
}
