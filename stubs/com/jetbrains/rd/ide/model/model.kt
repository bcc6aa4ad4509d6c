// Plain stand-in of the IDE host platform: com.jetbrains.rd.ide.model.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.framework.ExtensibleModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

data class AgreementAcceptanceResultModel(val errorMessage: String?)

/** A popup that a client shows; the backend hears from it how it was closed. */
class BeAbstractPopup(val content: BeControl) : BeControl() {
  var isBound: Boolean = false
  val loaded: Signal<Unit> = Signal()
  val resize: Signal<BeControlSize> = Signal()
  val result: IProperty<DialogResult?> = Property(null)
}

/** A balloon that a client shows; the client fires [hideWithResult] when the user closes it. */
class BeBalloon(val control: BeBehaviorControl, val settings: BeBalloonSettings) {
  val context: IProperty<BePopupPositionContext?> = Property(null)
  val hideWithResult: Signal<Boolean> = Signal()
  val updateLayout: Signal<Unit> = Signal()
}

data class BeBalloonSettings(val title: String?)

enum class BeComponentAnchor { BOTTOM_LEFT, CENTER, TOP_LEFT }

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)

/** Where a client places a popup or balloon. */
abstract class BePopupPositionContext

class BePopupPositionActiveWindowContext(val projectId: RdProjectId) : BePopupPositionContext()

data class BePopupPositionComponentContext(val point: BePopupRelativePoint) : BePopupPositionContext()

class BePopupPositionDataContextContext : BePopupPositionContext()

data class BePopupPositionEditorAnchorContext(
  val anchor: BeEditorAnchor, val textControlId: TextControlId, val position: BePreferredPosition? = null,
) : BePopupPositionContext()

data class BePopupPositionEditorContext(val textControlId: TextControlId, val position: BePreferredPosition? = null) : BePopupPositionContext()

data class BePopupPositionEditorGutterContext(
  val line: Int, val textControlId: TextControlId, val preferredPosition: BePreferredPosition?,
) : BePopupPositionContext()

class BePopupPositionFocusContext : BePopupPositionContext()

data class BePopupPositionScreenPointContext(val x: Int, val y: Int) : BePopupPositionContext()

/** [anchor] of the popup at [componentAnchor] of the client component [componentId]. */
data class BePopupRelativePoint(val componentId: UIElementId, val componentAnchor: BeComponentAnchor, val anchor: BeComponentAnchor)

enum class BePreferredPosition { Above, AtLeft, AtRight, Below }

/** The popups and balloons that the backend shows on a client, by id; the client removes those it closes. */
class BeUiModel {
  val activePopups: ViewableMap<Int, BeAbstractPopup> = ViewableMap()
  val beBalloons: ViewableMap<Int, BeBalloon> = ViewableMap()
}

val IProtocol.beUiModel: BeUiModel
  get() = getOrCreateExtension(BeUiModel::class) { BeUiModel() }

data class BuildDescriptorModel(
  val id: Long,
  val title: String,
  val workingDir: String,
  val startTime: Long,
  val activateToolWindowWhenAdded: Boolean?,
  val activateToolWindowWhenFailed: Boolean?,
  val autoFocusContent: Boolean?,
)

abstract class BuildEventModel

enum class BuildResultKindModel { Success, Failure, Skipped, Other }

/** The protocol model of one client's view of one project; the project's models extend it. */
class ClientProjectModel : ExtensibleModel()

data class FilePositionModel(val path: String, val line: Int, val column: Int)

data class FilterApplyContext(val text: String, val filterKind: FilterKind)

data class FilterHighlighterModel(
  val key: TextAttributesKeyModel,
  val id: Long,
  val properties: HighlighterPropertiesModel,
  val start: Int,
  val end: Int,
) : FilterHighlighterModelBase()

abstract class FilterHighlighterModelBase

data class FilterHyperlinkModel(
  val includeInOccurenceNavigation: Boolean,
  val key: TextAttributesKeyModel,
  val id: Long,
  val properties: HighlighterPropertiesModel,
  val start: Int,
  val end: Int,
) : FilterHighlighterModelBase()

enum class FilterKind { StackTrace, Console, All }

data class FilterNavigationContext(val text: String, val filterKind: FilterKind, val hyperlink: FilterHyperlinkModel)

class FilterProviderModel {
  val applyFilter = RdCall<FilterApplyContext, List<FilterHighlighterModelBase>>()
  val navigate = Signal<FilterNavigationContext>()
}

val ClientProjectModel.filterProviderModel: FilterProviderModel
  get() = getOrCreateExtension(FilterProviderModel::class) { FilterProviderModel() }

data class FinishBuildEventModel(
  val result: BuildResultKindModel, val buildId: Long, val eventId: Long, val parentId: Long?, val eventTime: Long, val message: String,
) : BuildEventModel()

data class FinishEventModel(
  val result: BuildResultKindModel, val buildId: Long, val eventId: Long, val parentId: Long?, val eventTime: Long, val message: String,
) : BuildEventModel()

data class GetLicensesParams(val productCode: String)

data class HighlighterPropertiesModel(val attributesKey: TextAttributesKeyModel)

data class IssueTrialLicenseParams(val consentOptions: List<String>, val productCode: String)

data class JbaAuthDataModel(val jbaUser: JbaUserModel?, val idToken: String?)

