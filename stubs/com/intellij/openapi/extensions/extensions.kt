// Plain stand-in of the IDE host platform: com.intellij.openapi.extensions.
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

/** The extensions registered for one point; the stand-in keeps one list for the application and all projects. */
class ExtensionPointName<T : Any>(val name: String) {
  private val extensions = CopyOnWriteArrayList<T>()

  val extensionList: List<T> get() = extensions

  fun getExtensions(project: Project): List<T> = extensions

  fun registerExtension(extension: T, lifetime: Lifetime) =
    lifetime.bracketIfAlive({ extensions.add(extension) }, { extensions.remove(extension) })
}

data class PluginId(val idString: String) {
  companion object {
    @JvmStatic fun getId(idString: String): PluginId = PluginId(idString)
  }
}
