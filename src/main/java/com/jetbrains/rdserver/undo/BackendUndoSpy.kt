/*
 * Mirrors the IDE's undo-command lifecycle for one project onto the patch engine of each remote
 * client session, as RdCmdItem entries for command start, undoable-action, update and finish. Each
 * UndoSpy callback first ignores other projects. It then goes through withStartSession,
 * withSession or withCloseSession, which walk the remote sessions and push items into each
 * engine's current change scope. A start opens an accumulating session on the EDT and keeps global
 * markup suppressed until that session completes, and a finish closes it. Session labels come from
 * an encoded string table that the companion decodes lazily and caches. Backend-first undo is
 * switched off, so undoRedoPerformed returns at its guard and the in-progress check is always
 * false.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdCmdGroupId
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdDelGroupId
import com.jetbrains.rd.ide.model.RdDocGroupId
import com.jetbrains.rd.ide.model.RdEdtGroupId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdIntGroupId
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorUpdate
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchUndoableActionUpdate
import com.jetbrains.rd.ide.model.RdStringGroupId
import com.jetbrains.rd.ide.model.RdTrnspGroupId
import com.jetbrains.rd.ide.model.RdUndoGroupId
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.BackendPatchEngineHost
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.vfs.bind
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

/**
 * BackendUndoSpy is responsible for capturing and processing undo/redo actions from IntelliJ on the backend side,
 * and converting them into protocol-specific operations that can be sent to the frontend for synchronization.
 * 
 * This class acts as a bridge between IntelliJ's native undo system and the RD protocol, enabling
 * undo operations to be properly synchronized across frontend and backend components.
 */
