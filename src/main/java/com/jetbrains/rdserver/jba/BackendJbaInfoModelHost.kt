/*
 * Exposes JetBrains Account operations to backend code by forwarding them over the client
 * session's protocol model. Each suspend method packs its arguments into a model params object,
 * starts the matching remote call on jbaInfoModel, suspends until the reply arrives and converts
 * it back with fromModel. User data and the ID token are both derived views of the single
 * jbaAuthData property.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaAuthDataModel
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.core.protocol

class BackendJbaInfoModelHost(private val session: ClientAppSession) {
  /**
   * A getter, not a stored field, so the model is re-read from session.protocol on each access.
   */
  private val jbaInfoModel get() = session.protocol.jbaInfoModel

  /**
   * Null when there is no auth data or it has no user; otherwise the user converted with
   * fromModel.
   */
  val userData: IPropertyView<JBAccountInfoService.JBAData?> = jbaInfoModel.jbaAuthData.map { it.mapUserData() }
  val idToken: IPropertyView<String?> = jbaInfoModel.jbaAuthData.map { it.mapIdToken() }

  suspend fun getServiceConfiguration(): JBAccountInfoService.JbaServiceConfiguration {
    return jbaInfoModel.getServiceConfiguration.startSuspending(Unit).fromModel()
  }

  suspend fun performLogin(loginMode: JBAccountInfoService.LoginMode, authProviderId: String?): JBAccountInfoService.LoginResult {
    val loginParams = LoginParams(loginMode.toModel(), authProviderId)
    return jbaInfoModel.performLogin.startSuspending(loginParams).fromModel()
  }

  suspend fun getAvailableLicenses(productCode: String): JBAccountInfoService.LicenseListResult {
    val licenseParams = GetLicensesParams(productCode)
    return jbaInfoModel.getAvailableLicenses.startSuspending(licenseParams).fromModel()
  }

  suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): JBAccountInfoService.LicenseListResult {
    // The params take consent options before the product code, the reverse of this method's
    // argument order.
    val issuingParams = IssueTrialLicenseParams(consentOptions, productCode)
    return jbaInfoModel.issueTrialLicense.startSuspending(issuingParams).fromModel()
  }

  suspend fun dryRunIssueTrialLicense(productCode: String): JBAccountInfoService.LicenseListResult {
    // The dry run reuses the plain license-query params, so it sends only the product code and no
    // consent options.
    val licenseParams = GetLicensesParams(productCode)
    return jbaInfoModel.issueTrialLicenseDryRun.startSuspending(licenseParams).fromModel()
  }

  suspend fun recordAgreementAcceptance(productCode: String, documentName: String, acceptedVersion: Version): JBAccountInfoService.AgreementAcceptanceResult {
    // The version crosses the protocol in its string form.
    val version = acceptedVersion.toString()
    val params = RecordAgreementAcceptanceParams(productCode, documentName, version)
    return jbaInfoModel.recordAgreementAcceptance.startSuspending(params).fromModel()
  }

  /**
   * Extension on a nullable receiver so that map can pass the property's null value straight
   * through.
   */
  private fun JbaAuthDataModel?.mapUserData(): JBAccountInfoService.JBAData? {
    return this?.jbaUser?.fromModel()
  }

  private fun JbaAuthDataModel?.mapIdToken(): String? {
    return this?.idToken
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendJbaInfoModelHost {
      // Looked up as a service of the given session rather than of the application.
      return session.service<BackendJbaInfoModelHost>()
    }
  }
}
