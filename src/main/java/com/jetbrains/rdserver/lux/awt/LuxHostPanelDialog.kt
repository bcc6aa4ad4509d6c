/*
 * An owned dialog that shows one host component placed relative to a parent and is registered as a
 * lux panel from construction on.
 */
package com.jetbrains.rdserver.lux.awt

import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.JDialog

class LuxHostPanelDialog(lifetime: Lifetime, owner: Window?, component: Component, parent: Container?, layoutSource: LuxLayoutSource)
  : JDialog(owner), LuxWindowWithAdapter {
  /**
   * Declared before the init block, so the adapter is created and registered before the component
   * is added and the dialog is positioned.
   */
  override val adapter: LuxPanelAdapter = LuxPanelAdapter(lifetime, this, layoutSource).apply { register() }

  init {
    contentPane.add(component)
    // A null parent centres the dialog on the screen.
    setLocationRelativeTo(parent)
  }
}
