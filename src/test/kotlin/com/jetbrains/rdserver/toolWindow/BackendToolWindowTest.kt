/*
 * Tests BackendServerToolWindowManager with a controller and a guest each registering a tool
 * window under the id "Project". RecordingFactory logs the client each factory call runs for and
 * signals when its manage coroutine starts and ends. Content is created only on the first show,
 * and visibility follows both the window calls and the model's state. getToolWindow answers for
 * the current client. Ending a window's lifetime disposes it and cancels its manage without
 * touching the other client's window, and a second registration for the same client replaces the
 * lookup result.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.components.ComponentManagerBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.BeToolWindowTitle
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JLabel

/**
 * A minimal project with a service container, from which ToolWindowManager.getInstance gives the
 * backend manager.
 */
private class TestProject : ComponentManagerBase(), Project, UserDataHolder by UserDataHolderBase() {
  override val name = "project"
  override val basePath: String? = null
}

/** Records each call with the client it ran for. */
private class RecordingFactory : ToolWindowFactory {
  /**
   * Factory calls in order, each tagged with ClientId.current at the time of the call, for example
   * "init:guest".
   */
  val calls = ArrayList<String>()
  /**
   * Completed with the client that manage runs under.
   */
  val managing = CompletableDeferred<ClientId>()
  val stopped = CompletableDeferred<Unit>()

  /**
   * Always reports the window as available and records the call.
   */
  override fun shouldBeAvailable(project: Project): Boolean = true.also { calls += "available:${ClientId.current.value}" }

  override fun init(toolWindow: ToolWindow) {
    calls += "init:${ClientId.current.value}"
  }

  /**
   * Suspends until cancelled. The finally block completes stopped, so the test can see that the
   * end of the lifetime cancelled manage.
   */
  override suspend fun manage(toolWindow: ToolWindow, toolWindowManager: ToolWindowManager) {
    managing.complete(ClientId.current)
    try {
      awaitCancellation()
    }
    finally {
      stopped.complete(Unit)
    }
  }

  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    calls += "content:${ClientId.current.value}"
    // Adds one content titled "Files", which the window then reports as its title.
    toolWindow.contentManager.addContent(Content(JLabel(), "Files"))
  }
}

class BackendToolWindowTest {
  @Test
  fun `a client's tool window runs its factory once, creates its content when first shown, is driven through the manager and ends with its own lifetime`() = runBlocking {
    val project = TestProject()
    val manager = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager
    val session = ClientProjectSessionImpl(project, ClientAppSessionImpl(ClientId("guest"), ClientKind.GUEST))
    val model = BeToolWindow(BeToolWindowPosition.Left, BeToolWindowTitle("Project"), canCloseContents = false, sideTool = false)
    val factory = RecordingFactory()
    val client = LifetimeDefinition()
    val controller = ClientProjectSessionImpl(project, ClientAppSessionImpl(ClientId("controller"), ClientKind.CONTROLLER))
    val controllerModel = BeToolWindow(BeToolWindowPosition.Left, BeToolWindowTitle("Project"), canCloseContents = false, sideTool = false)
    val controllerFactory = RecordingFactory()
    val controllerLifetime = LifetimeDefinition()
    // Registers the controller's window first and waits for its manage to start, so later checks
    // can show that the guest's lifetime leaves it alone.
    val controllerWindow = manager.registerToolWindow("Project", controller, controllerModel, controllerFactory, controllerLifetime)
    withTimeout(5000) { controllerFactory.managing.await() }

    val toolWindow = manager.registerToolWindow("Project", session, model, factory, client)
    // After init, shouldBeAvailable and init have run for the guest and manage runs under the
    // guest's id. The window is still hidden and has no content manager yet.
    toolWindow.init()
    assertEquals(ClientId("guest"), withTimeout(5000) { factory.managing.await() })
    assertEquals(listOf("available:guest", "init:guest"), factory.calls)
    assertFalse(toolWindow.isVisible)
    assertNull(toolWindow.contentManagerIfCreated)
    // Outside any client, ClientId.current is the local id, so neither client's window is found.
    assertNull(manager.getToolWindow("Project"))

    // The first show creates the content, again under the guest's id.
    toolWindow.show(null)
    assertEquals(listOf("available:guest", "init:guest", "content:guest"), factory.calls)
    toolWindow.activate(null, true, false)
    assertTrue(toolWindow.isActive)
    toolWindow.hide(null)
    assertFalse(toolWindow.isVisible)
    assertFalse(toolWindow.isActive)
    // Setting the model's state to Shown makes the window visible again without creating the
    // content a second time.
    model.state.set(BeToolWindowState.Shown)
    assertTrue(toolWindow.isVisible)
    assertEquals("Files", toolWindow.title)
    assertEquals(listOf("available:guest", "init:guest", "content:guest"), factory.calls)
    ClientId.withClientId(session.clientId) { assertSame(toolWindow, manager.getToolWindow("Project")) }
    // Making the window unavailable also hides it.
    toolWindow.setAvailable(false)
    assertFalse(toolWindow.isVisible)

    // Ending the guest's lifetime cancels manage, disposes the window and removes it from the
    // guest's lookup. The controller's window and its manage go on.
    client.terminate()
    withTimeout(5000) { factory.stopped.await() }
    assertTrue(toolWindow.isDisposed)
    ClientId.withClientId(session.clientId) { assertNull(manager.getToolWindow("Project")) }
    assertFalse(controllerWindow.isDisposed)
    assertFalse(controllerFactory.stopped.isCompleted)
    ClientId.withClientId(controller.clientId) { assertSame(controllerWindow, manager.getToolWindow("Project")) }

    // Registers again for the controller, this time with no factory. Terminating the first
    // controller lifetime then disposes only the old window, and the lookup gives the replacement.
    val replacement = manager.registerToolWindow("Project", controller, controllerModel, null, LifetimeDefinition())
    controllerLifetime.terminate()
    assertTrue(controllerWindow.isDisposed)
    assertFalse(replacement.isDisposed)
    ClientId.withClientId(controller.clientId) { assertSame(replacement, manager.getToolWindow("Project")) }
  }
}
