/*
 * A second callback object that also does nothing when invoked.
 */
package de.telsalix.jaytrxpoc.ui

private object AskOutdatedNoopB : () -> Unit {
                        override fun invoke() { }
                    }
