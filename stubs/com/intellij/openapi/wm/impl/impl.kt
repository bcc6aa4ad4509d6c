// Plain stand-in of the IDE host platform: com.intellij.openapi.wm.impl.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import javax.swing.JFrame

open class IdeFrameImpl : JFrame(), IdeFrame

/** The host's own tool windows; the stand-in host has none. */
open class ToolWindowManagerImpl : ToolWindowManager() {
  open fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {}

  override fun getToolWindow(id: String?): ToolWindow? = null
}
