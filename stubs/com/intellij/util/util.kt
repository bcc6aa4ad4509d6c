// Plain stand-in of the IDE host platform: com.intellij.util.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import java.awt.Component
import javax.swing.SwingUtilities

object IJSwingUtilities {
  @JvmStatic fun updateComponentTreeUI(component: Component?) = SwingUtilities.updateComponentTreeUI(component)
}

/** Keeps the arguments that a restart of the application starts it with. */
object Restarter {
  @Volatile var mainAppArgs: List<String> = emptyList()
    private set

  @JvmStatic fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args
  }
}

val application: Application get() = ApplicationManager.getApplication()
