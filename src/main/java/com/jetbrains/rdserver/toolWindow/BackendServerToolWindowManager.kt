/*
 * Keeps the tool windows of each client beside the host's own and drives their visibility through
 * each client's model state. Registering stores a window under its session's client ID until its
 * lifetime ends. Lookups, show, hide and activate act only on the windows of the client that is
 * current at the time of the call.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

/**
 * The tool-window manager of a project on the backend: each client has its own [BackendToolWindow]s, found by the current
 * [ClientId]; the host's own tool windows stay with the host's manager.
 */
class BackendServerToolWindowManager : ToolWindowManagerImpl() {
  private class ClientToolWindow(val toolWindow: BackendToolWindow, val model: BeToolWindow)

  /**
   * Maps a client ID to that client's tool window IDs and their registrations; both levels are
   * concurrent maps.
   */
  private val clientToolWindows = ConcurrentHashMap<ClientId, MutableMap<String, ClientToolWindow>>()

  private fun clientToolWindow(id: String): ClientToolWindow? = clientToolWindows[ClientId.current]?.get(id)

  fun registerToolWindow(id: String, session: ClientProjectSession, model: BeToolWindow, factory: ToolWindowFactory?,
                         lifetime: Lifetime): BackendToolWindow {
    val toolWindow = BackendToolWindow(id, session, model, factory, lifetime)
    val registered = ClientToolWindow(toolWindow, model)
    clientToolWindows.getOrPut(session.clientId) { ConcurrentHashMap() }[id] = registered
    lifetime.onTermination {
      // Removes the entry only if it is still this registration, so a newer window registered
      // under the same ID stays when the older lifetime ends.
      clientToolWindows[session.clientId]?.remove(id, registered)
      Disposer.dispose(toolWindow.disposable)
    }
    toolWindow.init()
    /**
     * Content is created once the client shows or activates the window; a null or Hidden state
     * creates nothing.
     */
    model.state.advise(lifetime) { state ->
      if (state != null && state != BeToolWindowState.Hidden) toolWindow.createContentIfNeeded()
    }
    return toolWindow
  }

  /**
   * A null ID, or an ID with no window for the current client, falls back to the host's manager.
   */
  override fun getToolWindow(id: String?): ToolWindow? = id?.let { clientToolWindow(it)?.toolWindow } ?: super.getToolWindow(id)

  fun getHostToolWindow(id: String): ToolWindow? = super.getToolWindow(id)

  fun isActiveToolWindow(id: String): Boolean = clientToolWindow(id)?.model?.state?.value == BeToolWindowState.Active

  fun showToolWindow(id: String) {
    val state = clientToolWindow(id)?.model?.state ?: return
    // Only a null or Hidden state becomes Shown, so a window that is Active stays Active.
    if (state.value == null || state.value == BeToolWindowState.Hidden) state.value = BeToolWindowState.Shown
  }

  fun hideToolWindow(id: String, moveFocus: Boolean) {
    clientToolWindow(id)?.model?.state?.value = BeToolWindowState.Hidden
  }

  override fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {
    val toolWindows = clientToolWindows[ClientId.current] ?: return
    val target = toolWindows[id] ?: return
    // First demotes every Active window of this client to Shown, which leaves the target as the
    // client's only Active window.
    toolWindows.values.filter { it.model.state.value == BeToolWindowState.Active }.forEach { it.model.state.value = BeToolWindowState.Shown }
    target.model.state.value = BeToolWindowState.Active
    // The runnable is queued on the application's event queue rather than run at once, and it is
    // skipped entirely when the client or the ID is unknown.
    runnable?.let { ApplicationManager.getApplication().invokeLater(it) }
  }

  fun unregisterToolWindow(id: String) {
    val removed = clientToolWindows[ClientId.current]?.remove(id) ?: return
    Disposer.dispose(removed.toolWindow.disposable)
  }
}
