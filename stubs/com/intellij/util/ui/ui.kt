// Plain stand-in of the IDE host platform: com.intellij.util.ui.
package com.intellij.util.ui

interface ComponentWithEmptyText {
  val emptyText: StatusText
}

open class StatusText
