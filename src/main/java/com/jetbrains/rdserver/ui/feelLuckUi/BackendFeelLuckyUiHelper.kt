/*
 * Per-session service holding two values that scoped calls set only while their block runs:
 * whether a component popup may be created, and the current UI interaction marker. Both are reset
 * in finally, so an exception in the block does not leave them set.
 */
package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.popup.JBPopup

class BeControlsFeelLuckyUiMarker

@Service
class BackendFeelLuckyUiHelper {
  var isComponentPopupAllowed: Boolean = false
    private set
  var uiInteractionMarker: BeControlsFeelLuckyUiMarker? = null
    private set

  fun allowComponentPopup(create: () -> JBPopup): JBPopup {
    // Restores the earlier value rather than false, so a nested call keeps the outer permission.
    val wasAllowed = isComponentPopupAllowed
    isComponentPopupAllowed = true
    try {
      return create()
    }
    finally {
      isComponentPopupAllowed = wasAllowed
    }
  }

  fun tryExecuteWithUiInteractionMarker(marker: BeControlsFeelLuckyUiMarker, action: () -> Unit) {
    // When a marker is already set, the action runs under that outer marker, the new one is
    // ignored, and only the outermost call clears it.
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
