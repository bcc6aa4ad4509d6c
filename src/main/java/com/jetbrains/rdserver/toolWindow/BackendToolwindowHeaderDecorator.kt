package com.jetbrains.rdserver.toolWindow

import java.awt.BorderLayout
import javax.swing.JPanel

/** The panel that holds the component of a client's [BackendToolWindow]. */
class BackendToolwindowHeaderDecorator(toolWindow: BackendToolWindow) : JPanel(BorderLayout())
