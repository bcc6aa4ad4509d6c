// Plain stand-in of the IDE host platform: com.intellij.openapi.vfs.
package com.intellij.openapi.vfs

abstract class VirtualFile {
  abstract val path: String
}
