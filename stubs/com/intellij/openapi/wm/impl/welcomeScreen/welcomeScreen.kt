// Plain stand-in of the IDE host platform: com.intellij.openapi.wm.impl.welcomeScreen.
package com.intellij.openapi.wm.impl.welcomeScreen

object WelcomeFrame {
  @JvmStatic fun showIfNoProjectOpened() {}
}
