// Plain stand-in of the IDE host platform: com.jetbrains.rd.ide.model.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Signal

/** An action as a client knows it: its id and its text. */
data class ActionRegistrationModel(val id: String, val text: String?)

/** A client's actions: the backend sends their registrations through it. */
class AsyncActionsModel {
  val registerActions: Signal<List<ActionRegistrationModel>> = Signal()
}

class IconModel
