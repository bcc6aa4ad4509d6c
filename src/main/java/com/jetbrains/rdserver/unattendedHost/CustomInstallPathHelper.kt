/*
 * Checks that the IDE home path is a directory and only logs a warning when it is not, so a
 * missing or non-folder home does not stop the caller.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.logger
import java.nio.file.Files
import java.nio.file.Path

internal object CustomInstallPathHelper {
  fun checkPath() {
    val home = Path.of(PathManager.getHomePath())
    if (!Files.isDirectory(home)) {
      logger<CustomInstallPathHelper>().warn("The IDE home $home is not a folder")
    }
  }
}
