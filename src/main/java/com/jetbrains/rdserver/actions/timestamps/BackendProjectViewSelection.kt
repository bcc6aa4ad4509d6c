/*
 * Holds the selected project-view nodes and returns only those that belong to the asking session's
 * project.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientProjectSession

class BackendProjectViewSelection(private val nodes: List<AbstractTreeNode<*>>) {
  fun getNodes(session: ClientProjectSession): List<AbstractTreeNode<*>> = nodes.filter { it.project == session.project }
}
