/*
 * Suspending extension that passes an update request straight to the host's expandGroup and
 * returns its group-expand response unchanged.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal suspend fun BackendAsyncActionHost.expandGroupAction(request: AsyncActionUpdateRequest): AsyncActionGroupExpandResponse {
  return expandGroup(request)
}
