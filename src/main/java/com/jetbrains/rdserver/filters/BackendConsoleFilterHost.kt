/*
 * Runs the IDE's console and stack-trace filters on the backend over text sent by a client, and
 * returns the matches as highlighter or hyperlink models over the protocol. When constructed, the
 * service binds two handlers on the UI thread. The first, applyFilter, filters the text and gives
 * each result a fresh id. The second, navigate, filters the same text again, finds the item whose
 * rebuilt model equals the clicked hyperlink, and runs that item's navigation. Both run as
 * non-blocking read actions with documents committed, and both expire once the service lifetime
 * ends.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.CompositeFilter
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.FilterMixin
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.FilterNavigationContext
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.toModel

import java.util.concurrent.Callable

internal class BackendConsoleFilterHost(private val session: ClientProjectSession) : LifetimedService() {
  /**
   * Incremented once for every result item handed to createModel, including items that yield no
   * model, so the ids sent out can have gaps.
   */
  private var idCounter: Long = 0

  init {
    serviceLifetime.launchOnUi {
      this.bindWithModel()
    }
  }

  private fun bindWithModel() {
    val model = session.protocolModel.filterProviderModel
    model.navigate.advise(serviceLifetime) {filterContext: FilterNavigationContext ->
      ReadAction.nonBlocking(Callable {
        // The rebuilt model takes the clicked hyperlink's own id, so the equality check compares
        // only the other fields; the match relies on filtering the same text giving the same items
        // again.
        calculateItems(filterContext.text, filterContext.filterKind).firstOrNull {
          createModel(it, filterContext.hyperlink.id) == filterContext.hyperlink
        }
      })
        .expireWhen {
          serviceLifetime.isNotAlive
        }
        .withDocumentsCommitted(session.project)
        .finishOnUiThread(ModalityState.any()) {hyperlink ->
          hyperlink?.hyperlinkInfo?.navigate(session.project)
        }
        .submit(AppExecutorUtil.getAppExecutorService())
    }
    // Returns the RdTask at once; the background read action sets its value later.
    model.applyFilter.set { _, applyFilterContext ->
      RdTask<List<FilterHighlighterModelBase>>().also {result ->
        ReadAction.nonBlocking(Runnable {
          // A throwing filter is logged and produces an empty list, so the client's task still
          // completes.
          val models = runCatching {
            buildList<FilterHighlighterModelBase> {
              calculateItems(applyFilterContext.text, applyFilterContext.filterKind).forEach { resultItem ->
                createModel(resultItem, idCounter++)?.let(this::add)
              }
            }
          }.getOrLogException(LOG) ?: emptyList()
          result.set(models)
        }).expireWhen {
          serviceLifetime.isNotAlive
        }.withDocumentsCommitted(session.project)
          .submit(AppExecutorUtil.getAppExecutorService())
      }
    }
  }

  /**
   * Wraps the text in a read-only document and applies the filter line by line, then runs heavy
   * filters over the whole document if any filter asks for it.
   */
  private fun calculateItems(text: String, filterKind: FilterKind): MutableList<Filter.ResultItem> {
    val document = DocumentImpl(text, true)
    document.setReadOnly(true)

    val filter = createFilter(filterKind)
    val result = mutableListOf<Filter.ResultItem>()

    (0..<document.lineCount).forEach {
      val lineStart = document.getLineStartOffset(it)
      val lineText = EditorHyperlinkSupport.getLineText(document, it, true)
      // Lines with no match are skipped.
      val highlight = filter.applyFilter(lineText, lineStart + lineText.length) ?: return@forEach
      result.addAll(highlight.resultItems)
    }

    if (!filter.shouldRunHeavy()) {
      return result
    }

    // Heavy filters report their highlights through this callback, which adds their items to the
    // same list as the per-line results.
    filter.applyHeavyFilter(document, 0, 0, fun(additionalHighlight: FilterMixin.AdditionalHighlight) {
      result.addAll(additionalHighlight.resultItems)
    })

    return result
  }

  /**
   * FilterKind.All selects both groups, StackTrace selects only the stacktrace analyzer
   * extensions, and Console selects only the default filters of every console filter provider; any
   * other kind gives an empty composite.
   */
  private fun createFilter(filterKind: FilterKind): CompositeFilter {
    val project = session.project
    val withStackTrace = filterKind == FilterKind.StackTrace || filterKind == FilterKind.All
    val withConsole = filterKind == FilterKind.Console || filterKind == FilterKind.All

    val stackTraceFilters = if (withStackTrace) {
      AnalyzeStacktraceUtil.EP_NAME.getExtensions(project)
    }
    else {
      listOf()
    }

    val consoleFilters = if (withConsole) {
      ConsoleFilterProvider.FILTER_PROVIDERS.extensionList
        .flatMap { it.getDefaultFilters(project).toList() }
    }
    else {
      listOf()
    }

    // Stack-trace filters come before console filters in the composite.
    return CompositeFilter(project, stackTraceFilters + consoleFilters)
  }

  companion object {
    private val LOG = Logger.getInstance(BackendConsoleFilterHost::class.java)
  }

  /**
   * A plain highlight needs a text attributes key, and is dropped with a warning when
   * tryRecoverKey yields none. A hyperlink falls back to HYPERLINK_ATTRIBUTES instead.
   */
  private fun createModel(item: Filter.ResultItem, id: Long): FilterHighlighterModelBase? {
    val globalScheme = EditorColorsManager.getInstance().globalScheme

    // Items that carry followed-hyperlink attributes always use FOLLOWED_HYPERLINK_ATTRIBUTES,
    // whatever their own highlight attributes are.
    val textAttributesKey = if (item.followedHyperlinkAttributes != null) {
      CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES
    }
    else {
      tryRecoverKey(globalScheme, item.highlightAttributes)
    }

    val hyperlinkInfo = item.hyperlinkInfo
    return if (hyperlinkInfo == null) {
      if (textAttributesKey == null) {
        LOG.warn("TextAttributeKey is null for result item: ${item.highlightAttributes}")
        return  null
      }

      val properties = BackendHighlighterRegistrationsHost.createDefaultProperties(textAttributesKey)
      FilterHighlighterModel(
        key = textAttributesKey.toModel(),
        id = id,
        properties = properties,
        start = item.highlightStartOffset,
        end = item.highlightEndOffset
      )
    }
    else {
      FilterHyperlinkModel(
        hyperlinkInfo.includeInOccurenceNavigation(),
        key = (textAttributesKey ?: CodeInsightColors.HYPERLINK_ATTRIBUTES).toModel(),
        id = id,
        properties = BackendHighlighterRegistrationsHost.createDefaultProperties(textAttributesKey ?: CodeInsightColors.HYPERLINK_ATTRIBUTES),
        start = item.highlightStartOffset,
        end = item.highlightEndOffset
      )
    }
  }
}
