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
  /** Whether [component] of [adapter]'s window becomes a client control (and its children with it). */
  fun accept(component: JComponent, adapter: LuxComponentAdapter): AcceptBehavior

  /** The client control for an accepted [component], kept in step while [lifetime] lasts; null if it cannot be made. */
  fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): BindingInfo?

  enum class AcceptBehavior { ACCEPT_SKIP_SUBTREE, DO_NOT_ACCEPT }

  /** [control] takes the place of [hostComponent]'s area on the client. */
  class BindingInfo(val control: LxLocalBeControl, val hostComponent: JComponent)

  companion object {
    /** The binders that are asked, in this order, about each component of a window shown on a client. */
    val binders: List<LuxBackendLocalBinder> = listOf(LuxBackendLocalBeControlBinder())
  }
}
