// Plain stand-in of the IDE host platform: com.jetbrains.rd.platform.codeWithMe.jba.
package com.jetbrains.rd.platform.codeWithMe.jba

import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.AgreementAcceptanceResultModel
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.JbaServiceConfigurationModel
import com.jetbrains.rd.ide.model.JbaUserModel
import com.jetbrains.rd.ide.model.LicenseListResultModel
import com.jetbrains.rd.ide.model.LoginModeModel
import com.jetbrains.rd.ide.model.LoginResultModel

/**
 * The client's side of the account model: a sign-in and licence service that signs no one in and
 * always refuses licences and trials.
 */
object ClientAccountServiceStandIn {
  fun serve(model: JbaInfoModel) {
    model.getServiceConfiguration.set { _, _ -> answer(JbaServiceConfigurationModel(null)) }
    model.performLogin.set { _, _ -> answer(LoginResultModel(null, "Sign-in is not available")) }
    model.getAvailableLicenses.set { _, params -> answer(LicenseListResultModel(null, "No licence of ${params.productCode} is available")) }
    model.issueTrialLicense.set { _, params -> answer(LicenseListResultModel(null, "No trial of ${params.productCode} is available")) }
    model.issueTrialLicenseDryRun.set { _, params -> answer(LicenseListResultModel(null, "No trial of ${params.productCode} is available")) }
    model.recordAgreementAcceptance.set { _, _ -> answer(AgreementAcceptanceResultModel(null)) }
  }

  private fun <T> answer(value: T) = RdTask<T>().also { it.set(value) }
}

fun AgreementAcceptanceResultModel.fromModel(): JBAccountInfoService.AgreementAcceptanceResult =
  errorMessage?.let { JBAccountInfoService.AgreementAcceptanceResult.Failure(it) } ?: JBAccountInfoService.AgreementAcceptanceResult.Success

fun JbaServiceConfigurationModel.fromModel() = JBAccountInfoService.JbaServiceConfiguration(accountServerUrl)

fun JbaUserModel.fromModel() = JBAccountInfoService.JBAData(id, loginName, email)

fun LicenseListResultModel.fromModel(): JBAccountInfoService.LicenseListResult =
  errorMessage?.let { JBAccountInfoService.LicenseListResult.RequestFailed(it) }
  ?: JBAccountInfoService.LicenseListResult.LicenseList(licenseIds.orEmpty())

fun LoginResultModel.fromModel(): JBAccountInfoService.LoginResult =
  jbaUser?.let { JBAccountInfoService.LoginResult.LoginSuccessful(it.fromModel()) }
  ?: JBAccountInfoService.LoginResult.LoginFailed(errorMessage.orEmpty())

fun JBAccountInfoService.LoginMode.toModel(): LoginModeModel = when (this) {
  JBAccountInfoService.LoginMode.AUTH -> LoginModeModel.Auth
  JBAccountInfoService.LoginMode.REGISTER -> LoginModeModel.Register
}
