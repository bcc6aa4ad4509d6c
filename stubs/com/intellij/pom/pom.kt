// Plain stand-in of the IDE host platform: com.intellij.pom.
package com.intellij.pom

interface Navigatable
