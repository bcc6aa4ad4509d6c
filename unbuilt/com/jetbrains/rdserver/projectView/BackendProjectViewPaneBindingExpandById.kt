/*
 * Runs a suspending expand by numeric id on the held binding and returns nothing.
 */
package com.jetbrains.rdserver.projectView

internal class BackendProjectViewPaneBindingExpandById(private val binding: BackendProjectViewPaneBinding, private val id: Int) {

  suspend fun invokeSuspend() {
    binding.expandByIdSuspending(id)
  }

}
