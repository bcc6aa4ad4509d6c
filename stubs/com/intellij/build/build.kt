// Plain stand-in of the IDE host platform: com.intellij.build.
package com.intellij.build

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.pom.Navigatable

interface BuildDescriptor {
  val id: Any
  val startTime: Long
  val title: String
  val workingDir: String
}

open class DefaultBuildDescriptor(
  override val id: Any,
  override val title: String,
  override val workingDir: String,
  override val startTime: Long,
) : BuildDescriptor {
  var isActivateToolWindowWhenAdded: Boolean = false
  var isActivateToolWindowWhenFailed: Boolean = true
  var isAutoFocusContent: Boolean = false
}

/** Leads to a position in a file. */
open class FileNavigatable(val fileDescriptor: OpenFileDescriptor?) : Navigatable
