// Plain stand-in of the IDE host platform: com.intellij.util.concurrency.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val appExecutorService: ExecutorService = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

  @JvmStatic fun getAppExecutorService(): ExecutorService = appExecutorService
}
