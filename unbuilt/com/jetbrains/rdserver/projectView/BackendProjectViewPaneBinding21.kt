package com.jetbrains.rdserver.projectView

internal class BackendProjectViewPaneBinding21(private val binding: BackendProjectViewPaneBinding, private val id: Int) {

  suspend fun invokeSuspend() {
    binding.expandByIdSuspending(id)
  }

}
