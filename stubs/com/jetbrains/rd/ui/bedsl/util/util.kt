// Plain stand-in of the IDE host platform: com.jetbrains.rd.ui.bedsl.util.
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.openapi.ui.popup.Balloon
import com.jetbrains.rd.ide.model.BePreferredPosition

class BeUtil {
  companion object {
    /** A size in the stand-in's pixels, which are not scaled, as the client's unscaled size. */
    @JvmStatic fun descale(value: Int): Int = value

    fun Balloon.Position?.toBePosition(): BePreferredPosition? = when (this) {
      Balloon.Position.above -> BePreferredPosition.Above
      Balloon.Position.atLeft -> BePreferredPosition.AtLeft
      Balloon.Position.atRight -> BePreferredPosition.AtRight
      Balloon.Position.below -> BePreferredPosition.Below
      null -> null
    }
  }
}
