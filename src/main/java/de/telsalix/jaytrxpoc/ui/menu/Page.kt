/*
 * A titled menu page whose entries come from a builder function.
 */
package de.telsalix.jaytrxpoc.ui.menu

/**
 * The page stores no items; they exist only once build is called.
 */
class Page(val title: String, val build: () -> List<MenuItem>)
