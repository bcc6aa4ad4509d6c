// Plain stand-in of the IDE host platform: com.intellij.openapi.editor.ex.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent

/** The gutter of [editor]. */
abstract class EditorGutterComponentEx(val editor: Editor) : JComponent()
