// Plain stand-in of the IDE host platform: com.intellij.openapi.editor.impl.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document

class DocumentImpl(text: CharSequence, acceptSlashR: Boolean) : Document {
  private val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

  override val lineCount: Int get() = lineStarts.size
  override val text: String = text.toString()

  override fun getLineEndOffset(line: Int): Int = if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else text.length

  override fun getLineStartOffset(line: Int): Int = lineStarts[line]

  fun setReadOnly(isReadOnly: Boolean) {}
}
