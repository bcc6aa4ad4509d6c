/*
 * Tests calculateDiff over two highlighter iterators and the toList extension. ListIterator walks
 * a fixed list of H records through the THighlighterIterator interface and records whether it was
 * disposed.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Start and end offsets plus one text attributes key name.
 */
private data class H(val start: Int, val end: Int, val key: String)

private class ListIterator(private val items: List<H>) : THighlighterIterator<H> {
  private var index = 0
  var disposed = false
  /**
   * Reading current at the end throws IndexOutOfBoundsException, so callers check atEnd first.
   */
  override val current get() = items[index]
  override val start get() = current.start
  override val end get() = current.end
  /**
   * Each item yields exactly one TextAttributesKey, built from its key name.
   */
  override val textAttributesKeys get() = arrayOf(TextAttributesKey(current.key))
  override fun atEnd() = index >= items.size
  override fun advance() { index++ }
  override fun dispose() { disposed = true }
}

class HighlightersDiffCalculatorTest {
  @Test
  fun `keeps equal highlightings, replaces changed ones and adds new ones`() {
    val old = listOf(H(0, 5, "K1"), H(10, 12, "K2"), H(30, 31, "K1"))
    val new = listOf(H(0, 5, "K1"), H(10, 12, "K3"), H(20, 25, "K1"))
    val (toUnbind, toBind) = calculateDiff(ListIterator(old), ListIterator(new))
    assertEquals(listOf(H(10, 12, "K2"), H(30, 31, "K1")), toUnbind)
    assertEquals(listOf(H(10, 12, "K3"), H(20, 25, "K1")), toBind)
  }

  @Test
  fun `toList drains the iterator and disposes it`() {
    val iterator = ListIterator(listOf(H(0, 1, "K"), H(2, 3, "K")))
    assertEquals(listOf(H(0, 1, "K"), H(2, 3, "K")), iterator.toList())
    assertTrue(iterator.disposed)
  }
}
