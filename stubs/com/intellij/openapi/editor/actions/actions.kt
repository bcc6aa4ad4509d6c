// Plain stand-in of the IDE host platform: com.intellij.openapi.editor.actions.
package com.intellij.openapi.editor.actions

object EditorActionUtil {
  val DELETE_COMMAND_GROUP: Any = Any()
  val EDIT_COMMAND_GROUP: Any = Any()
}
