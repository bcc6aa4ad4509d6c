// Plain stand-in of the IDE host platform: com.intellij.execution.filters.
package com.intellij.execution.filters

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.util.function.Consumer

/** Runs every filter over a line; runs the heavy part of those that have one. */
open class CompositeFilter(private val project: Project, private val filters: List<Filter>) : Filter, FilterMixin {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? =
    filters.flatMap { it.applyFilter(line, entireLength)?.resultItems.orEmpty() }.takeIf { it.isNotEmpty() }?.let { Filter.Result(it) }

  override fun applyHeavyFilter(copiedFragment: Document, startOffset: Int, startLineNumber: Int, consumer: Consumer<FilterMixin.AdditionalHighlight>) =
    heavyFilters().forEach { it.applyHeavyFilter(copiedFragment, startOffset, startLineNumber, consumer) }

  override fun shouldRunHeavy(): Boolean = heavyFilters().isNotEmpty()

  private fun heavyFilters() = filters.filterIsInstance<FilterMixin>().filter { it.shouldRunHeavy() }
}

interface ConsoleFilterProvider {
  fun getDefaultFilters(project: Project): Array<Filter>

  companion object {
    val FILTER_PROVIDERS = ExtensionPointName<ConsoleFilterProvider>("consoleFilterProvider")
  }
}

/** Finds highlights and hyperlinks in one line of console text; offsets count from the start of the whole text. */
interface Filter {
  fun applyFilter(line: String, entireLength: Int): Result?

  class Result(val resultItems: List<ResultItem>)

  open class ResultItem(
    val highlightStartOffset: Int,
    val highlightEndOffset: Int,
    val hyperlinkInfo: HyperlinkInfo?,
    val highlightAttributes: TextAttributes? = null,
    val followedHyperlinkAttributes: TextAttributes? = null,
  )
}

/** A filter with a heavy part that runs over the whole text. */
interface FilterMixin {
  fun applyHeavyFilter(copiedFragment: Document, startOffset: Int, startLineNumber: Int, consumer: Consumer<AdditionalHighlight>)
  fun shouldRunHeavy(): Boolean

  class AdditionalHighlight(val resultItems: List<Filter.ResultItem>)
}

interface HyperlinkInfo {
  fun includeInOccurenceNavigation(): Boolean = true
  fun navigate(project: Project)
}