@ApiStatus.Experimental
class BackendUndoSpy(
  private val project: Project
) : UndoSpy {
  /**
   * Process-wide state shared by every instance: the encoded table, its decoded cache and one
   * label decoded at class initialization.
   */
  companion object {
    // Encoded string table and the cache of its decoded entries
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    /**
     * Indexed by the same slot as the encoded table; an entry stays null until decryptString first
     * decodes that slot.
     */
    private val decryptedStrings = arrayOfNulls<String>(20)

    /**
     * Decoded while the companion initializes, through the same cache as every later label.
     */
    private val BACKEND_COMMAND_PREFIX = decryptString(785074551, 785062090, 94326856820960L.toInt())

    /**
     * Walks two blobs of length-prefixed chunks; each chunk is XOR-decoded with a per-blob key and
     * a seven-step mask, then interned and stored in the next table slot, with the character after
     * a chunk giving the next chunk's length.
     */
    private fun loadEncryptedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(20)
      var count = 0
      var blob = ""
      // Only the first chunk's length is set here; every later length is read from the blob
      // itself.
      var chunkLength = 7
      var position = -1
      var key = 19
      var secondBlob = false
      while (true) {
        // Starting at -1 makes the first read begin at index 0; after a chunk, position rests on
        // the length character and this increment steps past it.
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The mask repeats every seven characters and is combined with the blob's key, so one
          // encoded character yields different output depending on its index modulo 7 and its
          // blob.
          val mask = when (j % 7) {
            0 -> 52
            1 -> 53
            2 -> 35
            3 -> 26
            4 -> 63
            5 -> 55
            else -> 76
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
        }
        // One slot per chunk, counted across both blobs, so together they must hold at most 20
        // chunks or the store overruns the array.
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < blob.length) {
          // The separator character's code is itself the next chunk's length.
          chunkLength = blob[position].code
          continue
        }
        // Only two blobs exist: the second pass ends the loop, while the first resets position,
        // length and key for the second.
        if (secondBlob) break
        blob = ""
        chunkLength = 'P'.code
        position = -1
        key = 76
        secondBlob = true
      }
      return strings
    }

    /**
     * Decodes an entry of the string table on first use and caches it.
     */
    private fun decryptString(slotBits: Int, keyBits: Int, seed: Int): String {
      // Each caller passes its own three numbers, and the masked result must land in 0..19 to
      // index both arrays.
      val slot = (slotBits xor seed xor 0x6184) and 0xffff
      // A repeat request returns the cached string without decoding again.
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded character selects a shift from a fixed 256-entry
      // substitution; the same shift is later subtracted from both starting keys.
      val shift = when (chars[0].code and 0xff) {
        0 -> 199; 1 -> 34; 2 -> 22; 3 -> 182; 4 -> 244; 5 -> 232; 6 -> 251; 7 -> 80
        8 -> 155; 9 -> 60; 10 -> 159; 11 -> 106; 12 -> 46; 13 -> 202; 14 -> 105; 15 -> 53
        16 -> 11; 17 -> 47; 18 -> 116; 19 -> 156; 20 -> 243; 21 -> 50; 22 -> 192; 23 -> 170
        24 -> 36; 25 -> 1; 26 -> 254; 27 -> 222; 28 -> 146; 29 -> 85; 30 -> 210; 31 -> 206
        32 -> 140; 33 -> 66; 34 -> 14; 35 -> 185; 36 -> 118; 37 -> 48; 38 -> 63; 39 -> 78
        40 -> 176; 41 -> 125; 42 -> 187; 43 -> 115; 44 -> 9; 45 -> 197; 46 -> 19; 47 -> 38
        48 -> 110; 49 -> 137; 50 -> 239; 51 -> 21; 52 -> 131; 53 -> 136; 54 -> 7; 55 -> 214
        56 -> 83; 57 -> 49; 58 -> 0; 59 -> 209; 60 -> 238; 61 -> 144; 62 -> 196; 63 -> 112
        64 -> 236; 65 -> 167; 66 -> 188; 67 -> 45; 68 -> 28; 69 -> 122; 70 -> 198; 71 -> 74
        72 -> 216; 73 -> 233; 74 -> 43; 75 -> 177; 76 -> 124; 77 -> 235; 78 -> 120; 79 -> 113
        80 -> 81; 81 -> 42; 82 -> 121; 83 -> 94; 84 -> 237; 85 -> 82; 86 -> 241; 87 -> 138
        88 -> 69; 89 -> 152; 90 -> 204; 91 -> 190; 92 -> 89; 93 -> 228; 94 -> 10; 95 -> 165
        96 -> 160; 97 -> 73; 98 -> 104; 99 -> 184; 100 -> 141; 101 -> 215; 102 -> 26; 103 -> 84
        104 -> 195; 105 -> 134; 106 -> 147; 107 -> 174; 108 -> 212; 109 -> 248; 110 -> 61; 111 -> 163
        112 -> 181; 113 -> 157; 114 -> 56; 115 -> 178; 116 -> 191; 117 -> 208; 118 -> 129; 119 -> 143
        120 -> 158; 121 -> 39; 122 -> 24; 123 -> 54; 124 -> 59; 125 -> 205; 126 -> 99; 127 -> 40
        128 -> 32; 129 -> 15; 130 -> 148; 131 -> 201; 132 -> 25; 133 -> 16; 134 -> 3; 135 -> 211
        136 -> 71; 137 -> 86; 138 -> 186; 139 -> 6; 140 -> 87; 141 -> 242; 142 -> 194; 143 -> 98
        144 -> 91; 145 -> 142; 146 -> 119; 147 -> 253; 148 -> 12; 149 -> 229; 150 -> 249; 151 -> 97
        152 -> 27; 153 -> 252; 154 -> 2; 155 -> 100; 156 -> 151; 157 -> 30; 158 -> 132; 159 -> 20
        160 -> 162; 161 -> 180; 162 -> 207; 163 -> 57; 164 -> 231; 165 -> 62; 166 -> 218; 167 -> 225
        168 -> 108; 169 -> 213; 170 -> 23; 171 -> 230; 172 -> 128; 173 -> 93; 174 -> 219; 175 -> 70
        176 -> 130; 177 -> 102; 178 -> 123; 179 -> 4; 180 -> 217; 181 -> 135; 182 -> 103; 183 -> 150
        184 -> 114; 185 -> 55; 186 -> 88; 187 -> 133; 188 -> 31; 189 -> 193; 190 -> 172; 191 -> 58
        192 -> 92; 193 -> 169; 194 -> 95; 195 -> 90; 196 -> 117; 197 -> 171; 198 -> 51; 199 -> 189
        200 -> 17; 201 -> 240; 202 -> 245; 203 -> 18; 204 -> 8; 205 -> 247; 206 -> 64; 207 -> 33
        208 -> 72; 209 -> 5; 210 -> 41; 211 -> 65; 212 -> 161; 213 -> 179; 214 -> 145; 215 -> 221
        216 -> 76; 217 -> 227; 218 -> 96; 219 -> 29; 220 -> 183; 221 -> 68; 222 -> 220; 223 -> 250
        224 -> 67; 225 -> 77; 226 -> 166; 227 -> 246; 228 -> 223; 229 -> 107; 230 -> 127; 231 -> 101
        232 -> 75; 233 -> 13; 234 -> 164; 235 -> 255; 236 -> 168; 237 -> 149; 238 -> 173; 239 -> 175
        240 -> 234; 241 -> 111; 242 -> 37; 243 -> 154; 244 -> 35; 245 -> 203; 246 -> 126; 247 -> 200
        248 -> 224; 249 -> 44; 250 -> 109; 251 -> 52; 252 -> 79; 253 -> 139; 254 -> 153
        else -> 226
      }
      // The low byte of keyBits xor seed seeds even positions and the second byte seeds odd
      // positions. Adding 256 wraps the subtraction modulo 256: a byte of 10 with shift 34 gives
      // -24, then 232.
      val mixed = keyBits xor seed
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Each parity keeps its own rolling key. After each character the key is rotated right by
      // three within eight bits and XORed with the just-decoded character, so decoding must run in
      // order from index 0.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interned and stored in the cache so later calls for this slot return at the check above.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }

  /**
   * Flag that controls whether backend-first undo is supported.
   */
  private val isBackendFirstUndoSupported
    get() = false

  /**
   * Retrieves the backend-specific undo manager for this project.
   */
  private fun undoManager(): BackendUndoManager =
    UndoManager.getInstance(project) as BackendUndoManager

  /**
   * Short-circuits on the false flag, so the undo manager is never queried here and the property
   * is always false.
   */
  private val isUndoRedoBackendFirstInProgress: Boolean
    get() = isBackendFirstUndoSupported && (undoManager().isUndoInProgress || undoManager().isRedoInProgress)

  /**
   * Called when a new command is started in IntelliJ.
   * Creates a new RdPatchCmdDescriptorStart with the appropriate group ID and command name,
   * and pushes it to the frontend.
   */
  override fun commandStarted(project: Project?, undoConfirmationPolicy: UndoConfirmationPolicy) {
    // The parameter shadows the field, so this.project is what filters out callbacks for other
    // projects.
    if (this.project != project || isUndoRedoBackendFirstInProgress) return

    // A null command name becomes an empty suffix for both the label and the descriptor.
    val commandName = CommandProcessor.getInstance().currentCommandName.orEmpty()
    // Start sessions reach every remote client, whether or not it already has an open engine
    // session.
    withStartSession(decryptString(202908819, 202911551, 95481620874517L.toInt()) + commandName) { clientSession ->
      val projectId = project.getOrCreateRdProjectId()
      // Only a start during an undo-transparent action carries a group (RdTrnspGroupId); the real
      // group for other commands is sent later by commandFinished through getGroupId.
      val itemForTransaction = if (CommandProcessor.getInstance().isUndoTransparentActionInProgress) {
        RdTrnspGroupId()
      }
      else {
        null
      }
      // Runs after openAccumulatingSession inside withStartSession, so the start item lands in the
      // newly opened session.
      pushChange(clientSession, RdCmdItem(
          RdPatchCmdDescriptorStart(decryptString(905650037, -905664608, 7989544845051L.toInt()) + commandName,
                                    itemForTransaction, projectId)))
    }
  }

  /**
   * Called when an undoable action is added to IntelliJ's undo stack.
   * Processes the action type and pushes the appropriate protocol message to the frontend.
   */
  override fun undoableActionAdded(project: Project?, action: UndoableAction, type: UndoableActionType) {
    if (this.project != project || isUndoRedoBackendFirstInProgress) return

    // Without isStart, only clients whose engine already has a current session receive the update.
    withSession { clientSession ->
      val fileIds = action.affectedDocuments?.mapNotNull { getFileId(clientSession, it!!) }
      // Skip actions whose affected documents could not be bound for this client
      if (fileIds != null && fileIds.isEmpty()) return@withSession

      // A null affectedDocuments list goes out as null ids. If only some documents bind, just
      // their ids are sent; the action type's string form is the update's name.
      pushChange(clientSession, RdCmdItem(
        RdPatchUndoableActionUpdate(
          type.toString(),
          affectedDocumentsIds = fileIds,
          isGlobal = action.isGlobal,
          projectId = project.getOrCreateRdProjectId())))
    }
  }

  /**
   * Called when a command is finished in IntelliJ.
   * Creates a RdPatchCmdDescriptorUpdate with the appropriate group ID and command name,
   * followed by a RdPatchCmdDescriptorFinish, and pushes both to the frontend.
   */
  override fun commandFinished(project: Project?, commandName: String?, commandGroupId: Any?, isTransparent: Boolean) {
    // Same project filter as the other callbacks; the in-progress part cannot stop it while
    // backend-first undo is off.
    if (this.project != project || isUndoRedoBackendFirstInProgress) return

    // The block pushes before the close, so the update and finish items land in the session that
    // is then closed.
    withCloseSession(decryptString(1333954041, -1333983907, 138483964503160L.toInt()) +
                     CommandProcessor.getInstance().currentCommandName) { clientSession ->
      pushChange(clientSession, RdCmdItem(
          RdPatchCmdDescriptorUpdate(decryptString(1052850289, 1052865263, 49659464735225L.toInt()) + commandName,
                                     getGroupId(clientSession, commandGroupId, isTransparent), project.getOrCreateRdProjectId())))
      // Finish is pushed right after the update in the same change scope, completing the
      // descriptor opened by commandStarted.
      pushChange(clientSession, RdCmdItem(
        RdPatchCmdDescriptorFinish(project.getOrCreateRdProjectId())))
    }
  }

  /**
   * Called when the command merger is flushed.
   * This is a no-op in the backend implementation.
   */
  override fun commandMergerFlushed(project: Project?) {
  }

  /**
   * Called when an actual undo or redo operation is performed.
   * Creates and sends a series of protocol messages to handle the undo/redo on the frontend.
   */
  override fun undoRedoPerformed(project: Project?,
                                 editor: FileEditor?,
                                 isUndo: Boolean) {
    // With backend-first undo switched off, every call returns here; otherwise calls made while
    // the undo manager is handling a frontend request would also return.
    if (this.project != project || !isBackendFirstUndoSupported || undoManager().isFrontendRequestProcessing) return

    val textEditor = editor as? TextEditor
    val textEditorImpl = textEditor?.editor
    val textControlId = if (textEditorImpl != null) {
      BackendEditorHost.getTextControlId(textEditorImpl)
    }
    else {
      null
    }

    // A non-text editor, or a text editor without a registered text control, stops processing; a
    // null editor continues with a null control id.
    if (editor != null && textControlId == null) return

    val projectId = project.getOrCreateRdProjectId()
    // Start and finish are pushed back to back inside one start session, sending the undo or redo
    // as a single empty-named descriptor.
    withStartSession(decryptString(1808296405, 1808285100, 16971224057943L.toInt())) { clientSession ->
      pushChange(clientSession, RdCmdItem(
          RdPatchCmdDescriptorStart("", RdUndoGroupId(textControlId, isUndo = isUndo), projectId)))

      pushChange(clientSession, RdCmdItem(
        RdPatchCmdDescriptorFinish(projectId)))
    }

    // Closes the session just opened on every client that still has one; the block pushes nothing.
    withCloseSession(decryptString(1808296404, -1808290807, 16971224057943L.toInt())) {
      // Nothing to push; only the session is closed
    }
  }

  /**
   * Retrieves the RdFileId for a given document reference.
   */
  private fun getFileId(clientSession: ClientAppSession, docRef: DocumentReference): RdFileId? {
    // Delegates binding to the undo manager; null means the document has no id for this client,
    // and callers drop such entries.
    return undoManager().getFileId(clientSession, docRef)
  }

  /**
   * Determines the appropriate RdCmdGroupId for a command based on the group ID and transparency.
   */
  private fun getGroupId(clientSession: ClientAppSession, commandGroupId: Any?, isTransparent: Boolean): RdCmdGroupId? {
    // Determine group ID type based on the commandGroupId object type
    return when {
      // Transparency outranks any group object: a transparent command with group "x" yields
      // RdTrnspGroupId, not RdStringGroupId.
      isTransparent -> RdTrnspGroupId()
      // The edit and delete groups are matched by identity with the shared constants, not by
      // equality.
      commandGroupId === EditorActionUtil.EDIT_COMMAND_GROUP -> RdEdtGroupId()
      commandGroupId === EditorActionUtil.DELETE_COMMAND_GROUP -> RdDelGroupId()
      // DocCommandGroupId, and any type not listed below, sends no group (null).
      commandGroupId is DocCommandGroupId -> null
      commandGroupId is String -> RdStringGroupId(commandGroupId)
      commandGroupId is Int -> RdIntGroupId(commandGroupId)
      // Document groups depend on the document being file-backed and bindable for this client,
      // otherwise null.
      commandGroupId is Document -> getDocumentGroupId(clientSession, commandGroupId)
      else -> null
    }
  }

  /**
   * Gets a RdDocGroupId for a document.
   * This groups undo operations by document.
   */
  private fun getDocumentGroupId(clientSession: ClientAppSession, document: Document): RdDocGroupId? {
    // A document with no backing file yields null before any binding is tried.
    val bindableVirtualFile = FileDocumentManager.getInstance().getFile(document)
    if (bindableVirtualFile != null) {
      bindableVirtualFile.bind(clientSession)?.let {
        return RdDocGroupId(it)
      }
    }

    // Reached both for unbacked documents and when bind returns null for this client.
    return null
  }

  /**
   * Opens an accumulating engine session per remote client and runs block inside it; the label
   * combines name and client id.
   */
  private fun withStartSession(name: String, block: (ClientAppSession) -> Unit) {
    withSession(isStart = true) { clientSession ->
      val clientId = clientSession.clientId
      val operationDetails = decryptString(1999385280, -1999373451, 31252181439306L.toInt()) + name +
                             decryptString(1999385281, -1999386910, 31252181439306L.toInt()) + clientId
      // The EDT dispatcher carries the client's ClientId context, and UNDISPATCHED starts the body
      // in the calling thread without waiting for a dispatch, so the session opens and block runs
      // up to the first suspension point.
      BackendPatchEngineHost.getInstance(clientSession).scope.launch(Dispatchers.EDT + ClientId.coroutineContext(), start = CoroutineStart.UNDISPATCHED) {
        val chainReference = clientSession.getEngine().openAccumulatingSession(true, operationDetails, clientSession)
        block(clientSession)

        // Global markup updates stay suppressed until the accumulated session is completed
        val definition = LifetimeDefinition()
        try {
          // Suppression is bound to the definition's lifetime; terminating it in finally ends
          // suppression even if awaiting completion throws or is cancelled.
          BackendMarkupSuppressors.getInstance(clientSession).globalSuppressor.suppress(definition.lifetime, operationDetails)
          chainReference.session.awaitCompleted()
        }
        finally {
          definition.terminate()
        }
      }
    }
  }

  /**
   * Runs block before closing, so anything it pushes enters the session that is about to close;
   * only clients with an open session are visited.
   */
  private fun withCloseSession(name: String, block: (ClientAppSession) -> Unit) {
    withSession { clientSession ->
      block(clientSession)
      clientSession.getEngine().closeCurrentSession(
        decryptString(-1111657769, -1111666843, 56413283750723L.toInt()) + name +
        decryptString(-1111657770, -1111679473, 56413283750723L.toInt()) + clientSession.clientId)
    }
  }

  /**
   * Visits remote client sessions only; isStart bypasses the open-session check because the start
   * call is what opens one.
   */
  private fun withSession(isStart: Boolean = false, block: (ClientAppSession) -> Unit) {
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) {
      // Non-start blocks run only for clients that already have an open session
      if (isStart || (it.getEngine() as RdPatchEngine).currentSession != null) block(it)
    }
  }

  /**
   * Writes into the engine's current change scope, so callers must run inside an open session,
   * which the three session helpers ensure.
   */
  private fun pushChange(clientSession: ClientAppSession, stepToChange: RdPatchItem) {
    clientSession.getEngine().currentChangeScope.pushChange(stepToChange)
  }
}
