// Plain stand-in of the IDE host platform: com.intellij.openapi.extensions.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.project.Project

/** Names an extension point; its extensions are those that the loaded plug-ins declare under that name. */
class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = PluginManagerCore.loadedPlugins.filterIsInstance<IdeaPluginDescriptorImpl>().flatMap { it.extensions[name].orEmpty() } as List<T>

  /** The extensions of a project-level point; the stand-in's plug-ins declare them for every project alike. */
  fun getExtensions(project: Project): List<T> = extensionList
}

data class PluginId(val idString: String) {
  companion object {
    @JvmStatic fun getId(idString: String): PluginId = PluginId(idString)
  }
}
