/*
 * A Settings object over the given groups that also carries the client's settings session, its
 * host and the set of configurables that may have changed. The set is held by reference.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.Settings
import com.jetbrains.codeWithMe.model.RemoteSettingsSession

internal class BackendSettingsImpl(
  val settingsSession: RemoteSettingsSession,
  val host: BackendRemoteSettingsHost,
  val probablyChangedConfigurables: MutableSet<UnnamedConfigurable>,
  groups: List<ConfigurableGroup>,
) : Settings(groups)
