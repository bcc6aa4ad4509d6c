/*
 * Sends the backend's action registry to a client, then watches the template presentation of each
 * sent action until the lifetime ends.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.util.lifetime.Lifetime

class BackendActionsRegistrationHost(
  val converter: BackendActionConverter,
  private val options: BackendActionConverter.Options,
  private val lifetime: Lifetime,
) {
  fun sendActionRegistry(model: AsyncActionsModel) {
    val actionManager = ActionManager.getInstance()
    // The empty prefix matches every action ID; an ID whose action cannot be resolved is dropped.
    val actions = actionManager.getActionIdList("").mapNotNull { actionManager.getAction(it) }
    // Pairs each action with its model so a listener can be attached to it later; an action the
    // converter rejects is neither sent nor watched.
    val sent = actions.mapNotNull { action -> converter.createModel(action, options)?.let { action to it } }
    model.registerActions.fire(sent.map { it.second })
    for ((action, _) in sent) {
      val listener = ActionChangeListener(this, action, options, model)
      action.templatePresentation.addPropertyChangeListener(listener)
      lifetime.onTermination { action.templatePresentation.removePropertyChangeListener(listener) }
    }
  }
}
