/*
 * A Swing root pane container that carries its lux panel adapter.
 */
package com.jetbrains.rdserver.lux.awt

import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import javax.swing.RootPaneContainer

interface LuxWindowWithAdapter : RootPaneContainer {
  val adapter: LuxPanelAdapter
}
