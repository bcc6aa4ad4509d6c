// Plain stand-in of the IDE host platform: com.intellij.ui.
package com.intellij.ui

import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Component
import java.awt.Window
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

interface ActiveComponent

/** The title bar of a popup. */
open class CaptionPanel : JPanel()

abstract class ClickListener {
  /** A click made by the program, not by the user. */
  class SyntheticClickEvent(source: Component, time: Long, modifiers: Int, x: Int, y: Int, clickCount: Int, popupTrigger: Boolean, button: Int)
    : MouseEvent(source, MOUSE_CLICKED, time, modifiers, x, y, clickCount, popupTrigger, button)
}

object ComponentUtil {
  @JvmStatic fun getWindow(component: Component?): Window? =
    component as? Window ?: component?.let { SwingUtilities.getWindowAncestor(it) }
}

object ExperimentalUI {
  @JvmStatic fun isNewUI(): Boolean = NewUiValue.isEnabled
  @JvmStatic fun setNewUI(value: Boolean) {}
}

object IconManager {
  @JvmStatic fun activate(loader: Any?) {}
}

/** The account of the user, asked from the sign-in and licence service. */
interface JBAccountInfoService {
  sealed class AgreementAcceptanceResult {
    data class Failure(val errorMessage: String) : AgreementAcceptanceResult()
    data object Success : AgreementAcceptanceResult()
  }

  data class JBAData(val id: String, val loginName: String?, val email: String?)

  data class JbaServiceConfiguration(val accountServerUrl: String?)

  sealed class LicenseListResult {
    data class LicenseList(val licenseIds: List<String>) : LicenseListResult()
    data class RequestFailed(val errorMessage: String) : LicenseListResult()
  }

  enum class LoginMode { AUTH, REGISTER }

  sealed class LoginResult {
    data class LoginFailed(val errorMessage: String) : LoginResult()
    data class LoginSuccessful(val jbaUser: JBAData) : LoginResult()
  }
}

open class JBSplitter : JPanel()

/** Whether the new UI is on; a remote-development session may override it for itself. */
object NewUiValue {
  @Volatile var isEnabled: Boolean = true
    private set

  @JvmStatic fun overrideNewUiForOneRemDevSession(value: Boolean) {
    isEnabled = value
  }
}

/**
 * How components of a window shown on a client are sent: a component with the client property
 * "BeControlizationForbiddenInLux" set to true is not made a client control, one with "WellBeControlizable" set to true is.
 */
object RemoteTransferUIManager {
  @JvmStatic fun isBeControlizationForbiddenInLux(component: JComponent): Boolean = component.getClientProperty("BeControlizationForbiddenInLux") == true
  @JvmStatic fun isBeControlizationForbiddenInLux(editor: EditorImpl): Boolean = isBeControlizationForbiddenInLux(editor.contentComponent)
  @JvmStatic fun isWellBeControlizable(component: JComponent): Boolean = component.getClientProperty("WellBeControlizable") == true
}

/** A popup title with its icons for the active and the inactive state. */
class TitlePanel(regularIcon: Icon?, inactiveIcon: Icon?) : CaptionPanel() {
  private val label = JLabel(regularIcon).also { add(it) }

  fun setText(text: String) {
    label.text = text
  }
}
