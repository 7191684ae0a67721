/*
 * A callback object that does nothing when invoked.
 */
package de.telsalix.jaytrxpoc.ui

private object AskOutdatedNoopA : () -> Unit {
                        override fun invoke() { }
                    }
