/*
 * Supplies the directories of the current project-view selection as the directories of the IDE
 * view.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.IdeView
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem

class BackendIdeView(private val selectedItems: () -> List<PsiFileSystemItem>?) : IdeView {
  /**
   * Recomputed on each access. A null selection gives none and a file maps to its directory; other
   * items are dropped and duplicates removed.
   */
  override val directories: Array<PsiDirectory>
    get() = selectedItems().orEmpty().mapNotNull { it as? PsiDirectory ?: (it as? PsiFile)?.containingDirectory }.distinct().toTypedArray()
}
