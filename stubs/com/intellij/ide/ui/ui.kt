// Plain stand-in of the IDE host platform: com.intellij.ide.ui.
package com.intellij.ide.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

fun interface LafManagerListener {
  fun lookAndFeelChanged(source: Any)

  companion object {
    @JvmField val TOPIC: Topic<LafManagerListener> = Topic("look and feel changes")
  }
}

/** Holds the components that clients show, so that they count as showing; the stand-in has one for all projects. */
class ShowingContainer private constructor() {
  private val components = CopyOnWriteArrayList<JComponent>()

  fun add(component: JComponent) {
    components.add(component)
  }

  fun remove(component: JComponent) {
    components.remove(component)
  }

  companion object {
    private val instance = ShowingContainer()

    @JvmStatic fun getInstance(project: Project?): ShowingContainer? = instance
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
