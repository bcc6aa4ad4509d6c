// Plain stand-in of the IDE host platform: com.intellij.openapi.project.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManagerBase
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

interface Project : ComponentManagerEx, UserDataHolder {
  val name: String
  val basePath: String?
}

/** An open project of the stand-in host, with its services and user data. */
open class ProjectImpl(override val name: String, override val basePath: String? = null)
  : ComponentManagerBase(), Project, UserDataHolder by UserDataHolderBase()

/** Opens projects; the stand-in host opens none. */
@Service
open class ProjectManager {
  open fun loadAndOpenProject(filePath: String): Project? = null

  companion object {
    @JvmStatic fun getInstance(): ProjectManager = service()
  }
}
