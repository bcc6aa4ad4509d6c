// Plain stand-in of the IDE host platform: com.intellij.openapi.application.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import com.intellij.openapi.components.ComponentManagerBase
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.intellij.util.messages.MessageBus
import java.awt.EventQueue
import java.nio.file.Path
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

interface Application : ComponentManagerEx {
  val isHeadlessEnvironment: Boolean
  fun invokeLater(runnable: Runnable)
  fun invokeLater(runnable: Runnable, state: ModalityState)
  fun invokeAndWait(runnable: Runnable)
  val messageBus: MessageBus
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean)
}

/** The one application of the stand-in host: its UI thread is the AWT event thread. */
open class ApplicationImpl : ComponentManagerBase(), Application {
  override val isHeadlessEnvironment: Boolean get() = java.awt.GraphicsEnvironment.isHeadless()
  override fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
  /**
   * This stub ignores the modality state and always queues the runnable on the AWT event thread.
   * The platform holds the runnable back until a matching modality is current.
   */
  override fun invokeLater(runnable: Runnable, state: ModalityState) = EventQueue.invokeLater(runnable)
  override fun invokeAndWait(runnable: Runnable) {
    if (EventQueue.isDispatchThread()) runnable.run() else EventQueue.invokeAndWait(runnable)
  }
  override val messageBus: MessageBus = MessageBus()
  /**
   * In this stub, the body is empty, so no call ends or restarts anything. In the platform, this
   * call shuts down or restarts the application.
   */
  override fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {}
}

object ApplicationManager {
  private val application: Application = ApplicationImpl()

  @JvmStatic fun getApplication(): Application = application
}

/** A command of the host: the first argument of the command line names it. */
interface ApplicationStarter {
  val isHeadless: Boolean get() = true
  val requiredModality: Int get() = NOT_IN_EDT

  fun canProcessExternalCommandLine(): Boolean = false
  fun main(args: List<String>) {}
  fun premain(args: List<String>) {}
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult = throw UnsupportedOperationException()

  companion object {
    const val NOT_IN_EDT: Int = 0
    const val ANY_MODALITY: Int = 1
  }
}

class ModalityState private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    private val ANY = ModalityState("ANY")
    private val NON_MODAL = ModalityState("NON_MODAL")

    @JvmStatic fun any(): ModalityState = ANY
    /**
     * In this stub, current() is always NON_MODAL, even while a dialog is open. The platform
     * reports the modality that is actually current.
     */
    @JvmStatic fun current(): ModalityState = NON_MODAL
  }
}

private class ModalityStateElement(val state: ModalityState) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ModalityStateElement>
}

/** A command that the host starts in a coroutine. */
abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}

object PathManager {
  /**
   * In this stub, the home path is the process's working directory, and the config directory lies
   * under it. The platform locates its installation directory instead.
   */
  @JvmStatic fun getHomePath(): String = System.getProperty("user.dir")
  @JvmStatic fun getConfigDir(): Path = Path.of(getHomePath(), "config")
}

fun ModalityState.asContextElement(): CoroutineContext.Element = ModalityStateElement(this)

/** A computation that [submit] runs on an executor, unless expired; its result goes to the UI-thread action, if one is given. */
class NonBlockingReadAction<T> internal constructor(
  private val computation: Callable<T>,
  private val expired: () -> Boolean = { false },
  private val uiThreadAction: ((T) -> Unit)? = null,
) {
  fun expireWhen(condition: () -> Boolean) = NonBlockingReadAction(computation, { expired() || condition() }, uiThreadAction)

  fun finishOnUiThread(state: ModalityState, action: (T) -> Unit) = NonBlockingReadAction(computation, expired, action)

  fun submit(executor: Executor): CompletableFuture<T> = CompletableFuture.supplyAsync({
    if (expired()) throw CancellationException()
    computation.call().also { result -> uiThreadAction?.let { EventQueue.invokeLater { if (!expired()) it(result) } } }
  }, executor)

  // This stub ignores the project and returns the action unchanged. In the platform, the
  // computation waits until the documents are committed.
  fun withDocumentsCommitted(project: Project) = this
}

object ReadAction {
  @JvmStatic fun <T> nonBlocking(task: Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(task)

  @JvmStatic fun nonBlocking(task: Runnable): NonBlockingReadAction<Unit> = NonBlockingReadAction({ task.run() })
}

private val edtDispatcher: CoroutineDispatcher = Executor { EventQueue.invokeLater(it) }.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = edtDispatcher
