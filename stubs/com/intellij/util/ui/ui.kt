// Plain stand-in of the IDE host platform: com.intellij.util.ui.
package com.intellij.util.ui

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Window
import javax.swing.JPanel

object JBUI {
  object Panels {
    @JvmStatic fun simplePanel(component: Component): JPanel = JPanel(BorderLayout()).apply { add(component) }
  }
}

object UIUtil {
  @JvmStatic fun setFosterParent(window: Window, parent: Component?) {}
}

interface ComponentWithEmptyText {
  val emptyText: StatusText
}

open class StatusText
