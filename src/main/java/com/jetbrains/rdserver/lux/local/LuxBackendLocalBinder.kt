package com.jetbrains.rdserver.lux.local

import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import javax.swing.JComponent

/**
 * Picks the components of a host window shown on a client that the client draws as its own controls instead of
 * as pixels, and binds each picked component to its client control.
 */
interface LuxBackendLocalBinder {
  fun accept(component: JComponent, adapter: LuxComponentAdapter): AcceptBehavior

  fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): BindingInfo?

  enum class AcceptBehavior { ACCEPT_SKIP_SUBTREE, DO_NOT_ACCEPT }

  class BindingInfo(val control: LxLocalBeControl, val hostComponent: JComponent)

  companion object {
    val binders: List<LuxBackendLocalBinder> = listOf(LuxBackendLocalBeControlBinder())
  }
}
