/*
 * Registers host components whose content goes to a client by direct transfer, gives each one a
 * numbered control, and tells whether a component lies inside any registered one. Registrations
 * are kept in a process-wide identity map and end with their lifetime.
 */
package com.jetbrains.rdserver.lux.util

import com.intellij.ide.DataManager
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeDirectTransferControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent

/**
 * Keyed by identity, so components are matched by reference even if they override equals.
 */
private val directTransferComponents: MutableMap<Component, Int> = Collections.synchronizedMap(IdentityHashMap())
private val lastComponentId = AtomicInteger()

fun createDirectTransferComponent(
  lifetime: Lifetime,
  session: ClientAppSession,
  component: Component,
  dataContextComponent: JComponent? = null,
): BeControl {
  // IDs start at 1 and are never reused; an ID is used up even when the lifetime is already over
  // and nothing gets registered.
  val componentId = lastComponentId.incrementAndGet()
  lifetime.bracketIfAlive({ directTransferComponents[component] = componentId }, { directTransferComponents.remove(component) })
  if (dataContextComponent != null && component is JComponent) {
    // Data lookups on the component are forwarded to the provider of dataContextComponent, and
    // give null when that component has no provider.
    lifetime.bracketIfAlive({ DataManager.registerDataProvider(component) { DataManager.getDataProvider(dataContextComponent)?.getData(it) } },
                            { DataManager.removeDataProvider(component) })
  }
  return BeDirectTransferControl(componentId)
}

/**
 * Walks from the component up through its parents, so a button inside a registered panel counts as
 * under direct transfer.
 */
fun Component.isUnderDirectTransfer(): Boolean = generateSequence(this) { it.parent }.any { it in directTransferComponents }
