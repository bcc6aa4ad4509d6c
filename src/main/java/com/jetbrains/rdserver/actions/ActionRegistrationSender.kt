/*
 * When invoked, fires an already-built list of registration models on the register signal without
 * changing the list.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionsModel

private class ActionRegistrationSender(private val actionsModel: AsyncActionsModel, private val models: List<ActionRegistrationModel>) {
  operator fun invoke() {
    actionsModel.registerActions.fire(models)
  }
}
