// Plain stand-in of the IDE host platform: com.intellij.openapi.editor.impl.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.BorderLayout
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

class DocumentImpl(text: CharSequence, acceptSlashR: Boolean) : Document {
  private val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

  override val lineCount: Int get() = lineStarts.size
  override val text: String = text.toString()

  override fun getLineEndOffset(line: Int): Int = if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else text.length

  override fun getLineStartOffset(line: Int): Int = lineStarts[line]

  fun setReadOnly(isReadOnly: Boolean) {}
}

/** The component that an editor paints its text on. */
class EditorComponentImpl(val editor: EditorImpl) : JComponent()

/** An editor of [editorKind]: its content component in a scroll pane in its outer [component]. */
class EditorImpl(val editorKind: EditorKind) : UserDataHolderBase(), Editor {
  override val contentComponent: EditorComponentImpl = EditorComponentImpl(this)
  val scrollPane: JScrollPane = JScrollPane(contentComponent)
  val component: JComponent = JPanel(BorderLayout()).apply { add(scrollPane) }

  /** Whether the editor leaves its painting to someone else for now. */
  var isPaintingSuppressed: Boolean = false
    private set

  fun suppressPainting(suppress: Boolean) {
    isPaintingSuppressed = suppress
  }

  /** The stand-in editor folds nothing: a visual position is the logical one. */
  override fun visualToLogicalPosition(visiblePosition: VisualPosition): LogicalPosition =
    LogicalPosition(visiblePosition.line, visiblePosition.column)

  /** The stand-in editor lays out no text: every point lies at the start of the text. */
  fun xyToLogicalPosition(point: Point): LogicalPosition = LogicalPosition(0, 0)
}
