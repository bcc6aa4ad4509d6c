package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

fun <TOld, TNew> calculateDiff(
  old: THighlighterIterator<TOld>, new: THighlighterIterator<TNew>): Pair<List<TOld>, List<TNew>> {
    val toUnbind = mutableListOf<TOld>()
    val toBind = mutableListOf<TNew>()

    while (!old.atEnd() || !new.atEnd()) {
      /* Old highlightings that start before the current new one (or with no new ones left) are removed */
      while (!old.atEnd() && (new.atEnd() || old.start < new.start)) {
        toUnbind.add(old.current)
        old.advance()
      }

      /* New highlightings that end before the current old one (or with no old ones left) are added */
      while (!new.atEnd() && (old.atEnd() || old.end > new.end)) {
        toBind.add(new.current)
        new.advance()
      }

      if (old.atEnd() || new.atEnd()) continue

      /* Identical highlightings are kept, otherwise the old one is replaced by the new one */
      if (old.start != new.start || old.end != new.end ||
          !(old.textAttributesKeys contentEquals new.textAttributesKeys)) {
        toUnbind.add(old.current)
        toBind.add(new.current)
      }
      new.advance()
      old.advance()
    }

    assert(old.atEnd() && new.atEnd())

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
