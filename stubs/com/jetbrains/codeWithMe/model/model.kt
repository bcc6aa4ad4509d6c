// Plain stand-in of the IDE host platform: com.jetbrains.codeWithMe.model.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import java.lang.reflect.Method

class BeControlConfigurableComponentContent(val control: BeControl) : ConfigurableComponentContent()

class ConfigurableComponent {
  val content = Property<ConfigurableComponentContent?>(null)
}

abstract class ConfigurableComponentContent

data class ConfigurableGroupInfo(val displayName: String, val configurableIds: List<String>)

data class ConfigurableInfo(val id: String, val displayName: String)

/**
 * The protocol model generated for the platform binds these signals and properties to the protocol
 * so the other side sees them; here they are local values that reach no peer.
 */
class ConfigurableModel {
  val apply = Signal<Unit>()
  val checkIsModified = Signal<Unit>()
  val contentComponent = Property<ConfigurableComponent?>(null)
  val isModified = Property(false)
  val reset = Signal<Unit>()
  val topComponentModel = Property<TopComponentModel?>(null)
}

class EmptyConfigurableComponentContent : ConfigurableComponentContent()

class FailureSignRequestResult : SignRequestResult()

/** Resolves the methods that obfuscated code calls by number; the stand-in knows none. */
object ReflectionCalls {
  @JvmStatic fun packArguments(vararg args: String): Array<Any?> = arrayOf(*args)
  @JvmStatic fun resolveMethod(id: Long, key: Long): Method = throw NoSuchMethodException("method $id")
}

/** Resolves the methods that obfuscated code calls by number; the stand-in knows none. */
object ReflectionTable {
  @JvmStatic fun packArguments(vararg args: String): Array<Any?> = arrayOf(*args)
  @JvmStatic fun resolveMethod(id: Long, key: Long): Method = throw NoSuchMethodException("method $id")
}

class RemoteSettingsModel {
  val remoteSettingsSessions = ViewableMap<RemoteSettingsSessionKey, RemoteSettingsSession>()
}

val IProtocol.remoteSettingsModel: RemoteSettingsModel
  get() = getOrCreateExtension(RemoteSettingsModel::class) { RemoteSettingsModel() }

class RemoteSettingsSession(val configurablesInfos: List<ConfigurableInfo>, val groupInfos: List<ConfigurableGroupInfo>) {
  val apply = Signal<Unit>()
  val canBeDisposed = Property(false)
  val cancel = Signal<Unit>()
  val configurablesModels = ViewableMap<String, ConfigurableModel>()
  val plannedToDispose = Property(false)
}

data class RemoteSettingsSessionKey(val projectId: RdProjectId?)

class RequestIdentitiesArg(val processInfo: RequesterProcessInfo)

/** Who asks the forwarded SSH agent: the user the requesting process runs as, when known. */
class RequesterProcessInfo(val userName: String?)

class SignRequestArg(val keyBlob: ByteArray, val data: ByteArray, val flags: UInt, val processInfo: RequesterProcessInfo, val comment: String?)

sealed class SignRequestResult

class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()

class TopComponentControllerModel {
  val leftComponent = Property<BeControl?>(null)
  val showProgress = Property(false)
}

class TopComponentModel {
  val topComponent = Property<BeControl?>(null)
  val topComponentControllerModel = Property<TopComponentControllerModel?>(null)
}
