// Plain stand-in of the IDE host platform: com.jetbrains.codeWithMe.model.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

class BeControlConfigurableComponentContent(val control: BeControl) : ConfigurableComponentContent()

class ConfigurableComponent {
  val content = Property<ConfigurableComponentContent?>(null)
}

abstract class ConfigurableComponentContent

data class ConfigurableGroupInfo(val displayName: String, val configurableIds: List<String>)

data class ConfigurableInfo(val id: String, val displayName: String)

class ConfigurableModel {
  val apply = Signal<Unit>()
  val checkIsModified = Signal<Unit>()
  val contentComponent = Property<ConfigurableComponent?>(null)
  val isModified = Property(false)
  val reset = Signal<Unit>()
  val topComponentModel = Property<TopComponentModel?>(null)
}

class EmptyConfigurableComponentContent : ConfigurableComponentContent()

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

class TopComponentControllerModel {
  val leftComponent = Property<BeControl?>(null)
  val showProgress = Property(false)
}

class TopComponentModel {
  val topComponent = Property<BeControl?>(null)
  val topComponentControllerModel = Property<TopComponentControllerModel?>(null)
}
