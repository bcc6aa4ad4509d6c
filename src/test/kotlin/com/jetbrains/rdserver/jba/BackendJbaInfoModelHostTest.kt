/*
 * Checks that BackendJbaInfoModelHost forwards account calls to the client over the session's
 * jbaInfoModel and turns the replies into the platform's result types.
 * ClientAccountServiceStandIn.serve answers on the client side and refuses sign-in, licences and
 * trials with fixed messages. The agreement call is answered by a handler that records its
 * parameters. The auth data property set on the client model shows through as the host's idToken
 * and userData.
 */
package com.jetbrains.rdserver.jba

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.AgreementAcceptanceResultModel
import com.jetbrains.rd.ide.model.JbaAuthDataModel
import com.jetbrains.rd.ide.model.JbaUserModel
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.ClientAccountServiceStandIn
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BackendJbaInfoModelHostTest {
  @Test
  fun `account calls reach the client's sign-in service, which refuses licences and trials`() = runBlocking {
    val session = ClientAppSessionImpl(ClientId("client"), ClientKind.CONTROLLER)
    val clientModel = session.protocol.jbaInfoModel
    // Hooks the client's handlers onto the model before the host is fetched for the session.
    ClientAccountServiceStandIn.serve(clientModel)
    val host = BackendJbaInfoModelHost.getInstance(session)

    assertEquals(LoginResult.LoginFailed("Sign-in is not available"), host.performLogin(LoginMode.AUTH, null))
    assertEquals(LicenseListResult.RequestFailed("No licence of AB is available"), host.getAvailableLicenses("AB"))
    assertEquals(LicenseListResult.RequestFailed("No trial of CD is available"), host.issueTrialLicense("CD", listOf("consent")))
    var sent: RecordAgreementAcceptanceParams? = null
    // Captures what the host sends. A result model holding null maps to Success.
    clientModel.recordAgreementAcceptance.set { _, params ->
      sent = params
      RdTask<AgreementAcceptanceResultModel>().also { it.set(AgreementAcceptanceResultModel(null)) }
    }
    assertEquals(AgreementAcceptanceResult.Success, host.recordAgreementAcceptance("AB", "privacy", Version(1, 2)))
    // The Version(1, 2) is sent as the string "1.2".
    assertEquals(RecordAgreementAcceptanceParams("AB", "privacy", "1.2"), sent)

    // The token is null until auth data is set. Setting the client property then updates both the
    // token and the user data, and the user model's three fields carry over into JBAData.
    assertNull(host.idToken.value)
    clientModel.jbaAuthData.set(JbaAuthDataModel(JbaUserModel("id", "user", null), "token"))
    assertEquals("token", host.idToken.value)
    assertEquals(JBAData("id", "user", null), host.userData.value)
  }
}
