package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import javax.swing.JComponent

/**
 * Paints the settings-search highlights over the pages of a client's settings session.
 * The session's model carries no search text, so there is nothing to highlight and a page gets no painter.
 */
internal class BackendSpotlightsManager(
  project: Project?,
  groups: List<ConfigurableGroup>,
  settingsSession: RemoteSettingsSession,
  lifetime: Lifetime,
  scope: CoroutineScope,
) {
  fun installSpotlightPainter(component: JComponent, configurable: Configurable, lifetime: Lifetime) {}
}
