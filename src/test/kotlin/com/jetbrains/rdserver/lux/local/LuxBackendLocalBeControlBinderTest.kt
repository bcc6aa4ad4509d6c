/*
 * Checks the one registered LuxBackendLocalBinder against a window's LuxFrameAdapter. accept takes
 * consoles and browser panels together with their subtree and turns down buttons and diff editors.
 * bind gives null until the adapter is bound to a client connection. After that it returns a
 * control hosting the console and suppresses painting of the console's editor until the lifetime
 * passed to bind ends.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.adapter.LuxFrameAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import javax.swing.JButton
import javax.swing.JFrame

class LuxBackendLocalBeControlBinderTest {
  /**
   * single() throws unless exactly one binder is registered.
   */
  private val binder = LuxBackendLocalBinder.binders.single()

  @Test
  fun `consoles and browser panels become client controls, bound while the client shows the window`() {
    val window = JFrame()
    val lifetime = LifetimeDefinition()
    val adapter = LuxFrameAdapter(lifetime, window)
    val consoleEditor = EditorImpl(EditorKind.MAIN_EDITOR)
    val console = ConsoleViewImpl(consoleEditor)

    assertEquals(ACCEPT_SKIP_SUBTREE, binder.accept(console, adapter))
    assertEquals(ACCEPT_SKIP_SUBTREE, binder.accept(JBCefBrowser.MyPanel(), adapter))
    assertEquals(DO_NOT_ACCEPT, binder.accept(JButton("OK"), adapter))
    assertEquals(DO_NOT_ACCEPT, binder.accept(EditorImpl(EditorKind.DIFF).contentComponent, adapter))
    // A normal editor asks the settings host about the window, which stops at its hidden-string table
    assertThrows<LinkageError> { binder.accept(EditorImpl(EditorKind.MAIN_EDITOR).contentComponent, adapter) }

    // While the adapter has no client connection, binding gives null.
    assertNull(binder.bind(lifetime, console, adapter))
    adapter.bindTo(LuxHostConnection(ClientAppSessionImpl(ClientId("client"), ClientKind.CONTROLLER)))
    val binding = binder.bind(lifetime, console, adapter)
    assertNotNull(binding!!.control)
    assertSame(console, binding.hostComponent)
    // While the binding lives, the console's editor does not paint itself. Terminating the
    // lifetime given to bind turns painting back on.
    assertTrue(consoleEditor.isPaintingSuppressed)
    lifetime.terminate()
    assertFalse(consoleEditor.isPaintingSuppressed)
    window.dispose()
  }
}
