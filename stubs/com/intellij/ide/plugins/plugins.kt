// Plain stand-in of the IDE host platform: com.intellij.ide.plugins.
package com.intellij.ide.plugins

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.matches
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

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

/**
 * A service that a plug-in declares: per application or per project, once or for each client session of [client]'s
 * kind; [preload] creates a per-client project service as soon as the client's project session opens.
 */
class ServiceDescriptor(
  val isProjectLevel: Boolean,
  val serviceInterface: String,
  val implementation: String,
  val client: ClientKind?,
  val preload: Boolean,
) {
  fun isFor(container: ComponentManager): Boolean = when (container) {
    is ClientSession -> client != null && container.matches(client) && isProjectLevel == container is ClientProjectSession
    is Project -> client == null && isProjectLevel
    else -> client == null && !isProjectLevel
  }
}

/** A loaded plug-in: its dependencies, the extensions it declares by key, its content modules, services and starters. */
class IdeaPluginDescriptorImpl(
  override val pluginId: PluginId,
  val dependencies: List<PluginDependency> = emptyList(),
  val extensions: Map<String, List<Any>> = emptyMap(),
  internal val content: List<IdeaPluginDescriptorImpl> = emptyList(),
  internal val services: List<ServiceDescriptor> = emptyList(),
  internal val appStarters: Map<String, String> = emptyMap(),
) : IdeaPluginDescriptor

val IdeaPluginDescriptorImpl.contentModules: List<IdeaPluginDescriptorImpl> get() = content

/** The extensions of one point, created from their class names when the point is first read. */
private class CreatedOnRead(private val classNames: List<String>) : AbstractList<Any>() {
  private val instances by lazy { classNames.map { Class.forName(it).getDeclaredConstructor().newInstance() } }

  override val size: Int get() = classNames.size

  override fun get(index: Int): Any = instances[index]
}

/** The plug-ins that the host has loaded: one for each `META-INF/plugin.xml` on the class path. */
object PluginManagerCore {
  val loadedPlugins: MutableList<IdeaPluginDescriptor> =
    CopyOnWriteArrayList(PluginManagerCore::class.java.classLoader.getResources("META-INF/plugin.xml").toList().map(::load))

  @JvmStatic fun getPlugin(id: PluginId?): IdeaPluginDescriptor? = loadedPlugins.firstOrNull { it.pluginId == id }

  private val descriptors get() = loadedPlugins.filterIsInstance<IdeaPluginDescriptorImpl>()

  /** The class names of the application starters, by command id. */
  internal val appStarters: Map<String, String> get() = descriptors.flatMap { it.appStarters.entries }.associate { it.toPair() }

  internal fun services(container: ComponentManager): List<ServiceDescriptor> =
    descriptors.flatMap { it.services }.filter { it.isFor(container) }

  private fun load(url: URL): IdeaPluginDescriptorImpl {
    val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    val extensions = LinkedHashMap<String, MutableList<String>>()
    val services = ArrayList<ServiceDescriptor>()
    val appStarters = LinkedHashMap<String, String>()
    for (group in root.children("extensions")) {
      for (element in group.children()) {
        val implementation = element.getAttribute("implementation")
        when (val point = "${group.getAttribute("defaultExtensionNs")}.${element.tagName}") {
          "com.intellij.appStarter" -> appStarters[element.getAttribute("id")] = implementation
          "com.intellij.applicationService", "com.intellij.projectService" -> services += ServiceDescriptor(
            element.tagName == "projectService",
            element.getAttribute("serviceInterface").ifEmpty { element.getAttribute("serviceImplementation") },
            element.getAttribute("serviceImplementation"),
            element.getAttribute("client").ifEmpty { null }?.let { ClientKind.valueOf(it.uppercase()) },
            element.getAttribute("preload") == "true")
          else -> extensions.getOrPut(point) { ArrayList() } += implementation
        }
      }
    }
    return IdeaPluginDescriptorImpl(PluginId(root.children("id").single().textContent.trim()),
                                    extensions = extensions.mapValues { CreatedOnRead(it.value) }, services = services,
                                    appStarters = appStarters)
  }

  private fun Element.children(tagName: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tagName == null || it.tagName == tagName }
}
