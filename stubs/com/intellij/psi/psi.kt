// Plain stand-in of the IDE host platform: com.intellij.psi.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiDirectory : PsiFileSystemItem

interface PsiElement {
  val containingFile: PsiFile?
  val project: Project
}

interface PsiFile : PsiFileSystemItem {
  val containingDirectory: PsiDirectory?
}

interface PsiFileSystemItem : PsiElement {
  /**
   * Never null here, unlike the platform's for in-memory files.
   */
  val virtualFile: VirtualFile
}
