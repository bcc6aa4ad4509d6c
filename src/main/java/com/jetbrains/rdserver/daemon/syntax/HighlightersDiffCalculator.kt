package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

fun <TOld, TNew> calculateDiff(
  old: THighlighterIterator<TOld>, iterator: THighlighterIterator<TNew>): Pair<List<TOld>, List<TNew>> {
    val toUnbind = mutableListOf<TOld>()
    val toBind = mutableListOf<TNew>()

    while (!old.atEnd() || !iterator.atEnd()) {
      /* Old highlightings that start before the current new one (or with no new ones left) are removed */
      while (!old.atEnd() && (iterator.atEnd() || old.start < iterator.start)) {
        toUnbind.add(old.current)
        old.advance()
      }

      /* New highlightings that end before the current old one (or with no old ones left) are added */
      while (!iterator.atEnd() && (old.atEnd() || old.end > iterator.end)) {
        toBind.add(iterator.current)
        iterator.advance()
      }

      if (old.atEnd() || iterator.atEnd()) continue

      /* Identical highlightings are kept, otherwise the old one is replaced by the new one */
      if (old.start != iterator.start || old.end != iterator.end ||
          !(old.textAttributesKeys contentEquals iterator.textAttributesKeys)) {
        toUnbind.add(old.current)
        toBind.add(iterator.current)
      }
      iterator.advance()
      old.advance()
    }

    assert(old.atEnd() && iterator.atEnd())

    return Pair(toUnbind, toBind)
  }

fun <T> THighlighterIterator<T>.toList(): List<T> = mutableListOf<T>().also {
  try {
    while (!atEnd()) {
      it.add(this.current)
      advance()
    }
  } finally {
    this.dispose()
  }
}
