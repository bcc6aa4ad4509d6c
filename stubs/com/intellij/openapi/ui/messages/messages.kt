// Plain stand-in of the IDE host platform: com.intellij.openapi.ui.messages.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import javax.swing.Icon

/** Shows message dialogs; the host registers the implementation. */
interface MessagesService {
  fun showMessageDialog(project: Project?, message: String, title: String, options: Array<String>, icon: Icon?, doNotAskOption: Any?): Int

  companion object {
    @JvmStatic fun getInstance(): MessagesService = service()
  }
}
