package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.rd.ide.model.ActionRegistrationModel

/** Turns an action into the registration that a client's action model receives. */
class BackendActionConverter {
  /** How the client asked for its actions; passed along with each action, the plain conversion reads nothing from it. */
  class Options

  /** The registration of [action] under its registered id with its current text, or null for an action that has no id to send. */
  fun createModel(action: AnAction, options: Options): ActionRegistrationModel? {
    val id = ActionManager.getInstance().getId(action) ?: return null
    return ActionRegistrationModel(id, action.templatePresentation.text)
  }
}
