/*
 * Finds the text control ID of an editor through a synchronizer stored in the editor's user data.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.TextControlId

class BackendEditorHost {
  class EditorSynchronizer(val textControlId: TextControlId)

  companion object {
    /**
     * The key is private, so only this class can attach or read the synchronizer; an editor
     * without one yields null for both lookups.
     */
    private val SYNCHRONIZER = Key.create<EditorSynchronizer>("BackendEditorHost.synchronizer")

    fun getSynchronizer(editor: Editor): EditorSynchronizer? = editor.getUserData(SYNCHRONIZER)

    fun getTextControlId(editor: Editor): TextControlId? = getSynchronizer(editor)?.textControlId
  }
}

fun Editor.getTextControlId(): TextControlId? = BackendEditorHost.getTextControlId(this)
