// Plain stand-in of the IDE host platform: com.intellij.openapi.wm.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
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
