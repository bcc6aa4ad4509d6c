// Plain stand-in of the IDE host platform: com.intellij.openapi.command.impl.
package com.intellij.openapi.command.impl

import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

/** Watches the commands and undoable actions of the undo system. */
interface UndoSpy {
  fun commandFinished(project: Project?, commandName: String?, commandGroupId: Any?, isTransparent: Boolean)
  fun commandMergerFlushed(project: Project?)
  fun commandStarted(project: Project?, undoConfirmationPolicy: UndoConfirmationPolicy)
  fun undoableActionAdded(project: Project?, action: UndoableAction, type: UndoableActionType)
  fun undoRedoPerformed(project: Project?, editor: FileEditor?, isUndo: Boolean)
}

interface UndoableActionType
