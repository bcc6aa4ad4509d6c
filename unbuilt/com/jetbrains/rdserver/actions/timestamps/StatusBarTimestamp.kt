/*
 * Supplies a status bar as action data on the backend, rebuilt from a model that holds only an
 * optional file editor id.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.wm.StatusBar
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.StatusBarTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost

internal class StatusBarTimestamp(
  private val session: ClientProjectSession,
  fileEditorId: RdFileEditorId?
) : ActionTimestamp<StatusBarTimestampModel>(
  NAME,
  StatusBarTimestampModel(fileEditorId)) {


  override fun getData(): StatusBar? {
    // A null id skips the lookup, so the status bar is built without an editor; the lookup is
    // scoped to this client session.
    val fileEditor: FileEditor? = model.fileEditorId?.let {
      BackendFileEditorHost.getInstance(session).getEditor(it)
    }
    // A new status bar object is built on every call and is never null here.
    return BackendMockStatusBar(session.project, fileEditor)
  }

  companion object {
    /**
     * The key reuses the name of the platform status bar data key.
     */
    val NAME: ActionTimestampKey<StatusBarTimestamp, StatusBarTimestampModel> = ActionTimestampKey(PlatformDataKeys.STATUS_BAR.name)
  }
}
