// Plain stand-in of the IDE host platform: com.intellij.build.events.
package com.intellij.build.events

import com.intellij.build.BuildDescriptor
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

/**
 * Declares four members here; the platform's BuildEvent also declares getHint and getDescription.
 */
interface BuildEvent {
  val eventTime: Long
  val id: Any
  val message: String
  val parentId: Any?
}

interface EventResult

interface FailureResult : EventResult

interface FinishBuildEvent : FinishEvent

interface FinishEvent : BuildEvent {
  val result: EventResult
}

interface MessageEvent : BuildEvent {
  val group: String
  val kind: Kind
  val result: MessageEventResult
  fun getNavigatable(project: Project): Navigatable?

  enum class Kind { ERROR, WARNING, INFO, STATISTICS, SIMPLE }
}

interface MessageEventResult {
  val details: String?
}

interface OutputBuildEvent : BuildEvent {
  val isStdOut: Boolean
}

interface ProgressBuildEvent : BuildEvent {
  val progress: Long
  val total: Long
  val unit: String
}

interface SkippedResult : EventResult

interface StartBuildEvent : StartEvent {
  val buildDescriptor: BuildDescriptor
}

interface StartEvent : BuildEvent

interface SuccessResult : EventResult
