// Plain stand-in of the IDE host platform: com.intellij.ui.
package com.intellij.ui

interface ActiveComponent

object ExperimentalUI {
  @JvmStatic fun isNewUI(): Boolean = NewUiValue.isEnabled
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

/** Whether the new UI is on; a remote-development session may override it for itself. */
object NewUiValue {
  @Volatile var isEnabled: Boolean = true
    private set

  @JvmStatic fun overrideNewUiForOneRemDevSession(value: Boolean) {
    isEnabled = value
  }
}
