// Plain stand-in of the IDE host platform: com.intellij.openapi.editor.
package com.intellij.openapi.editor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.UserDataHolder
import javax.swing.JComponent

/** Tells which client an editor belongs to; the stand-in's editors belong to the local client. */
object ClientEditorManager {
  @JvmStatic fun getClientId(editor: Editor): ClientId? = null
}

/** A text split into lines at '\n'. */
interface Document {
  val lineCount: Int
  val text: String
  fun getLineEndOffset(line: Int): Int
  fun getLineStartOffset(line: Int): Int
}

interface Editor : UserDataHolder {
  val contentComponent: JComponent

  fun visualToLogicalPosition(visiblePosition: VisualPosition): LogicalPosition
}

@Service
open class EditorFactory {
  open fun refreshAllEditors() {}

  companion object {
    @JvmStatic fun getInstance(): EditorFactory = service()
  }
}

enum class EditorKind { DIFF, MAIN_EDITOR }

data class LogicalPosition(val line: Int, val column: Int, val leansForward: Boolean = false)

data class VisualPosition(val line: Int, val column: Int)
