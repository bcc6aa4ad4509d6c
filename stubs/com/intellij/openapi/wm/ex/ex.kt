// Plain stand-in of the IDE host platform: com.intellij.openapi.wm.ex.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import javax.swing.JFrame

@Service
open class WindowManagerEx {
  open fun findVisibleFrame(): JFrame? = null

  companion object {
    @JvmStatic fun getInstanceEx(): WindowManagerEx = service()
  }
}
