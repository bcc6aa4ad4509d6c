// Plain stand-in of the IDE host platform: com.intellij.openapi.wm.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.KeyboardFocusManager
/** A main frame of the IDE. */
interface IdeFrame

enum class ToolWindowAnchor { BOTTOM, LEFT, RIGHT }

enum class ToolWindowContentUiType { TABBED }

/** Makes a tool window and its content; the host calls it for each tool window it creates. */
interface ToolWindowFactory {
  fun shouldBeAvailable(project: Project): Boolean = true
  fun init(toolWindow: ToolWindow) {}
  suspend fun manage(toolWindow: ToolWindow, toolWindowManager: ToolWindowManager) {}
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

/** The tool windows of a project: the instance registered with the project. */
abstract class ToolWindowManager {
  abstract fun getToolWindow(id: String?): ToolWindow?

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}

enum class ToolWindowType { DOCKED }

/** The windows of the host. */
@Service
open class WindowManager {
  /** The component that has the keyboard focus. */
  open fun getFocusedComponent(project: Project?): Component? = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

  companion object {
    @JvmStatic fun getInstance(): WindowManager = service()
  }
}
