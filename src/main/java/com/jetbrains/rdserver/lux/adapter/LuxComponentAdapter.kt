package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window

/**
 * A host window shown on a client. The host window that makes it registers it with [LuxHostService] for its [luxId]
 * while [lifetime] lasts, and it is bound to the connection of the client that shows it.
 */
abstract class LuxComponentAdapter(val lifetime: Lifetime, val window: Window) {
  var luxId: Int = -1
    private set

  fun register() {
    luxId = LuxHostService.instance.register(lifetime, this)
  }

  @Volatile var connection: LuxHostConnection? = null
    private set

  fun bindTo(connection: LuxHostConnection) {
    this.connection = connection
  }

  /** The session of the client that shows the window, once bound. */
  val session: ClientAppSession? get() = connection?.session
}

class LuxDialogAdapter(lifetime: Lifetime, private val dialog: Dialog) : LuxComponentAdapter(lifetime, dialog) {
  val isModal: Boolean get() = dialog.isModal
}

class LuxFrameAdapter(lifetime: Lifetime, frame: Frame) : LuxComponentAdapter(lifetime, frame)

/** A host window made for one component; [layoutSource] tells which side lays the component out. */
class LuxPanelAdapter(lifetime: Lifetime, window: Window, val layoutSource: LuxLayoutSource) : LuxComponentAdapter(lifetime, window)
