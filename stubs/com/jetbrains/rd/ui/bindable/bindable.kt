// Plain stand-in of the IDE host platform: com.jetbrains.rd.ui.bindable.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The backend components that a client's controls stand for, by the data id given to each control. */
@Service
class ConverterStorage {
  private val components = ConcurrentHashMap<Int, Component>()
  private val lastDataId = AtomicInteger()

  /** Keeps [component] for [control] while [lifetime] lasts, under a data id that [control] gets. */
  fun storeComponent(component: Component, control: BeControl, lifetime: Lifetime) {
    val dataId = lastDataId.incrementAndGet()
    lifetime.bracketIfAlive({
      components[dataId] = component
      control.dataId.set(dataId)
    }, { components.remove(dataId) })
  }

  fun tryGetComponentByDataId(dataId: Int): Any? = components[dataId]

  companion object {
    @JvmStatic fun getInstance(session: ClientAppSession): ConverterStorage = session.service()

    /** The data id under which [component] is kept for [session]'s client, or null. */
    @JvmStatic fun getComponentId(component: Component, session: ClientAppSession): Any? =
      getInstance(session).components.entries.firstOrNull { it.value == component }?.key
  }
}

/** Whether the component is showing, kept up to date as it is shown and hidden. */
fun Component.showingProperty(): IPropertyView<Boolean> = Property(isShowing).also { property ->
  addHierarchyListener { property.value = isShowing }
}
