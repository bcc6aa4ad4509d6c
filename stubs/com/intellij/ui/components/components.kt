// Plain stand-in of the IDE host platform: com.intellij.ui.components.
package com.intellij.ui.components

import javax.swing.JLabel

open class JBLabel(text: String) : JLabel(text)
