// Plain stand-in of the IDE host platform: com.intellij.openapi.project.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.util.UserDataHolder

interface Project : ComponentManagerEx, UserDataHolder {
  val name: String
  val basePath: String?
}
