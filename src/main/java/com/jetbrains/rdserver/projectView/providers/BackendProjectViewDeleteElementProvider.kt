/*
 * A single shared DeleteProvider for the backend project view.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.DeleteProvider

object BackendProjectViewDeleteElementProvider : DeleteProvider
