/*
 * Holds one navigation request and, when invoked, hands it to the binding's suspending navigate
 * call, returning nothing.
 */
package com.jetbrains.rdserver.projectView

import com.jetbrains.codeWithMe.model.RdProjectViewNavigation

internal class BackendProjectViewPaneBindingNavigate(private val binding: BackendProjectViewPaneBinding, private val navigationRequest: RdProjectViewNavigation) {

  suspend fun invokeSuspend() {
    binding.navigateSuspending(navigationRequest)
  }

}
