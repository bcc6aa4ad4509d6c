// Plain stand-in of the IDE host platform: com.intellij.execution.impl.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import java.awt.BorderLayout
import javax.swing.JPanel

/** A console: its editor's outer component inside a panel. */
open class ConsoleViewImpl(open val editor: Editor?) : JPanel(BorderLayout())

object EditorHyperlinkSupport {
  /** The text of line [lineNumber], with its line separator when [includeEol] is set. */
  @JvmStatic fun getLineText(document: Document, lineNumber: Int, includeEol: Boolean): String {
    val end = document.getLineEndOffset(lineNumber)
    val separator = if (includeEol && end < document.text.length) 1 else 0
    return document.text.substring(document.getLineStartOffset(lineNumber), end + separator)
  }
}
