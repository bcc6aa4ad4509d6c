/*
 * Runs a console filter through a client's filter model from end to end. A plugin descriptor added
 * to loadedPlugins supplies the filter through a ConsoleFilterProvider. The model's applyFilter
 * call runs the filter over a three-line text and returns hyperlink and highlighter models whose
 * offsets count from the start of the whole text. A highlight is returned only when its attributes
 * match a text attributes key in the global scheme. The navigate signal then makes the stored
 * HyperlinkInfo navigate in the session's project.
 */
package com.jetbrains.rdserver.filters

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.jetbrains.rd.ide.model.FilterApplyContext
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.FilterNavigationContext
import com.jetbrains.rd.ide.model.HighlighterPropertiesModel
import com.jetbrains.rd.ide.model.TextAttributesKeyModel
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rdserver.core.protocolModel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.EventQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class BackendConsoleFilterHostTest {
  @Test
  fun `the client's filter call gets the highlights and hyperlinks of the console filters`() {
    // Gives TEST_WARNING orange attributes in the global scheme, so the orange "warn" highlight
    // can be reported under that key.
    val warning = TextAttributesKey("TEST_WARNING")
    EditorColorsManager.getInstance().globalScheme.setAttributes(warning, TextAttributes(Color.ORANGE))
    // Completed by the hyperlink's navigate call, so the test can wait for the project it ran in.
    val navigatedIn = CompletableFuture<Project>()
    val link = object : HyperlinkInfo {
      override fun navigate(project: Project) {
        navigatedIn.complete(project)
      }
    }
    // marks "link" as a hyperlink, "warn" in warning colours and "odd" in colours of no key
    val filter = object : Filter {
      override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
        // entireLength is the length of the text up to the end of this line, so subtracting the
        // line's length gives the line's start. For "warn odd", which ends at 21, the start is 21
        // - 8 = 13.
        val lineStart = entireLength - line.length
        // indexOf marks only the first occurrence of each word in the line.
        val items = listOf("link", "warn", "odd").filter { it in line }.map {
          val start = lineStart + line.indexOf(it)
          when (it) {
            "link" -> Filter.ResultItem(start, start + it.length, link)
            "warn" -> Filter.ResultItem(start, start + it.length, null, TextAttributes(Color.ORANGE))
            else -> Filter.ResultItem(start, start + it.length, null, TextAttributes(Color.PINK))
          }
        }
        // Returns null for a line with no matches, such as "plain".
        return if (items.isEmpty()) null else Filter.Result(items)
      }
    }
    val provider = object : ConsoleFilterProvider {
      override fun getDefaultFilters(project: Project) = arrayOf<Filter>(filter)
    }
    // Registers the provider under the filter providers extension point through a plugin
    // descriptor, which is removed again at the end of the test.
    val plugin = IdeaPluginDescriptorImpl(PluginId("test"), extensions = mapOf(ConsoleFilterProvider.FILTER_PROVIDERS.name to listOf(provider)))
    PluginManagerCore.loadedPlugins.add(plugin)
    val project = ProjectImpl("project")
    // opening the client's project session creates its filter host, which binds to the protocol on the UI thread
    val session = ClientProjectSessionImpl(project, ClientAppSessionImpl(ClientId("client"), ClientKind.CONTROLLER))
    // Queues an empty task and waits for it, so the binding the session queued earlier on the UI
    // thread has run before the model is used.
    EventQueue.invokeAndWait {}
    val model = session.protocolModel.filterProviderModel
    val text = "a link\nplain\nwarn odd"

    val found = runBlocking { model.applyFilter.startSuspending(FilterApplyContext(text, FilterKind.Console)) }
    val hyperlinkKey = TextAttributesKeyModel(CodeInsightColors.HYPERLINK_ATTRIBUTES.externalName)
    // The hyperlink key comes from the platform's HYPERLINK_ATTRIBUTES, and the range 2..6 is
    // "link" in the first line, which starts at 0.
    val hyperlink = FilterHyperlinkModel(true, hyperlinkKey, 0, HighlighterPropertiesModel(hyperlinkKey), 2, 6)
    val warningKey = TextAttributesKeyModel("TEST_WARNING")
    // "warn" maps to 13..17 under TEST_WARNING. The pink "odd" at 18..21 matches no key and is
    // left out.
    assertEquals(listOf(hyperlink, FilterHighlighterModel(warningKey, 1, HighlighterPropertiesModel(warningKey), 13, 17)), found)
    // Filters are chosen by kind: a StackTrace request over the same text gives an empty list, and
    // so does a Console request over empty text.
    assertEquals(emptyList<Any>(), runBlocking { model.applyFilter.startSuspending(FilterApplyContext(text, FilterKind.StackTrace)) })
    assertEquals(emptyList<Any>(), runBlocking { model.applyFilter.startSuspending(FilterApplyContext("", FilterKind.Console)) })

    // Sends the hyperlink back to the host, which calls its HyperlinkInfo with the session's
    // project. The timed get waits for that call, which may complete on another thread.
    model.navigate.fire(FilterNavigationContext(text, FilterKind.Console, hyperlink))
    assertSame(project, navigatedIn.get(5, TimeUnit.SECONDS))
    PluginManagerCore.loadedPlugins.remove(plugin)
  }
}
