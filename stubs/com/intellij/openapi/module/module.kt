// Plain stand-in of the IDE host platform: com.intellij.openapi.module.
package com.intellij.openapi.module

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem

interface Module {
  val moduleFilePath: String
}

class ModuleGrouper private constructor(val allModules: List<Module>) {
  companion object {
    @JvmStatic fun instanceFor(project: Project): ModuleGrouper = ModuleGrouper(ModuleManager.getInstance(project).modules.asList())
  }
}

/** The modules of a project: the instance registered with the project. */
interface ModuleManager {
  val modules: Array<Module>

  companion object {
    @JvmStatic fun getInstance(project: Project): ModuleManager = project.service()
  }
}

object ModuleUtilCore {
  @JvmStatic fun findModuleForPsiElement(element: PsiElement): Module? {
    val file = (element as? PsiFileSystemItem)?.virtualFile ?: element.containingFile?.virtualFile ?: return null
    return ProjectFileIndex.getInstance(element.project).getModuleForFile(file)
  }
}
