/*
 * Gives popup code a session's UI protocol model and a helper that queues an action when a given
 * key is removed from a viewable map.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.BeUiModel
import com.jetbrains.rd.ide.model.beUiModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdserver.core.protocol

@Service
class BackendPopupModelHost(private val session: ClientAppSession) : Disposable {
  /**
   * A getter, so each read goes through the session's protocol instead of keeping a copy of the
   * model.
   */
  val uiModel: BeUiModel get() = session.protocol.beUiModel

  override fun dispose() {}

  companion object {
    fun getInstance(session: ClientAppSession): BackendPopupModelHost = session.service()
  }
}

/**
 * Each removal of key while lifetime lives queues action through invokeLater with the given
 * modality; additions and other keys are ignored, and a key added again and removed again fires
 * again.
 */
internal fun <K : Any, V : Any> ViewableMap<K, V>.adviseRemoveItem(lifetime: Lifetime, key: K, modality: ModalityState, action: () -> Unit) {
  adviseAddRemove(lifetime) { kind, removedKey, _ ->
    if (kind == AddRemove.Remove && removedKey == key) ApplicationManager.getApplication().invokeLater(action, modality)
  }
}
