/*
 * Converts IntelliJ build events and build descriptors into protocol model objects for the rd
 * protocol. Every identifier (the build id, each event id, each parent id and the descriptor id)
 * is an arbitrary object. Each one passes through getIdFrom, which asks the ThreadSafeIdHolder
 * service for a Long. The model therefore carries numbers in place of object references. The event
 * converter picks one branch per event type; the result, message-kind, navigatable and descriptor
 * converters fill in the nested fields of that model.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.BuildDescriptor
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.FinishEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.ProgressBuildEvent
import com.intellij.build.events.SkippedResult
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.StartEvent
import com.intellij.build.events.SuccessResult
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.BuildDescriptorModel
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.BuildResultKindModel
import com.jetbrains.rd.ide.model.FilePositionModel
import com.jetbrains.rd.ide.model.FinishBuildEventModel
import com.jetbrains.rd.ide.model.FinishEventModel
import com.jetbrains.rd.ide.model.MessageEventKind
import com.jetbrains.rd.ide.model.MessageEventModel
import com.jetbrains.rd.ide.model.OutputBuildEventModel
import com.jetbrains.rd.ide.model.PlainBuildEventModel
import com.jetbrains.rd.ide.model.ProgressBuildEventModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.StartEventModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

/**
 * Maps this event to the matching protocol model; buildId is converted to a Long the same way as
 * the event's own id. consoleTextControlId is used only when the event starts a build and is
 * ignored for every other event type.
 */
internal fun BuildEvent.toProtocolModel(
  project: Project,
  buildId: Any,
  consoleTextControlId: TextControlId? = null,
): BuildEventModel {
  // Binding the receiver to event lets each branch use the smart-cast subtype; the first matching
  // branch wins, so the build-level start and finish checks sit above the general StartEvent and
  // FinishEvent checks.
  return when (val event = this) {
    is StartBuildEvent -> {
      // Only the build-start model carries the descriptor and the console text control id.
      StartBuildEventModel(
        buildDescriptor = event.buildDescriptor.toProtocolModel(project),
        consoleTextControlId = consoleTextControlId,
        buildId = project.getIdFrom(buildId),
        eventId = project.getIdFrom(event.id),
        parentId = event.parentId?.let { project.getIdFrom(it) },
        eventTime = event.eventTime,
        message = event.message,
      )
    }
    is StartEvent -> {
      StartEventModel(
        buildId = project.getIdFrom(buildId),
        eventId = project.getIdFrom(event.id),
        parentId = event.parentId?.let { project.getIdFrom(it) },
        eventTime = event.eventTime,
        message = event.message,
      )
    }
    is FinishBuildEvent -> {
      // The finish result is reduced to a kind of Success, Failure, Skipped or Other, so the
      // result's other fields are not carried.
      FinishBuildEventModel(
        result = event.result.toProtocolModel(),
        buildId = project.getIdFrom(buildId),
        eventId = project.getIdFrom(event.id),
        parentId = event.parentId?.let { project.getIdFrom(it) },
        eventTime = event.eventTime,
        message = event.message,
      )
    }
    is FinishEvent -> {
      FinishEventModel(
        result = event.result.toProtocolModel(),
        buildId = project.getIdFrom(buildId),
        eventId = project.getIdFrom(event.id),
        parentId = event.parentId?.let { project.getIdFrom(it) },
        eventTime = event.eventTime,
        message = event.message,
      )
    }
    is MessageEvent -> {
      // navigatable is null unless the event points at a file position, and description comes from
      // the result's details text.
      MessageEventModel(
        messageKind = event.kind.toProtocolModel(),
        group = event.group,
        navigatable = event.getNavigatable(project)?.toProtocolModel(),
        description = event.result.details,
        buildId = project.getIdFrom(buildId),
        eventId = project.getIdFrom(event.id),
        parentId = project.getIdFrom(event.parentId.logIfNull(0)),
        eventTime = event.eventTime,
        message = event.message,
      )
    }
    is OutputBuildEvent -> {
      // isStdOut tells the receiver which output stream the text belongs to.
      OutputBuildEventModel(
        isStdOut = event.isStdOut,
        buildId = project.getIdFrom(buildId),
        eventId = project.getIdFrom(event.id),
        parentId = event.parentId?.let { project.getIdFrom(it) },
        eventTime = event.eventTime,
        message = event.message,
      )
    }
    is ProgressBuildEvent -> {
      // total, progress and unit are copied unchanged, so any scaling of the numbers happens on
      // the receiving side.
      ProgressBuildEventModel(
        total = event.total,
        progress = event.progress,
        unit = event.unit,
        buildId = project.getIdFrom(buildId),
        eventId = project.getIdFrom(event.id),
        parentId = event.parentId?.let { project.getIdFrom(it) },
        eventTime = event.eventTime,
        message = event.message,
      )
    }
    else -> {
      // Default PlainBuildEventModel (doesn't include a build descriptor)
      PlainBuildEventModel(
        buildId = project.getIdFrom(buildId),
        eventId = project.getIdFrom(id),
        parentId = parentId?.let { project.getIdFrom(it) },
        eventTime = eventTime,
        message = message,
      )
    }
  }
}

