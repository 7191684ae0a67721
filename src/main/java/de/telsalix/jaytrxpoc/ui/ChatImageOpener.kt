/*
 * Opens a chat image in the viewer. A null bitmap instead shows a short overlay saying it cannot
 * be displayed.
 */
package de.telsalix.jaytrxpoc.ui

import android.graphics.Bitmap

class ChatImageOpener(private val bmp: Bitmap?, private val owner: UiManager) : () -> Unit {
  
  override fun invoke() {
    if (bmp == null) {
      owner.overlay.show("BILD", "kann nicht angezeigt werden", false, 1500)
    } else {
      owner.imageViewer.show(bmp)
      // The touch panel is synced only after the viewer has been shown.
      owner.syncTouchPanel()
    }
  }
}
