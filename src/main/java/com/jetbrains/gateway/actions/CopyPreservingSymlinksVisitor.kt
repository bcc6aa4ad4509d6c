/*
 * Recreates a source directory tree under a target root while walking it. Each directory is
 * created before its contents are visited, and each file is either copied or, if it is a symbolic
 * link, recreated as a link.
 */
package com.jetbrains.gateway.actions

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

private class CopyPreservingSymlinksVisitor(
  private val source: Path,
  private val target: Path) : SimpleFileVisitor<Path>() {

  @Throws(IOException::class)
  override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
    // At the walk's root, relativize yields an empty path, so resolve returns target itself.
    val relativePath = source.relativize(dir)
    val targetDir = target.resolve(relativePath)
    if (!Files.exists(targetDir)) {
      Files.createDirectories(targetDir)
    }
    return FileVisitResult.CONTINUE
  }

  @Throws(IOException::class)
  override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
    val relativePath = source.relativize(file)
    val targetFile = target.resolve(relativePath)
    try {
      if (Files.isSymbolicLink(file)) {
        val linkTarget = Files.readSymbolicLink(file)
        // The stored link text is reused unchanged, so a relative link resolves from its new
        // location.
        Files.createSymbolicLink(targetFile, linkTarget)
      }
      else {
        Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING)
      }
    }
    catch (e: IOException) {
      // The new exception names the failing source file and keeps the original as its cause.
      throw IOException("Error copying file $file", e)
    }
    return FileVisitResult.CONTINUE
  }
}
