/*
 * Tests the conversion of start, message and finish build events into protocol models. Expected
 * models ask the project's id holder for ids with the same keys the conversion uses, so equality
 * holds only if a key gets the same id on every call.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.MessageEventResult
import com.intellij.build.events.SkippedResult
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.SuccessResult
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.BuildDescriptorModel
import com.jetbrains.rd.ide.model.BuildResultKindModel
import com.jetbrains.rd.ide.model.FilePositionModel
import com.jetbrains.rd.ide.model.FinishBuildEventModel
import com.jetbrains.rd.ide.model.MessageEventKind
import com.jetbrains.rd.ide.model.MessageEventModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Minimal build event with a fixed time of 7, which appears in every expected model.
 */
private open class Event(override val id: Any, override val parentId: Any?, override val message: String) : BuildEvent {
  override val eventTime: Long = 7
}

class BackendBuildModelUtilsTest {
  @Test
  fun `build events become protocol models numbered by the project's id holder`() {
    val project = ProjectImpl("project")
    val ids = project.service<ThreadSafeIdHolder>()
    // The console id goes only to the start event and appears in its model.
    val console = TextControlId(3)

    val start = object : Event("event", null, "started"), StartBuildEvent {
      override val buildDescriptor = DefaultBuildDescriptor("build", "Build", "/work", 5)
    }
    // The descriptor keeps its title, working directory and start time of 5, gains the holder's id
    // for "build" and three flags valued false, true, false; the start event then has a null
    // parent.
    assertEquals(
      StartBuildEventModel(BuildDescriptorModel(ids.getId("build"), "Build", "/work", 5, false, true, false), console,
                           ids.getId("build"), ids.getId("event"), null, 7, "started"),
      start.toProtocolModel(project, "build", console))

    // Only the path is overridden, which is all the position model reads here.
    val file = object : VirtualFile() {
      override val path = "/work/A.kt"
    }
    val message = object : Event("message", "event", "error"), MessageEvent {
      override val group = "compiler"
      override val kind = MessageEvent.Kind.ERROR
      override val result = object : MessageEventResult {
        override val details = "details"
      }

      override fun getNavigatable(project: Project) = FileNavigatable(OpenFileDescriptor(project, file, 3, 4))
    }
    // ERROR maps to Error; the group and result details are copied, and the parent id is the id of
    // "event".
    assertEquals(
      MessageEventModel(MessageEventKind.Error, "compiler", FilePositionModel("/work/A.kt", 3, 4), "details",
                        ids.getId("build"), ids.getId("message"), ids.getId("event"), 7, "error"),
      message.toProtocolModel(project, "build"))

    // Each result type maps to its kind, and a plain EventResult that is none of the three maps to
    // Other.
    val results = listOf(object : SuccessResult {} to BuildResultKindModel.Success, object : FailureResult {} to BuildResultKindModel.Failure,
                         object : SkippedResult {} to BuildResultKindModel.Skipped, object : EventResult {} to BuildResultKindModel.Other)
    for ((eventResult, kind) in results) {
      val finish = object : Event("finish", "event", "done"), FinishBuildEvent {
        override val result = eventResult
      }
      assertEquals(FinishBuildEventModel(kind, ids.getId("build"), ids.getId("finish"), ids.getId("event"), 7, "done"),
                   finish.toProtocolModel(project, "build"))
    }
  }
}
