package com.jetbrains.rdserver.ui.popup

import java.awt.Window

/** The window that stands on the backend for a focusable popup that a client shows, owned by the popup owner's [owner] window. */
class BackendPopupWindow(owner: Window?) : Window(owner)
