/*
 * Holds fixed Android key codes for several device models and model flags derived once from
 * Build.MODEL (and for M3H also Build.DEVICE) when the object is first used. The three role keys
 * PTT_KEY, EMERGENCY_KEY and AUX_KEY are mutable, so other code can reassign them at runtime.
 */
package de.telsalix.jaytrxpoc.hw

import android.os.Build

object PocKeys {
    const val OK_KEY = 23
    const val OK_KEY_2 = 66          // OK / zweite Bestaetigungs-Taste
    const val MENU_KEY = 82          // Menue-Taste
    const val GREEN_KEY = 5          // gruene Taste

    // Navigationstasten
    const val NAV_LEFT = 21
    const val NAV_RIGHT = 22
    const val NAV_UP = 19
    const val NAV_DOWN = 20
    const val BACK_KEY = 4           // KEYCODE_BACK

    // Lautstaerketasten
    const val VOL_UP = 24
    const val VOL_DOWN = 25

    const val T320_CHAT_KEY = 27

    const val P60_GREEN_KEY = 293
    const val P60_P2_KEY = 292

    const val TM7_MAIN_KEY = 132
    const val TM7_MENU_KEY = 131
    const val TM7_SOS_KEY = 135

    const val M3H_PTT_KEY = 261
    /**
     * Same value as TM7_SOS_KEY and KNOB_RIGHT, so a keyCode of 135 alone cannot tell these roles
     * apart; the model flags must decide.
     */
    const val M3H_ORANGE = 135
    const val M3H_SIDE = 138
    const val M3H_KNOB_R = 133
    const val M3H_KNOB_L = 134

    const val TM7_KNOB_PUSH = 23
    const val TM7_VIEW_KEY = 134

    const val TM7_FAV_KEY = 133
    const val KNOB_LEFT = 136
    const val KNOB_RIGHT = 135

    val IS_T320 = Build.MODEL.equals("T320", ignoreCase = true)
    /**
     * Underscores are stripped first, so a model such as "P_60" also matches.
     */
    val IS_P60 = Build.MODEL.replace("_", "").contains("P60", ignoreCase = true)
    val IS_P50 = Build.MODEL.replace("_", "").replace("-", "").contains("P50", ignoreCase = true)

    /**
     * Underscores become hyphens, so "TM_7" matches as well as "TM-7"; IS_T320 instead needs an
     * exact, case-insensitive match.
     */
    val IS_TM7 = Build.MODEL.replace("_", "-").contains("TM-7", ignoreCase = true)

    val IS_M3H = Build.MODEL.equals("m3_h", ignoreCase = true) ||
                 Build.DEVICE.equals("m3_h", ignoreCase = true)

    /**
     * Defaults equal TM7_MAIN_KEY, TM7_VIEW_KEY and TM7_FAV_KEY (132, 134, 133).
     */
    var PTT_KEY: Int = 132
    var EMERGENCY_KEY: Int = 134
    var AUX_KEY: Int = 133

    val NO_LOCK_EYE: Boolean get() = IS_T320 || IS_M3H

    // Zahlentasten: Android-Keycodes 0-9 (KEYCODE_0 = 7 ... KEYCODE_9 = 16)
    fun digitValue(keyCode: Int): Int = keyCode - 7

    /**
     * Call this before digitValue, which does no range check: KEYCODE_5 = 12 gives 5, but 23 would
     * give 16.
     */
    fun isDigit(keyCode: Int): Boolean = keyCode in 7..16
}
