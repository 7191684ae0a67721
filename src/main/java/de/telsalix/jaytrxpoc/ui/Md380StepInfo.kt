/*
 * Stores the given step text in md380Info and refreshes the menu if it is open.
 */
package de.telsalix.jaytrxpoc.ui

internal class Md380StepInfo(private val m: UiManager, private val t: String) : () -> Unit { override fun invoke() { m.md380Info = t; m.refreshMenuIfOpen() } }
