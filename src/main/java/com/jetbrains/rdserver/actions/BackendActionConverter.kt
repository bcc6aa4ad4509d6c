/*
 * Turns an action into a registration model made of its ID and its template text.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.rd.ide.model.ActionRegistrationModel

class BackendActionConverter {
  class Options

  /**
   * Returns null for an action the action manager knows under no ID, so only registered actions
   * are converted.
   */
  fun createModel(action: AnAction, options: Options): ActionRegistrationModel? {
    val id = ActionManager.getInstance().getId(action) ?: return null
    return ActionRegistrationModel(id, action.templatePresentation.text)
  }
}