class JbaInfoModel {
  val getAvailableLicenses = RdCall<GetLicensesParams, LicenseListResultModel>()
  val getServiceConfiguration = RdCall<Unit, JbaServiceConfigurationModel>()
  val issueTrialLicense = RdCall<IssueTrialLicenseParams, LicenseListResultModel>()
  val issueTrialLicenseDryRun = RdCall<GetLicensesParams, LicenseListResultModel>()
  val jbaAuthData = Property<JbaAuthDataModel?>(null)
  val performLogin = RdCall<LoginParams, LoginResultModel>()
  val recordAgreementAcceptance = RdCall<RecordAgreementAcceptanceParams, AgreementAcceptanceResultModel>()
}

val IProtocol.jbaInfoModel: JbaInfoModel get() = getOrCreateExtension(JbaInfoModel::class) { JbaInfoModel() }

data class JbaServiceConfigurationModel(val accountServerUrl: String?)

data class JbaUserModel(val id: String, val loginName: String?, val email: String?)

data class LicenseListResultModel(val licenseIds: List<String>?, val errorMessage: String?)

enum class LoginModeModel { Auth, Register }

data class LoginParams(val loginMode: LoginModeModel, val authProviderId: String?)

data class LoginResultModel(val jbaUser: JbaUserModel?, val errorMessage: String?)

/** Which side lays out a host component shown on a client. */
enum class LuxLayoutSource { Frontend }

class LxIdeFrameRef : LxWindowRef()

/** A component of a host window that the client draws as its own [control]. */
class LxLocalBeControl(val control: BeControl)

class LxLuxWindowRef(val luxId: Int) : LxWindowRef()

class LxNonLuxWindowRef : LxWindowRef()

/** Tells a client which window something belongs to. */
abstract class LxWindowRef

/** An action as a client knows it: its id and its text. */
data class ActionRegistrationModel(val id: String, val text: String?)

/** A client's actions: the backend sends their registrations through it. */
class AsyncActionsModel {
  val registerActions: Signal<List<ActionRegistrationModel>> = Signal()
}

class IconModel

enum class MessageEventKind { Error, Warning, Info, Statistics, Simple }

data class MessageEventModel(
  val messageKind: MessageEventKind,
  val group: String,
  val navigatable: FilePositionModel?,
  val description: String?,
  val buildId: Long,
  val eventId: Long,
  val parentId: Long,
  val eventTime: Long,
  val message: String,
) : BuildEventModel()

data class OutputBuildEventModel(
  val isStdOut: Boolean, val buildId: Long, val eventId: Long, val parentId: Long?, val eventTime: Long, val message: String,
) : BuildEventModel()

data class PlainBuildEventModel(
  val buildId: Long, val eventId: Long, val parentId: Long?, val eventTime: Long, val message: String,
) : BuildEventModel()

data class ProgressBuildEventModel(
  val total: Long, val progress: Long, val unit: String, val buildId: Long, val eventId: Long, val parentId: Long?, val eventTime: Long,
  val message: String,
) : BuildEventModel()

data class RdCefFrame(val identifier: String, val url: String)

data class RdCefQuery(val queryId: Long, val request: String, val persistent: Boolean, val frame: RdCefFrame)

data class RdCefQueryFailure(val errorCode: Int, val errorMessage: String?) : RdCefQueryResponse()

abstract class RdCefQueryResponse

data class RdCefQuerySuccess(val response: String) : RdCefQueryResponse()

abstract class RdCmdGroupId

class RdCmdItem(val descriptor: RdPatchCmdDescriptor) : RdPatchItem()

class RdDelGroupId : RdCmdGroupId()

class RdDocGroupId(val fileId: RdFileId) : RdCmdGroupId()

class RdEdtGroupId : RdCmdGroupId()

data class RdFileId(val id: Int)

class RdIntGroupId(val value: Int) : RdCmdGroupId()

abstract class RdPatchCmdDescriptor

class RdPatchCmdDescriptorFinish(val projectId: RdProjectId) : RdPatchCmdDescriptor()

class RdPatchCmdDescriptorStart(val name: String, val groupId: RdCmdGroupId?, val projectId: RdProjectId) : RdPatchCmdDescriptor()

class RdPatchCmdDescriptorUpdate(val name: String, val groupId: RdCmdGroupId?, val projectId: RdProjectId) : RdPatchCmdDescriptor()

abstract class RdPatchItem

class RdPatchUndoableActionUpdate(
  val type: String, val affectedDocumentsIds: List<RdFileId>?, val isGlobal: Boolean, val projectId: RdProjectId,
) : RdPatchCmdDescriptor()

data class RdProjectId(val value: String)

class RdStringGroupId(val value: String) : RdCmdGroupId()

class RdTrnspGroupId : RdCmdGroupId()

class RdUndoGroupId(val textControlId: TextControlId?, val isUndo: Boolean) : RdCmdGroupId()

data class RecordAgreementAcceptanceParams(val productCode: String, val documentName: String, val version: String)

data class StartBuildEventModel(
  val buildDescriptor: BuildDescriptorModel,
  val consoleTextControlId: TextControlId?,
  val buildId: Long,
  val eventId: Long,
  val parentId: Long?,
  val eventTime: Long,
  val message: String,
) : BuildEventModel()

data class StartEventModel(
  val buildId: Long, val eventId: Long, val parentId: Long?, val eventTime: Long, val message: String,
) : BuildEventModel()

data class TextAttributesKeyModel(val externalName: String)

data class TextControlId(val id: Int)
