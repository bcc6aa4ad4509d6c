package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.DeleteProvider

/** The delete provider of a client's project-view selection, given only to a client that may write files. */
object BackendProjectViewDeleteElementProvider : DeleteProvider
