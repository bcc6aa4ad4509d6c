/*
 * Supplies action data for the backend project view. It reads the client session and the current
 * project view selection from the snapshot, then turns the selected nodes into PSI file-system
 * items. From these it fills the sink with the clipboard and delete providers, the selected items,
 * files, PSI elements and module information. Most keys are registered lazily and are recomputed
 * from the same node list when asked for. Providers that change files are offered only when the
 * client has file write access.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.CopyPasteDelegator
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.projectView.impl.moduleContext
import com.intellij.ide.projectView.impl.moduleContexts
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.asSafely
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendIdeView
import javax.swing.JPanel

class BackendProjectViewDataProvider : BackendActionDataProvider {
  override fun dataSnapshot(
    sink: DataSink,
    snapshot: DataSnapshot
  ) {
    // If the session or the selection is missing, nothing is written to the sink.
    val session = snapshot[BackendDataKeys.PROJECT_SESSION] ?: return
    val selection: BackendProjectViewSelection = snapshot[BackendDataKeys.PROJECT_VIEW_SELECTION] ?: return
    // Only ProjectViewNode instances are kept. An empty result becomes null, so every later key
    // yields null rather than an empty array.
    val nodes: List<ProjectViewNode<*>>? =
      selection.getNodes(session).filterIsInstance<ProjectViewNode<*>>().takeIf { it.isNotEmpty() }

    // The result is recomputed on each call, not cached. Nodes that resolve to no file-system item
    // are skipped, and if none resolve the result is null.
    fun psiItems(): List<PsiFileSystemItem>? {
      if (nodes == null) return null
      return buildList {
        for (node in nodes) {
          add(findPsiFileSystemItem(node) ?: continue)
        }
      }.takeIf { it.isNotEmpty() }
    }

    // Selected elements come from the project view nodes, not from the data context.
    val delegator = object : CopyPasteDelegator(session.project, JPanel()) {
      override fun getSelectedElements(dataContext: DataContext): Array<PsiFileSystemItem> =
        psiItems()?.toTypedArray() ?: emptyArray()
    }

    sink[LangDataKeys.IDE_VIEW] = BackendIdeView { psiItems() }

    // Each provider is null when the client lacks file write access, which withholds copy, cut,
    // paste and delete.
    sink[PlatformDataKeys.COPY_PROVIDER] = session.withCheckingPermissions { delegator.copyProvider }
    sink[PlatformDataKeys.CUT_PROVIDER] = session.withCheckingPermissions { delegator.cutProvider }
    sink[PlatformDataKeys.PASTE_PROVIDER] = session.withCheckingPermissions { delegator.pasteProvider }
    sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = session.withCheckingPermissions { BackendProjectViewDeleteElementProvider }

    // This is set only when exactly one node is selected; with two or more it is null.
    sink[PlatformCoreDataKeys.SELECTED_ITEM] = nodes?.singleOrNull()
    sink[PlatformCoreDataKeys.SELECTED_ITEMS] = nodes?.toTypedArray()
    sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY) {
      nodes?.toTypedArray<Navigatable>()
    }
    sink.lazy(PlatformDataKeys.VIRTUAL_FILE_ARRAY) {
      psiItems()?.map { it.virtualFile }?.toTypedArray()
    }
    sink.lazy(CommonDataKeys.VIRTUAL_FILE) {
      psiItems()?.firstOrNull()?.virtualFile
    }
    sink.lazy(LangDataKeys.PSI_ELEMENT_ARRAY) {
      nodes?.mapNotNull { it.value as? PsiElement }?.toTypedArray()
    }
    sink.lazy(LangDataKeys.PSI_ELEMENT) {
      nodes?.firstNotNullOfOrNull { it.value as? PsiElement }
    }
    // The first selected directory is preferred. Otherwise the directory of the first selected
    // file is used, so selecting only Foo.kt pastes into its folder.
    sink.lazy(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) {
      psiItems()?.filterIsInstance<PsiDirectory>()?.firstOrNull() ?: psiItems()?.firstNotNullOfOrNull {
        (it as? PsiFile)?.containingDirectory
      }
    }
    sink.lazy(PlatformCoreDataKeys.MODULE) {
      // A module is given only when every resolved item maps to the same one; items from two
      // modules give null.
      psiItems()?.mapNotNull { ModuleUtilCore.findModuleForPsiElement(it) }?.distinct()?.singleOrNull()
    }
    sink.lazyNull(LangDataKeys.MODULE_CONTEXT)
    sink.lazy(LangDataKeys.MODULE_CONTEXT) {
      // A module context is computed only for a single selected node.
      val node = nodes?.singleOrNull() ?: return@lazy null
      moduleContext(session.project, node.value)
    }
    sink.lazy(LangDataKeys.MODULE_CONTEXT_ARRAY) {
      moduleContexts(session.project, nodes?.mapNotNull { it.value }?.toTypedArray() ?: arrayOf()).toTypedArray()
    }
    sink.lazy(ModuleGroup.ARRAY_DATA_KEY) {
      nodes?.mapNotNull { it.value as? ModuleGroup }?.toTypedArray()
    }
  }

  /**
   * The getter runs only when write access is granted, so the providers are not even built
   * otherwise.
   */
  private fun <T> ClientProjectSession.withCheckingPermissions(getter: () -> T): T? =
    if (ClientPermissionManager.getInstance(this).hasFileWriteAccess()) getter() else null

  /**
   * The node value is tried first as a file-system item, then as an element's containing file.
   * Last, the node's virtual file is resolved through PSI, which is reachable only for
   * ProjectViewNode instances.
   */
  private fun findPsiFileSystemItem(node: AbstractTreeNode<*>): PsiFileSystemItem? {
    node.value.asSafely<PsiFileSystemItem>()?.let { return it }
    node.value.asSafely<PsiElement>()?.let { return it.containingFile }
    val projectViewNode = node.asSafely<ProjectViewNode<*>>() ?: return null
    val virtualFile = projectViewNode.virtualFile ?: return null
    return PsiUtilCore.findFileSystemItem(projectViewNode.project, virtualFile)
  }
}
