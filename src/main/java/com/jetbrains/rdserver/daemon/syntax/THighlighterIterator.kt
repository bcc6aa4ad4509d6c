package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey

/**
 * Walks highlightings in order of their start offset; [current] and its range are valid until [atEnd].
 */
interface THighlighterIterator<T> {
  val current: T
  val start: Int
  val end: Int
  val textAttributesKeys: Array<TextAttributesKey>?

  fun atEnd(): Boolean
  fun advance()
  fun dispose()
}
