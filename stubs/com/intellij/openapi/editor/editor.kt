// Plain stand-in of the IDE host platform: com.intellij.openapi.editor.
package com.intellij.openapi.editor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service
open class EditorFactory {
  open fun refreshAllEditors() {}

  companion object {
    @JvmStatic fun getInstance(): EditorFactory = service()
  }
}
