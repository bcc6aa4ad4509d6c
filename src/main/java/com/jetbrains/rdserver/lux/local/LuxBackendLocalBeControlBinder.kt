/*
 * Picks which Swing components in a Lux-rendered window become backend controls, then binds them.
 * accept accepts well-controlizable components, console views, editors and JCEF browser panels,
 * and the whole subtree of each is skipped. Editors are turned down when controlization is
 * forbidden, when they are diff editors, when they sit in a settings host window, when a modal
 * dialog is among the window's owners, or when a scroll pane is among their parents. bind turns
 * the component into a model tied to the lifetime. It suppresses local editor painting for that
 * lifetime and returns the model with its host component.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import java.awt.Component
import java.awt.Dialog
import java.awt.Window

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {
  private fun shouldAcceptEditor(
    component: EditorComponentImpl,
    adapter: LuxComponentAdapter
  ): Boolean {
    val editor = component.editor

    if (RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor)) {
      return false
    }

    if (editor.editorKind == EditorKind.DIFF) {
      return false
    }

    // Don't accept editors inside settings host windows
    val window = adapter.window as? RootPaneContainer
    // getClientProperty returns Any?, so it is compared with true; a missing window, root pane or
    // property does not reject the editor.
    if(window?.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true) {
      return false
    }

    // Don't build editors inside modal windows.
    if (isWindowOrItsAncestorModal(adapter.window)) {
      return false
    }

    // Walks up from the editor's outer component, so an editor embedded in some scrolling
    // container is left to default handling.
    if(isInsideScrollPane(component.editor.component)) {
      return false
    }

    return true
  }

  private fun shouldAcceptComponent(
    component: JComponent
  ) : Boolean {
    if(RemoteTransferUIManager.isBeControlizationForbiddenInLux(component)) {
      return false
    }

    return true
  }

  private fun isInsideScrollPane(component: Component) : Boolean {
    // True when any component reached through the parent links is a JScrollPane.
    return TreeTraverse.pathToRoot(component) { it.parent }.any { it is JScrollPane }
  }

  override fun accept(component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.AcceptBehavior {
    // Checked first, so a marked component is accepted whatever its type; the type checks below
    // apply only to unmarked ones.
    if (RemoteTransferUIManager.isWellBeControlizable(component)) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }

    if (component is ConsoleViewImpl && shouldAcceptComponent(component)) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    if (component is EditorComponentImpl && shouldAcceptEditor(component, adapter)) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    // Browser panels are accepted with no further conditions, unlike consoles and editors.
    if (component is JBCefBrowser.MyPanel) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    return LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
  }

  override fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.BindingInfo? {

    val session = adapter.session
    // Without a session no model can be tracked, so the error is logged and null is returned,
    // meaning nothing is bound.
    if(session == null) {
      LOGGER.error("Can't find session to get log for component, adapter is $adapter")
      return null
    }
    val model = component.toBeModel(TrackOptions(session, conversionContext = BeConversionContext.LUX), lifetime)

    // Suppression is tied to the same lifetime as the model, so local painting resumes when the
    // binding ends.
    suppressPainting(component, lifetime)
    val hostComponent = getHostComponent(component)
    return LuxBackendLocalBinder.BindingInfo(LxLocalBeControl(model), hostComponent)
  }

  private fun suppressPainting(component: JComponent, lifetime: Lifetime) {
    when(component) {
      is EditorComponentImpl -> { suppressEditorPainting(component.editor, lifetime) }
      is LanguageConsoleImpl -> {
        suppressEditorPainting(component.editor as EditorImpl, lifetime)
        suppressEditorPainting(component.consoleEditor as EditorImpl, lifetime)
      }
      is ConsoleViewImpl -> { suppressEditorPainting(component.editor as EditorImpl, lifetime)}
      is JBCefBrowser.MyPanel -> {} // nothing to suppress
      else -> {
        LOGGER.warn("Component is being suppressed, you should consider distinguishing between editors and console views for proper rendering outcome: $component")
      }
    }
  }

  private fun suppressEditorPainting(editor: EditorImpl, lifetime: Lifetime) {
    // The first lambda runs only if the lifetime is still alive; the second runs on its
    // termination, restoring painting.
    lifetime.bracketIfAlive(
      {
        editor.suppressPainting(true)
      },
      {
        editor.suppressPainting(false)
      })
  }

  private fun getHostComponent(component: JComponent) : JComponent {
    // For an editor the host is its scroll pane, not the inner editor component; other components
    // host themselves.
    return when(component) {
      is EditorComponentImpl -> component.editor.scrollPane
      else -> component
    }
  }

  /**
   * Follows the owner chain until a window has no owner. For example, a non-modal frame owned by a
   * modal dialog yields true.
   */
  private fun isWindowOrItsAncestorModal(window: Window): Boolean {
    if (window is Dialog && window.isModal) {
      return true
    } else {
      return when (val ownerWindow = window.owner) {
        null -> false
        else -> isWindowOrItsAncestorModal(ownerWindow)
      }
    }
  }

  companion object {
    private val LOGGER = Logger.getInstance(LuxBackendLocalBeControlBinder::class.java)
  }
}
