// Plain stand-in of the IDE host platform: com.intellij.ui.components.
package com.intellij.ui.components

import javax.swing.JLabel
import javax.swing.JScrollPane

open class JBLabel(text: String) : JLabel(text)

open class JBScrollPane : JScrollPane()
