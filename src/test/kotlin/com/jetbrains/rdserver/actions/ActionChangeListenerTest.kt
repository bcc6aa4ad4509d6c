/*
 * Tests that sending the action registry re-sends an action's registration whenever its
 * presentation text changes, and that nothing more is sent after the action is unregistered or the
 * client lifetime ends.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ActionChangeListenerTest {
  @Test
  fun `a sent action's registration is resent on each change while the converter yields one and the client lasts`() {
    val greet = AnAction().apply { templatePresentation.text = "Greet" }
    ActionManager.getInstance().registerAction("Greet", greet)
    val model = AsyncActionsModel()
    val received = ArrayList<List<ActionRegistrationModel>>()
    // The eternal lifetime keeps collecting after the client lifetime ends, so any late batch
    // would show up in received.
    model.registerActions.advise(Lifetime.Eternal) { received += it }
    val client = LifetimeDefinition()

    // The first batch carries the text "Greet", and the change to "Hello" sends a second batch.
    BackendActionsRegistrationHost(BackendActionConverter(), BackendActionConverter.Options(), client).sendActionRegistry(model)
    greet.templatePresentation.text = "Hello"
    assertEquals(listOf(listOf(ActionRegistrationModel("Greet", "Greet")), listOf(ActionRegistrationModel("Greet", "Hello"))), received)

    // Neither "Bye" after unregistering nor "Gone" after re-registering and terminating the client
    // adds a batch, and re-registering sends none either, so the count stays at 2.
    ActionManager.getInstance().unregisterAction("Greet")
    greet.templatePresentation.text = "Bye"
    ActionManager.getInstance().registerAction("Greet", greet)
    client.terminate()
    greet.templatePresentation.text = "Gone"
    assertEquals(2, received.size)
  }
}
