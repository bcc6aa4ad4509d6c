/*
 * An empty BorderLayout panel that serves as the header of a backend tool window.
 */
package com.jetbrains.rdserver.toolWindow

import java.awt.BorderLayout
import javax.swing.JPanel

class BackendToolwindowHeaderDecorator(toolWindow: BackendToolWindow) : JPanel(BorderLayout())
