/*
 * Plain AWT window owned by the given window, or by none when owner is null.
 */
package com.jetbrains.rdserver.ui.popup

import java.awt.Window

class BackendPopupWindow(owner: Window?) : Window(owner)
