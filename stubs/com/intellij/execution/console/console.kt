// Plain stand-in of the IDE host platform: com.intellij.execution.console.
package com.intellij.execution.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.editor.Editor

/** A console with an output editor and an input editor under it. */
open class LanguageConsoleImpl(override val editor: Editor, val consoleEditor: Editor) : ConsoleViewImpl(editor)
