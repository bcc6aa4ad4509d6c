/*
 * Checks what BackendActionDataProvider.collectData derives from a client's project view
 * selection, given a DataSnapshot holding only a project session and the selection. Nodes from
 * another project are dropped. The remaining directory and file give the IDE view, items, virtual
 * files, paste target and module. A module node or a module-group node gives the module context or
 * group keys. Copy, cut, paste and delete providers appear only for a controller session, an empty
 * selection gives an empty IDE view, and no session gives no IDE view.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeView
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.components.ComponentManagerBase
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.projectView.BackendIdeView
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/**
 * A minimal project: a service container that also holds user data, with a fixed name and no base
 * path.
 */
private class TestProject : ComponentManagerBase(), Project, UserDataHolder by UserDataHolderBase() {
  override val name = "project"
  override val basePath: String? = null
}

/**
 * Each File is a distinct object, so assertSame tells the directory's virtual file apart from the
 * source file's.
 */
private class File : VirtualFile()

/**
 * A directory in the given project with no containing file.
 */
private class Directory(override val project: Project) : PsiDirectory {
  override val containingFile: PsiFile? = null
  override val virtualFile: VirtualFile = File()
}

/**
 * A file that is its own containing file and lies in the given directory.
 */
private class SourceFile(override val project: Project, override val containingDirectory: PsiDirectory) : PsiFile {
  override val containingFile: PsiFile get() = this
  override val virtualFile: VirtualFile = File()
}

/**
 * Answers only the session key and the selection key and gives null for every other key. session
 * may be null, to cover the case with no session.
 */
private fun clientData(session: ClientProjectSession?, selection: BackendProjectViewSelection) = object : DataSnapshot {
  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> get(key: DataKey<T>): T? = when (key) {
    BackendDataKeys.PROJECT_SESSION -> session as T?
    BackendDataKeys.PROJECT_VIEW_SELECTION -> selection as T
    else -> null
  }
}

class BackendProjectViewDataProviderTest {
  @Test
  fun `a selection gives the view, items, files, paste target and modules, and file providers only to a client that may write`() {
    val project = TestProject()
    val module = object : Module {}
    // Registers a file index that maps every file to the one module, so the selected directory and
    // file both give that module.
    project.registerService(ProjectFileIndex::class.java, object : ProjectFileIndex {
      override fun getModuleForFile(file: VirtualFile) = module
    })
    val directory = Directory(project)
    val file = SourceFile(project, directory)
    // The third node belongs to a different TestProject, so only two items remain.
    val selection = BackendProjectViewSelection(listOf(
      ProjectViewNode(project, directory), ProjectViewNode(project, file), ProjectViewNode(TestProject(), Directory(project))))
    val controller = ClientProjectSessionImpl(project, ClientAppSessionImpl(ClientId("controller"), ClientKind.CONTROLLER))
    val guest = ClientProjectSessionImpl(project, ClientAppSessionImpl(ClientId("guest"), ClientKind.GUEST))

    val data = BackendActionDataProvider.collectData(clientData(controller, selection))
    // Only the selected directory appears in the IDE view, not the file.
    assertArrayEquals(arrayOf(directory), (data[LangDataKeys.IDE_VIEW] as BackendIdeView).directories)
    // SELECTED_ITEM is null while two items are selected.
    assertNull(data[PlatformCoreDataKeys.SELECTED_ITEM])
    assertEquals(2, data[PlatformCoreDataKeys.SELECTED_ITEMS]!!.size)
    // Virtual files come in selection order, and VIRTUAL_FILE is the first of them.
    assertArrayEquals(arrayOf(directory.virtualFile, file.virtualFile), data[PlatformDataKeys.VIRTUAL_FILE_ARRAY])
    assertSame(directory.virtualFile, data[CommonDataKeys.VIRTUAL_FILE])
    assertSame(directory, data[LangDataKeys.PASTE_TARGET_PSI_ELEMENT])
    assertSame(module, data[PlatformCoreDataKeys.MODULE])
    // No module group is selected, so the group array is present but empty.
    assertEquals(0, data[ModuleGroup.ARRAY_DATA_KEY]!!.size)
    val group = ModuleGroup(listOf("services"))
    // Builds selections of a single module node and of a single module-group node.
    val moduleNode = BackendActionDataProvider.collectData(
      clientData(controller, BackendProjectViewSelection(listOf(ProjectViewNode(project, module)))))
    val groupNode = BackendActionDataProvider.collectData(
      clientData(controller, BackendProjectViewSelection(listOf(ProjectViewNode(project, group)))))
    assertArrayEquals(arrayOf(group), groupNode[ModuleGroup.ARRAY_DATA_KEY])
    assertSame(module, moduleNode[LangDataKeys.MODULE_CONTEXT])
    assertArrayEquals(arrayOf(module), moduleNode[LangDataKeys.MODULE_CONTEXT_ARRAY])
    // Each provider is present for the controller and null when the same selection comes from a
    // guest session.
    listOf(PlatformDataKeys.COPY_PROVIDER, PlatformDataKeys.CUT_PROVIDER, PlatformDataKeys.PASTE_PROVIDER,
           PlatformDataKeys.DELETE_ELEMENT_PROVIDER).forEach { key ->
      assertNotNull(data[key], key.name)
      assertNull(BackendActionDataProvider.collectData(clientData(guest, selection))[key], key.name)
    }

    // For an empty selection the IDE view exists with no directories, while the keys derived from
    // the selection are null rather than empty.
    val empty = BackendActionDataProvider.collectData(clientData(controller, BackendProjectViewSelection(emptyList())))
    assertEquals(0, (empty[LangDataKeys.IDE_VIEW] as IdeView).directories.size)
    listOf(PlatformCoreDataKeys.SELECTED_ITEMS, PlatformDataKeys.VIRTUAL_FILE_ARRAY, LangDataKeys.PASTE_TARGET_PSI_ELEMENT,
           PlatformCoreDataKeys.MODULE).forEach { assertNull(empty[it], it.name) }
    // With no project session there is no IDE view at all.
    assertNull(BackendActionDataProvider.collectData(clientData(null, selection))[LangDataKeys.IDE_VIEW])
  }
}
