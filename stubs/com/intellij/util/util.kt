// Plain stand-in of the IDE host platform: com.intellij.util.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import java.awt.Component
import javax.swing.SwingUtilities
import kotlinx.coroutines.Job

fun interface Consumer<T> {
  fun consume(t: T)
}

fun interface Function<Param, Result> {
  fun `fun`(param: Param): Result
}

object IJSwingUtilities {
  @JvmStatic fun updateComponentTreeUI(component: Component?) = SwingUtilities.updateComponentTreeUI(component)
}

fun interface Processor<T> {
  fun process(t: T): Boolean
}

/** Keeps the arguments that a restart of the application starts it with. */
object Restarter {
  @Volatile var mainAppArgs: List<String> = emptyList()
    private set

  @JvmStatic fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args
  }
}

val application: Application get() = ApplicationManager.getApplication()

inline fun <reified T> Any?.asSafely(): T? = this as? T

/** Cancels the job when the disposable is disposed. */
fun Job.cancelOnDispose(disposable: Disposable) = Disposer.register(disposable) { cancel() }
