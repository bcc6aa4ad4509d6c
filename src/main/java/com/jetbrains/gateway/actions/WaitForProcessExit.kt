/*
 * Suspends until the process exits, checking every 100 milliseconds without blocking the thread.
 */
package com.jetbrains.gateway.actions

import kotlinx.coroutines.delay

private suspend fun waitForProcessExit(handle: ProcessHandle) {
  while (handle.isAlive) {
    delay(100)
  }
}
