// Plain stand-in of the IDE host platform: com.intellij.ui.border.
package com.intellij.ui.border

import java.awt.Insets
import javax.swing.border.Border
import javax.swing.border.TitledBorder

/** A titled border with the space around its title and around itself. */
open class IdeaTitledBorder(title: String, val insideInsets: Insets, val outsideInsets: Insets) : TitledBorder(title)

/** A border known by [name]. */
class NamedBorder(val name: String, border: Border) : Border by border
