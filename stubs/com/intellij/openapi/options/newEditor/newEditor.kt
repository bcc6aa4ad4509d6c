// Plain stand-in of the IDE host platform: com.intellij.openapi.options.newEditor.
package com.intellij.openapi.options.newEditor

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

object SettingsTreeView {
  @JvmStatic fun prepareProject(project: Project?, configurable: Configurable): Project? = project
}
