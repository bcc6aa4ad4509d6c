// Plain stand-in of the IDE host platform: com.intellij.ide.
package com.intellij.ide

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import java.awt.AWTEvent
import java.awt.Component
import java.util.concurrent.CompletableFuture
import javax.swing.JComponent

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}
}

/** The outcome of a command: exit code 0 is success; the message is shown to whoever gave the command. */
class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    @JvmField val OK: CliResult = CliResult(0, null)
  }
}

/** Handles a command line given to the running host; the stand-in has no handler for one. */
object CommandLineProcessor {
  @JvmStatic fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult =
    CommandLineProcessorResult(CompletableFuture.failedFuture(UnsupportedOperationException("No handler for the command line $args")))
}

class CommandLineProcessorResult(val future: CompletableFuture<CliResult>)

/** A new starter for the command [key], if a loaded plug-in declares one. */
fun findStarter(key: String): ApplicationStarter? =
  PluginManagerCore.appStarters[key]?.let { Class.forName(it).getDeclaredConstructor().newInstance() as ApplicationStarter }

fun getCommandNameFromExtension(starter: ApplicationStarter): String? =
  PluginManagerCore.appStarters.entries.firstOrNull { it.value == starter.javaClass.name }?.key

interface CopyProvider

open class CopyPasteDelegator(project: Project, component: JComponent) {
  val copyProvider: CopyProvider = object : CopyProvider {}
  val cutProvider: CutProvider = object : CutProvider {}
  val pasteProvider: PasteProvider = object : PasteProvider {}

  open fun getSelectedElements(dataContext: DataContext): Array<out PsiElement> = emptyArray()
}

interface CutProvider

interface DeleteProvider

/** The host's event queue: it hands each event to the component that the event comes from. */
class IdeEventQueue private constructor() {
  fun dispatchEvent(event: AWTEvent) {
    (event.source as? Component)?.dispatchEvent(event)
  }

  companion object {
    private val instance = IdeEventQueue()

    @JvmStatic fun getInstance(): IdeEventQueue = instance
  }
}

/** Where a new element goes: the directories of the view that an action was invoked in. */
interface IdeView {
  val directories: Array<PsiDirectory>
}

interface PasteProvider

/** Finds the data of a component through the provider registered on it. */
abstract class DataManager {
  /** The data of [component]: what the providers of it and of its parents give, the nearest first. */
  fun getDataContext(component: Component): DataContext = object : DataContext {
    @Suppress("UNCHECKED_CAST")
    override fun <T> getData(key: DataKey<T>): T? = generateSequence(component) { it.parent }.filterIsInstance<JComponent>()
      .firstNotNullOfOrNull { getDataProvider(it)?.getData(key.name) } as T?
  }

  companion object {
    private const val DATA_PROVIDER = "DataManager.dataProvider"
    private val instance = object : DataManager() {}

    @JvmStatic fun getDataProvider(component: JComponent): DataProvider? = component.getClientProperty(DATA_PROVIDER) as DataProvider?

    @JvmStatic fun getInstance(): DataManager = instance

    @JvmStatic fun registerDataProvider(component: JComponent, provider: DataProvider) = component.putClientProperty(DATA_PROVIDER, provider)

    @JvmStatic fun removeDataProvider(component: JComponent) = component.putClientProperty(DATA_PROVIDER, null)
  }
}
