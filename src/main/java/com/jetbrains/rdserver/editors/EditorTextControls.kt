package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.TextControlId

/** Links the host's editors to the client text controls that show them. */
class BackendEditorHost {
  /** Keeps an editor in step with the client's text control [textControlId]. */
  class EditorSynchronizer(val textControlId: TextControlId)

  companion object {
    private val SYNCHRONIZER = Key.create<EditorSynchronizer>("BackendEditorHost.synchronizer")

    /** The synchronizer of an editor that a client shows, or null for an editor that no client shows. */
    fun getSynchronizer(editor: Editor): EditorSynchronizer? = editor.getUserData(SYNCHRONIZER)

    fun getTextControlId(editor: Editor): TextControlId? = getSynchronizer(editor)?.textControlId
  }
}

/** The client text control that shows this editor, or null when no client shows it. */
fun Editor.getTextControlId(): TextControlId? = BackendEditorHost.getTextControlId(this)
