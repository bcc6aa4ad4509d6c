// Plain stand-in of the IDE host platform: com.intellij.openapi.options.ex.
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import javax.swing.JComponent

object ConfigurableCardPanel {
  @JvmStatic fun createConfigurableComponent(configurable: Configurable): JComponent? = configurable.createComponent()
}

/** The settings dialog, as the pages it shows see it. */
abstract class Settings(val groups: List<ConfigurableGroup>) {
  companion object {
    @JvmField val KEY: DataKey<Settings> = DataKey.create("SettingsEditor")
  }
}
