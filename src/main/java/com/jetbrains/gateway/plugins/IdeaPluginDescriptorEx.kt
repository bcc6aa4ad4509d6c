package com.jetbrains.gateway.plugins

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.contentModules

private const val gatewayPluginId = "com.jetbrains.gateway"

/**
 * Matched exactly against extension keys, in the descriptor and in its content modules.
 */
private val gatewayExtensionPoints = hashSetOf(
  "com.jetbrains.gatewayConnector",
  "com.jetbrains.gatewayConnectionProvider",
  "com.jetbrains.gatewayUrlHandler"
)

// Plugins treated as Gateway plugins even though they register no Gateway extension points
private val gatewaySupportedPluginIds = listOf(
  "org.jetbrains.plugins.terminal",
  "com.jetbrains.gateway.terminal",
  "com.jetbrains.performancePlugin",
)

fun IdeaPluginDescriptorImpl.isGatewayPlugin(): Boolean {
  // Breadth-first search over the plugin and its dependencies for a Gateway extension point
  // or a supported plugin id; the Gateway plugin itself is skipped
  val queue = mutableListOf<IdeaPluginDescriptorImpl>()
  // Keeps cyclic or shared dependencies from being queued more than once, so the loop ends.
  val visited = mutableSetOf<IdeaPluginDescriptorImpl>()

  queue.add(this)
  visited.add(this)

  while (queue.isNotEmpty()) {
    val descriptor = queue.removeFirst()
    // Its dependencies are never queued, so depending only on Gateway does not make a plugin
    // match.
    if (descriptor.pluginId.idString == gatewayPluginId) {
      continue
    }

    if (implementsGatewayEP(descriptor) || gatewaySupportedPluginIds.contains(descriptor.pluginId.idString)) {
      return true
    }

    // Dependencies with no loaded IdeaPluginDescriptorImpl are dropped, not searched.
    descriptor.dependencies.mapNotNull { PluginManagerCore.getPlugin(it.pluginId) as? IdeaPluginDescriptorImpl }.forEach {
      if (visited.add(it)) {
        queue.add(it)
      }
    }
  }

  return false
}

private fun implementsGatewayEP(descriptor: IdeaPluginDescriptorImpl): Boolean {
  return descriptor.extensions.any { gatewayExtensionPoints.contains(it.key) } ||
         descriptor.contentModules.any { it.extensions.any { gatewayExtensionPoints.contains(it.key) } }
}
