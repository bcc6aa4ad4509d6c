/*
 * Adapters link an AWT window to the lux host service and, once bound, to a client connection and
 * its session. Calling register gives the adapter its ID; bindTo later supplies the connection,
 * and the session is taken from it. Subclasses add data for their kind of window: a dialog's
 * modality or a panel's layout source.
 */
package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window

abstract class LuxComponentAdapter(val lifetime: Lifetime, val window: Window) {
  /**
   * Stays -1 until register runs.
   */
  var luxId: Int = -1
    private set

  fun register() {
    luxId = LuxHostService.instance.register(lifetime, this)
  }

  /**
   * Volatile, so a connection set by bindTo is visible to readers on other threads; until then it
   * is null, and so is session.
   */
  @Volatile var connection: LuxHostConnection? = null
    private set

  fun bindTo(connection: LuxHostConnection) {
    this.connection = connection
  }

  val session: ClientAppSession? get() = connection?.session
}

class LuxDialogAdapter(lifetime: Lifetime, private val dialog: Dialog) : LuxComponentAdapter(lifetime, dialog) {
  val isModal: Boolean get() = dialog.isModal
}

class LuxFrameAdapter(lifetime: Lifetime, frame: Frame) : LuxComponentAdapter(lifetime, frame)

class LuxPanelAdapter(lifetime: Lifetime, window: Window, val layoutSource: LuxLayoutSource) : LuxComponentAdapter(lifetime, window)
