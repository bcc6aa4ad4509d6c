package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.popup.JBPopup

/** Marks work that a client's interaction with its own controls started. */
class BeControlsFeelLuckyUiMarker

/**
 * Per client: whether a backend Swing popup may be shown right now, and which client interaction is under way.
 */
@Service
class BackendFeelLuckyUiHelper {
  var isComponentPopupAllowed: Boolean = false
    private set
  var uiInteractionMarker: BeControlsFeelLuckyUiMarker? = null
    private set

  /** Creates a popup while Swing popups of components are allowed. */
  fun allowComponentPopup(create: () -> JBPopup): JBPopup {
    val wasAllowed = isComponentPopupAllowed
    isComponentPopupAllowed = true
    try {
      return create()
    }
    finally {
      isComponentPopupAllowed = wasAllowed
    }
  }

  /** Runs [action] marked with [marker], unless another interaction's marker is already set: then [action] keeps that one. */
  fun tryExecuteWithUiInteractionMarker(marker: BeControlsFeelLuckyUiMarker, action: () -> Unit) {
    if (uiInteractionMarker != null) return action()
    uiInteractionMarker = marker
    try {
      action()
    }
    finally {
      uiInteractionMarker = null
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.service()
  }
}
