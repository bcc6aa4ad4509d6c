// Plain stand-in of the IDE host platform: com.jetbrains.rd.protocol.
package com.jetbrains.rd.protocol

import com.intellij.openapi.application.ModalityState
import com.jetbrains.rd.util.lifetime.Lifetime

/** Which protocol entities the host lets through while a modal dialog runs; the stand-in runs no modal dialogs. */
class PermittedModalityProtocolEntities private constructor() {
  fun setModalityForPumping(lifetime: Lifetime, entity: Any, modality: ModalityState) {}

  companion object {
    private val instance = PermittedModalityProtocolEntities()

    @JvmStatic fun getInstance(): PermittedModalityProtocolEntities = instance
  }
}
