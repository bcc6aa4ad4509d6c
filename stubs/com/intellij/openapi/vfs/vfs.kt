// Plain stand-in of the IDE host platform: com.intellij.openapi.vfs.
package com.intellij.openapi.vfs

abstract class VirtualFile {
  open val path: String get() = ""
}
