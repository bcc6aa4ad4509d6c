// Plain stand-in of the IDE host platform: com.intellij.ide.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import javax.swing.JComponent

interface CopyProvider

open class CopyPasteDelegator(project: Project, component: JComponent) {
  val copyProvider: CopyProvider = object : CopyProvider {}
  val cutProvider: CutProvider = object : CutProvider {}
  val pasteProvider: PasteProvider = object : PasteProvider {}

  open fun getSelectedElements(dataContext: DataContext): Array<out PsiElement> = emptyArray()
}

interface CutProvider

interface DeleteProvider

/** Where a new element goes: the directories of the view that an action was invoked in. */
interface IdeView {
  val directories: Array<PsiDirectory>
}

interface PasteProvider
