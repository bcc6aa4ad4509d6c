// Plain stand-in of the IDE host platform: com.intellij.util.ui.
package com.intellij.util.ui

import java.awt.BorderLayout
import com.intellij.ui.awt.RelativePoint
import java.awt.Component
import java.awt.Insets
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JPanel

open class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(top, left, bottom, right)

object JBUI {
  object CurrentTheme {
    object StatusBar {
      object Widget {
        @JvmStatic fun borderName(): String = "StatusBar.Widget.border"
        @JvmStatic fun iconBorderName(): String = "StatusBar.Widget.iconBorder"
      }
    }
  }

  object Panels {
    @JvmStatic fun simplePanel(component: Component): JPanel = JPanel(BorderLayout()).apply { add(component) }
  }
}

/** Tells where a [T] is shown: at a point relative to [component]. */
abstract class PositionTracker<T>(val component: Component?) {
  abstract fun recalculateLocation(target: T): RelativePoint?

  /** Always the same point. */
  class Static<T>(private val point: RelativePoint?) : PositionTracker<T>(point?.component) {
    override fun recalculateLocation(target: T): RelativePoint? = point
  }
}

object UIUtil {
  /** The index, in the text without the marker, of the character after the mnemonic marker '&', or -1. */
  @JvmStatic fun getDisplayMnemonicIndex(text: String): Int = text.indexOf('&')
  @JvmStatic fun markAsShowing(component: JComponent, showing: Boolean) {}
  @JvmStatic fun removeMnemonic(text: String): String = text.replaceFirst("&", "")
  @JvmStatic fun setFosterParent(component: JComponent, parent: Component?) {}
  @JvmStatic fun setFosterParent(window: Window, parent: Component?) {}
}

interface ComponentWithEmptyText {
  val emptyText: StatusText
}

open class StatusText
