// Plain stand-in of the IDE host platform: com.intellij.openapi.roots.
package com.intellij.openapi.roots

import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Which module holds a file: the instance registered with the project. */
interface ProjectFileIndex {
  fun getModuleForFile(file: VirtualFile): Module?

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectFileIndex = project.service()
  }
}
