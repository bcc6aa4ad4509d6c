// Plain stand-in of the IDE host platform: com.intellij.openapi.
package com.intellij.openapi

import java.awt.Component

object MnemonicHelper {
  @JvmStatic fun init(component: Component) {}
}
