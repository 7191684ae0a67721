package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.data.AprsMessages

/** Reicht eine eingehende APRS-Message an den UiManager weiter. */
private class AprsMessageAction(private val manager: UiManager, private val msg: AprsMessages.Msg) : () -> Unit {
        /**
         * msg is fixed at construction, so invoking delivers exactly that message.
         */
        override fun invoke() { manager.onAprsMessageIn(msg) }
    }
