package com.jetbrains.rdserver.lux.awt

import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import javax.swing.RootPaneContainer

/** A host window that shows one transferred component; its [adapter] binds it to a client. */
interface LuxWindowWithAdapter : RootPaneContainer {
  val adapter: LuxPanelAdapter
}
