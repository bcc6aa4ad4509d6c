/*
 * A suspending callable that asks the host to send its whole action registry through the given
 * model.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionsModel

private class ExtensionCreatedRegistration(private val host: BackendActionsRegistrationHost, private val model: AsyncActionsModel) {
  suspend operator fun invoke() {
    host.sendActionRegistry(model)
  }
}
