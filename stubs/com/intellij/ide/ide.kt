// Plain stand-in of the IDE host platform: com.intellij.ide.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataProvider
import javax.swing.JComponent

/** Finds the data of a component through the provider registered on it. */
abstract class DataManager {
  companion object {
    private const val DATA_PROVIDER = "DataManager.dataProvider"

    @JvmStatic fun getDataProvider(component: JComponent): DataProvider? = component.getClientProperty(DATA_PROVIDER) as DataProvider?

    @JvmStatic fun registerDataProvider(component: JComponent, provider: DataProvider) = component.putClientProperty(DATA_PROVIDER, provider)

    @JvmStatic fun removeDataProvider(component: JComponent) = component.putClientProperty(DATA_PROVIDER, null)
  }
}
