// Plain stand-in of the IDE host platform: com.intellij.openapi.editor.actionSystem.
package com.intellij.openapi.editor.actionSystem

class DocCommandGroupId
