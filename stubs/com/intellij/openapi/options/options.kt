// Plain stand-in of the IDE host platform: com.intellij.openapi.options.
package com.intellij.openapi.options

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.text.HtmlChunk
import java.awt.Component
import javax.swing.JComponent

/** A settings page. */
interface Configurable : UnnamedConfigurable {
  val displayName: String

  interface TopComponentController {
    fun setLeftComponent(component: Component?)
    fun showProgress(start: Boolean)
  }

  interface TopComponentProvider {
    fun getCenterComponent(controller: TopComponentController): JComponent
  }

  companion object {
    /**
     * These names lack the com.intellij. prefix that the platform's extension points carry.
     */
    val APPLICATION_CONFIGURABLE = ExtensionPointName<Configurable>("applicationConfigurable")
    val PROJECT_CONFIGURABLE = ExtensionPointName<Configurable>("projectConfigurable")
  }
}

interface ConfigurableGroup {
  fun getConfigurables(): Array<Configurable>
  fun getDisplayName(): String
}

open class ConfigurationException(message: String, val title: String) : Exception(message) {
  val messageHtml: HtmlChunk get() = HtmlChunk.text(message.orEmpty())
}

interface UnnamedConfigurable {
  val isModified: Boolean
  fun apply()
  fun createComponent(): JComponent?
  fun disposeUIResources() {}
  fun reset() {}
}
