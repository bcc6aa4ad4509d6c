// Plain stand-in of the IDE host platform: com.intellij.ide.gdpr.
package com.intellij.ide.gdpr

/** The version of an agreement document. */
class Version(private val major: Int, private val minor: Int) {
  override fun toString(): String = "$major.$minor"
}
