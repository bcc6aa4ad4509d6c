// Plain stand-in of the IDE host platform: com.intellij.openapi.wm.
package com.intellij.openapi.wm

/** A main frame of the IDE. */
interface IdeFrame
