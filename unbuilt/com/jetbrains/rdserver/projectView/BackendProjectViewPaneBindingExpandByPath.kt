/*
 * Runs a suspending expand by path string on the held binding and returns its Int result.
 */
package com.jetbrains.rdserver.projectView

internal class BackendProjectViewPaneBindingExpandByPath(private val binding: BackendProjectViewPaneBinding, private val path: String) {

  suspend fun invokeSuspend(): Int {
    return binding.expandByPathSuspending(path)
  }

}
