/*
 * Wraps one expand-by-file-id request and returns the binding's Int result from a suspending call.
 */
package com.jetbrains.rdserver.projectView

import com.jetbrains.rd.ide.model.RdFileId

internal class BackendProjectViewPaneBindingExpandByFileId(private val binding: BackendProjectViewPaneBinding, private val fileId: RdFileId) {

  suspend fun invokeSuspend(): Int {
    return binding.expandByIdSuspending(fileId)
  }

}
