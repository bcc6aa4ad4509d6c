/*
 * Collects the application configurables, plus the project's when a project is given, and indexes
 * them by class name for a client's settings session.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ConfigurableGroupInfo
import com.jetbrains.codeWithMe.model.ConfigurableInfo

internal class BackendConfigurablesStorage(project: Project?) {
  val configurables: Array<Configurable> = (Configurable.APPLICATION_CONFIGURABLE.extensionList +
                                            project?.let { Configurable.PROJECT_CONFIGURABLE.getExtensions(it) }.orEmpty()).toTypedArray()

  /**
   * The class name serves as the ID. If two configurables share a class, this map keeps only the
   * later one, while configurablesInfos lists both.
   */
  private val configurablesById: Map<String, Configurable> = configurables.associateBy { it.id }

  val configurablesInfos: List<ConfigurableInfo> = configurables.map { ConfigurableInfo(it.id, it.displayName) }

  /**
   * One group with an empty ID that holds every distinct ID, in the order each was first seen.
   */
  val groupInfos: List<ConfigurableGroupInfo> = listOf(ConfigurableGroupInfo("", configurablesById.keys.toList()))

  fun getConfigurable(id: String): Configurable? = configurablesById[id]

  private val Configurable.id: String get() = javaClass.name
}

internal fun Configurable.asTopComponentProvider(): Configurable.TopComponentProvider? = this as? Configurable.TopComponentProvider
