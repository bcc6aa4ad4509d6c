// Plain stand-in of the IDE host platform: com.intellij.ide.ui.
package com.intellij.ide.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.messages.Topic

fun interface LafManagerListener {
  fun lookAndFeelChanged(source: Any)

  companion object {
    @JvmField val TOPIC: Topic<LafManagerListener> = Topic("look and feel changes")
  }
}

fun interface UISettingsListener {
  fun uiSettingsChanged(uiSettings: Any)

  companion object {
    @JvmField val TOPIC: Topic<UISettingsListener> = Topic("UI settings changes")
  }
}

/** Whether a client's own window, rather than a host window, has the focus. */
@Service
class WindowFocusFrontendService {
  @Volatile var isFrontendFocused: Boolean = false

  companion object {
    @JvmStatic fun getInstance(): WindowFocusFrontendService = service()
  }
}
