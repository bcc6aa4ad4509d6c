// Plain stand-in of the IDE host platform: com.intellij.ui.
package com.intellij.ui

interface ActiveComponent

object ExperimentalUI {
  @JvmStatic fun isNewUI(): Boolean = NewUiValue.isEnabled
}

object IconManager {
  @JvmStatic fun activate(loader: Any?) {}
}

/** Whether the new UI is on; a remote-development session may override it for itself. */
object NewUiValue {
  @Volatile var isEnabled: Boolean = true
    private set

  @JvmStatic fun overrideNewUiForOneRemDevSession(value: Boolean) {
    isEnabled = value
  }
}
