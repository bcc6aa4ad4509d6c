// Plain stand-in of the IDE host platform: com.intellij.openapi.module.
package com.intellij.openapi.module

import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem

interface Module

object ModuleUtilCore {
  @JvmStatic fun findModuleForPsiElement(element: PsiElement): Module? {
    val file = (element as? PsiFileSystemItem)?.virtualFile ?: element.containingFile?.virtualFile ?: return null
    return ProjectFileIndex.getInstance(element.project).getModuleForFile(file)
  }
}
