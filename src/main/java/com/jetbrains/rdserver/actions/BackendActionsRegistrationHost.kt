package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.util.lifetime.Lifetime

/** Sends action registrations to a client and keeps them current while the client's [Lifetime] lasts. */
class BackendActionsRegistrationHost(val converter: BackendActionConverter) {
  /**
   * Sends the registrations of [actions] to [actionsModel]; each action sent gets an [ActionChangeListener] on its presentation,
   * which resends its registration on every change until [lifetime] ends.
   */
  fun sendActions(actions: List<AnAction>, options: BackendActionConverter.Options, actionsModel: AsyncActionsModel, lifetime: Lifetime) {
    val sent = actions.mapNotNull { action -> converter.createModel(action, options)?.let { action to it } }
    if (sent.isEmpty()) return
    actionsModel.registerActions.fire(sent.map { it.second })
    for ((action, _) in sent) {
      val listener = ActionChangeListener(this, action, options, actionsModel)
      action.templatePresentation.addPropertyChangeListener(listener)
      lifetime.onTermination { action.templatePresentation.removePropertyChangeListener(listener) }
    }
  }
}