/**
 * Returns the receiver when it is present; on null it logs an error through the BuildHost logger
 * and returns defaultValue, so the caller still gets a non-null value.
 */
private fun <T : Any> T?.logIfNull(defaultValue: T): T {
  if (this == null) Logger.getInstance(BuildHost::class.java).error("Value cannot be null")
  return this ?: defaultValue
}

/**
 * Looks up the ThreadSafeIdHolder service and asks it for the Long that stands for obj.
 */
private fun Project.getIdFrom(obj: Any) : Long {
  return service<ThreadSafeIdHolder>().getId(obj)
}

private fun Navigatable.toProtocolModel(): FilePositionModel? {
  // Only file navigatables can become a position; any other kind gives null.
  if (this !is FileNavigatable) return null

  // A file navigatable without a file descriptor also gives null; otherwise the path, line and
  // column come from the descriptor.
  fileDescriptor?.let {
    return FilePositionModel(it.file.path, it.line, it.column)
  }

  return null
}

/**
 * The when has no else branch, so a new MessageEvent kind has to be mapped here before this code
 * compiles again.
 */
private fun MessageEvent.Kind.toProtocolModel(): MessageEventKind =
  when (this) {
    MessageEvent.Kind.ERROR -> MessageEventKind.Error
    MessageEvent.Kind.WARNING -> MessageEventKind.Warning
    MessageEvent.Kind.INFO -> MessageEventKind.Info
    MessageEvent.Kind.STATISTICS -> MessageEventKind.Statistics
    MessageEvent.Kind.SIMPLE -> MessageEventKind.Simple
  }

/**
 * Result types outside success, failure and skipped all become Other.
 */
private fun EventResult.toProtocolModel(): BuildResultKindModel {
  return when (this) {
    is SuccessResult -> BuildResultKindModel.Success
    is FailureResult -> BuildResultKindModel.Failure
    is SkippedResult -> BuildResultKindModel.Skipped
    else -> BuildResultKindModel.Other
  }
}

private fun BuildDescriptor.toProtocolModel(project: Project): BuildDescriptorModel {
  // Only a DefaultBuildDescriptor carries the tool-window and focus flags; for any other
  // descriptor the three flags below stay null.
  val descriptor = this as? DefaultBuildDescriptor

  val activateToolWindowWhenAdded = descriptor?.isActivateToolWindowWhenAdded
  val activateToolWindowWhenFailed = descriptor?.isActivateToolWindowWhenFailed
  val autoFocusContent = descriptor?.isAutoFocusContent

  return BuildDescriptorModel(
    id = project.getIdFrom(id),
    title = title,
    workingDir = workingDir,
    startTime = startTime,
    activateToolWindowWhenAdded = activateToolWindowWhenAdded,
    activateToolWindowWhenFailed = activateToolWindowWhenFailed,
    autoFocusContent = autoFocusContent
  )
}
