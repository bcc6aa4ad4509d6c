// Plain stand-in of the IDE host platform: com.intellij.openapi.editor.impl.view.
package com.intellij.openapi.editor.impl.view

/** Lays out the editors' text; one instance serves the application and may be replaced. */
open class FontLayoutService {
  companion object {
    @Volatile private var instance: FontLayoutService = FontLayoutService()

    @JvmStatic fun getInstance(): FontLayoutService = instance

    @JvmStatic fun setInstanceInternal(service: FontLayoutService) {
      instance = service
    }
  }
}
