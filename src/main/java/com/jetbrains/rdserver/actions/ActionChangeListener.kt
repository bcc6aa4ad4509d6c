/*
 * Re-sends one action's registration whenever a bean property changes. Each property event
 * rebuilds the model through the host's converter and fires it on the async actions model.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.rd.ide.model.AsyncActionsModel
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

class ActionChangeListener(
  private val host: BackendActionsRegistrationHost,
  private val action: AnAction,
  private val options: BackendActionConverter.Options,
  private val actionsModel: AsyncActionsModel,
) : PropertyChangeListener {

  override fun propertyChange(evt: PropertyChangeEvent) {
    val registrationModel = host.converter.createModel(action, options)
    if (registrationModel != null) {
      // If the converter returns null, nothing is sent. Otherwise a new one-element list is fired.
      actionsModel.registerActions.fire(ArrayList(listOf(registrationModel)))
    }

  }
}
