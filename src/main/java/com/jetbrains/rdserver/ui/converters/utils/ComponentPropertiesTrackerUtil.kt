/*
 * Mirrors a Swing component's visibility, enabled state and tooltip, or one named client property,
 * onto the remote control model. Each function pushes the current value once, then subscribes to
 * later changes only when componentChangeTrack is set, and ties the listeners to the lifetime so
 * they are removed when it ends.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import javax.swing.JComponent

object ComponentPropertiesTrackerUtil {
  fun trackComponentDefaultProperties(component: JComponent, trackOptions: TrackOptions, control: BeControl, lifetime: Lifetime) {
    // Reads all three properties every time, so any single event refreshes visibility, enabled
    // state and tooltip together.
    fun update() {
      control.visible.set(if (component.isVisible) ControlVisibility.Visible else ControlVisibility.Hidden)
      control.enabled.set(component.isEnabled)
      control.tooltip.set(component.toolTipText)
    }
    update()
    if (!trackOptions.componentChangeTrack) return
    // One object serves as the component listener for show and hide and as a property listener
    // with no name filter, so any property change also refreshes.
    val listener = object : ComponentAdapter(), PropertyChangeListener {
      override fun componentShown(e: ComponentEvent) = update()
      override fun componentHidden(e: ComponentEvent) = update()
      override fun propertyChange(event: PropertyChangeEvent) = update()
    }
    lifetime.bracketIfAlive({
      component.addComponentListener(listener)
      component.addPropertyChangeListener(listener)
    }, {
      component.removeComponentListener(listener)
      component.removePropertyChangeListener(listener)
    })
  }

  /**
   * The handler first gets the current client property value, null when unset, then only the new
   * value of each later change under that name.
   */
  fun trackComponentNamedProperty(component: JComponent, name: String, trackOptions: TrackOptions, lifetime: Lifetime, handler: (Any?) -> Unit) {
    handler(component.getClientProperty(name))
    if (!trackOptions.componentChangeTrack) return
    val listener = PropertyChangeListener { handler(it.newValue) }
    lifetime.bracketIfAlive({ component.addPropertyChangeListener(name, listener) }, { component.removePropertyChangeListener(name, listener) })
  }
}
