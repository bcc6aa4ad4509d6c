package com.jetbrains.rdserver.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.vfs.bind

/** The project's undo manager on the backend. */
class BackendUndoManager : UndoManager() {
  /** Set while an undo or redo that a client asked for is being done. */
  @Volatile var isFrontendRequestProcessing: Boolean = false

  /** The id of the document's file for the client of [session], or null for a document without a file. */
  fun getFileId(session: ClientAppSession, documentReference: DocumentReference): RdFileId? = documentReference.file?.bind(session)
}
