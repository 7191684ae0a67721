/*
 * Prefixes each message with "MD380: " and writes it to DebugLog.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.DebugLog

internal object Md380LogSink : (String) -> Unit { override fun invoke(m: String) = DebugLog.log("MD380: $m") }
