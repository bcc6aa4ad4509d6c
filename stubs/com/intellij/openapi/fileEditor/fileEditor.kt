// Plain stand-in of the IDE host platform: com.intellij.openapi.fileEditor.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Finds the file of a document; the stand-in's documents have none. */
@Service
open class FileDocumentManager {
  open fun getFile(document: Document): VirtualFile? = null

  companion object {
    @JvmStatic fun getInstance(): FileDocumentManager = service()
  }
}

interface FileEditor

class OpenFileDescriptor(val project: Project, val file: VirtualFile, val line: Int, val column: Int)

interface TextEditor : FileEditor {
  val editor: Editor
}
