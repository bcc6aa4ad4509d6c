// Plain stand-in of the IDE host platform: com.intellij.openapi.command.undo.
package com.intellij.openapi.command.undo

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface DocumentReference {
  val file: VirtualFile?
}

interface UndoableAction {
  val affectedDocuments: Array<DocumentReference?>?
  val isGlobal: Boolean
}

/** The project's undo manager, registered as a project service. */
abstract class UndoManager {
  open val isRedoInProgress: Boolean get() = false
  open val isUndoInProgress: Boolean get() = false

  companion object {
    @JvmStatic fun getInstance(project: Project): UndoManager = project.service()
  }
}
