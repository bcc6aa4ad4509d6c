// Plain stand-in of the IDE host platform: com.intellij.ui.
package com.intellij.ui

interface ActiveComponent
