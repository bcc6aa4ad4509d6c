// Plain stand-in of the IDE host platform: com.intellij.openapi.ui.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.ImageIcon

/** Fills a list component with items found in the background. */
interface GenericListComponentUpdater<T>

object Messages {
  @JvmStatic fun getErrorIcon(): Icon = ImageIcon()

  @JvmStatic fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon) {}
}
