/*
 * Undo manager with a volatile flag marking frontend request processing, and a lookup of a
 * document reference's per-session file id.
 */
package com.jetbrains.rdserver.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.vfs.bind

class BackendUndoManager : UndoManager() {
  @Volatile var isFrontendRequestProcessing: Boolean = false

  /**
   * Null when the reference has no file; otherwise the file is bound, which creates its id on
   * first use.
   */
  fun getFileId(session: ClientAppSession, documentReference: DocumentReference): RdFileId? = documentReference.file?.bind(session)
}
