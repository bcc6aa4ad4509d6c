// Plain stand-in of the IDE host platform: com.intellij.ide.gdpr.
package com.intellij.ide.gdpr

/** The version of an agreement document. */
class Version
