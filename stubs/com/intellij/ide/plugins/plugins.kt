// Plain stand-in of the IDE host platform: com.intellij.ide.plugins.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

/** Told when a plug-in is loaded or unloaded while the host runs. */
interface DynamicPluginListener {
  fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {}
  fun pluginUnloaded(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {}

  companion object {
    @JvmField val TOPIC: Topic<DynamicPluginListener> = Topic("dynamic plugins")
  }
}

interface IdeaPluginDescriptor {
  val pluginId: PluginId
}

class PluginDependency(val pluginId: PluginId)

/** A loaded plug-in: its dependencies, the extensions it declares by key, and its content modules. */
class IdeaPluginDescriptorImpl(
  override val pluginId: PluginId,
  val dependencies: List<PluginDependency> = emptyList(),
  val extensions: Map<String, List<Any>> = emptyMap(),
  internal val content: List<IdeaPluginDescriptorImpl> = emptyList(),
) : IdeaPluginDescriptor

val IdeaPluginDescriptorImpl.contentModules: List<IdeaPluginDescriptorImpl> get() = content

/** The plug-ins that the host has loaded. */
object PluginManagerCore {
  val loadedPlugins: MutableList<IdeaPluginDescriptor> = CopyOnWriteArrayList()

  @JvmStatic fun getPlugin(id: PluginId?): IdeaPluginDescriptor? = loadedPlugins.firstOrNull { it.pluginId == id }
}
