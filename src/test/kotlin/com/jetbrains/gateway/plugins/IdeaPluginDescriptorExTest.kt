/*
 * Tests isGatewayPlugin on descriptors added to PluginManagerCore.loadedPlugins and removed after
 * each test, covering extension point names, content modules, dependencies, one fixed plugin id, a
 * dependency that does not count, and cycles.
 */
package com.jetbrains.gateway.plugins

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.PluginDependency
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IdeaPluginDescriptorExTest {
  private val added = ArrayList<IdeaPluginDescriptorImpl>()

  /**
   * Builds a descriptor from an id, dependency ids, extensions keyed by point name and content
   * modules, then registers it as loaded so dependency lookups can find it and records it for
   * removal; content modules are built with this helper too.
   */
  private fun plugin(id: String, vararg deps: String, extensions: Map<String, List<Any>> = emptyMap(),
                     content: List<IdeaPluginDescriptorImpl> = emptyList()) =
    IdeaPluginDescriptorImpl(PluginId.getId(id), deps.map { PluginDependency(PluginId.getId(it)) }, extensions, content)
      .also { added += it; PluginManagerCore.loadedPlugins.add(it) }

  @AfterEach
  fun unload() {
    // loadedPlugins is shared, so without this removal the descriptors would affect later tests.
    PluginManagerCore.loadedPlugins.removeAll(added)
  }

  @Test
  fun `a plugin extends the remote-connection points through its extensions, its content, its dependencies or its id`() {
    assertTrue(plugin("a", extensions = mapOf("com.jetbrains.gatewayConnector" to listOf(Any()))).isGatewayPlugin())
    // The dependency on "a" is enough; the id that is never registered does not prevent true.
    assertTrue(plugin("b", "a", "missing").isGatewayPlugin())
    assertTrue(plugin("c", content = listOf(plugin("c.m", extensions = mapOf("com.jetbrains.gatewayUrlHandler" to listOf(Any())))))
                 .isGatewayPlugin())
    // This id counts on its own, without extensions or dependencies.
    assertTrue(plugin("org.jetbrains.plugins.terminal").isGatewayPlugin())
    assertFalse(plugin("d", extensions = mapOf("com.jetbrains.other" to listOf(Any()))).isGatewayPlugin())
  }

  @Test
  fun `depending only on the skipped plugin does not count`() {
    // The plugin depended on has a connector extension itself, yet depending only on it still
    // gives false.
    plugin("com.jetbrains.gateway", extensions = mapOf("com.jetbrains.gatewayConnector" to listOf(Any())))
    assertFalse(plugin("e", "com.jetbrains.gateway").isGatewayPlugin())
  }

  @Test
  fun `a dependency cycle without extensions ends with false`() {
    // The two plugins depend on each other and have no extensions, so the check has to stop and
    // return false.
    val x = plugin("x", "y")
    plugin("y", "x")
    assertFalse(x.isGatewayPlugin())
  }
}
