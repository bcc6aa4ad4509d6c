/*
 * Suspending extension that hands an update request to the host's getChildren and returns the
 * resulting list of action registrations.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal suspend fun BackendAsyncActionHost.getChildrenAction(request: AsyncActionUpdateRequest): List<ActionRegistrationModel> {
  return getChildren(request)
}
