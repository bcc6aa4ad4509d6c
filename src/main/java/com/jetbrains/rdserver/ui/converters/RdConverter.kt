/*
 * Converts Swing components into UI-automation controls. A short table maps component classes to
 * converters. A component with no converter gets a plain control, and if it is a JComponent that
 * control tracks its default properties.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import java.awt.Component
import javax.swing.JComboBox
import javax.swing.JComponent

interface RdConverter<T> {
  fun convert(component: T, trackOptions: TrackOptions, lifetime: Lifetime): BeControl
}

/**
 * Order matters: the first class the component is an instance of wins, so subclasses match too.
 * Each converter is built on first use and shared after that.
 */
private val converters: List<Pair<Class<*>, Lazy<RdConverter<*>>>> = listOf(
  JComboBox::class.java to lazy { JComboBoxConverter<Any>() },
  NewItemSimplePopupPanel::class.java to lazy { NewItemSimplePopupPanelConverter() },
)

@Suppress("UNCHECKED_CAST")
fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
  // The unchecked cast holds because each converter is paired with the class it accepts.
  val converter = converters.firstOrNull { (type, _) -> type.isInstance(this) }?.second?.value as RdConverter<Component>?
  return converter?.convert(this, trackOptions, lifetime) ?: BeControl().also { control ->
    (this as? JComponent)?.let { ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(it, trackOptions, control, lifetime) }
  }
}

/**
 * Gives Java callers this conversion as the static function convertToBeModel, which takes the
 * component as a parameter.
 */
@JvmName("convertToBeModel")
fun toBeModel(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = component.toBeModel(trackOptions, lifetime)
