// Plain stand-in of the IDE host platform: com.intellij.openapi.ui.popup.
package com.intellij.openapi.ui.popup

interface JBPopup

interface JBPopupListener
