/*
 * Supplies the initial editor state for a list of text controls by producing one RdPatch from a
 * patch engine session, then restores markup on the UI thread afterwards. getEditorStates opens an
 * accumulating session on the client's engine and asks each control's document and editor
 * synchronizers to emit their initial text and caret state. It then builds the patch from that
 * session and closes any sessions it left open. The strings it logs come from decryptString, which
 * unmasks entries of encryptedStrings on first use and caches the results in decryptedStrings, so
 * both tables must be filled before any call.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionTable
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.requests.getEngine
import java.lang.reflect.InvocationTargetException

// Per-position mask applied while unpacking the encrypted string table
private val CHUNK_PATTERN = intArrayOf(1, 35, 88, 88, 87, 1, 126)

// Substitution table keyed by the first char of an encrypted string
private val SUBSTITUTION = intArrayOf(
  98, 224, 52, 43, 77, 23, 159, 74, 156, 49,
  0, 181, 58, 65, 219, 218, 44, 226, 88, 37,
  255, 238, 227, 57, 54, 71, 121, 187, 127, 114,
  202, 168, 118, 241, 132, 62, 5, 81, 193, 140,
  120, 45, 228, 111, 101, 172, 155, 117, 176, 201,
  99, 116, 144, 200, 154, 135, 123, 56, 182, 190,
  252, 129, 41, 153, 10, 106, 86, 173, 151, 237,
  220, 163, 158, 73, 249, 102, 35, 177, 232, 40,
  192, 22, 196, 139, 24, 183, 141, 185, 143, 34,
  133, 217, 29, 251, 46, 166, 161, 236, 208, 7,
  210, 17, 180, 145, 186, 48, 93, 105, 91, 75,
  203, 70, 124, 164, 66, 148, 222, 194, 39, 100,
  4, 95, 110, 47, 27, 205, 3, 175, 211, 14,
  214, 247, 108, 221, 92, 33, 160, 165, 19, 152,
  149, 231, 128, 113, 1, 233, 150, 167, 240, 213,
  109, 25, 21, 53, 67, 171, 103, 11, 243, 31,
  157, 83, 184, 32, 207, 223, 229, 107, 87, 115,
  131, 199, 64, 63, 198, 84, 147, 138, 122, 97,
  76, 6, 225, 212, 239, 51, 230, 235, 195, 169,
  20, 234, 250, 197, 112, 55, 96, 68, 60, 2,
  136, 50, 246, 16, 12, 36, 178, 188, 242, 9,
  38, 82, 216, 174, 42, 30, 126, 80, 245, 137,
  18, 253, 206, 142, 170, 244, 61, 119, 204, 146,
  85, 179, 248, 89, 125, 104, 130, 8, 59, 69,
  215, 28, 94, 13, 162, 254, 90, 191, 189, 134,
  72, 26, 15, 209, 79, 78
)

/**
 * Seventeen slots are filled in order: the first decodeChunks call returns how many slots it used,
 * and the second call starts writing at that count.
 */
private val encryptedStrings: Array<String?> = arrayOfNulls<String>(17).also { table ->
  var count = 0
  count = decodeChunks("", 27, 15, table, count)
  decodeChunks("", 13, 99, table, count)
}

/**
 * Cache parallel to encryptedStrings; a slot stays null until decryptString first asks for it.
 */
private val decryptedStrings = arrayOfNulls<String>(17)

private val LOG: Logger = Logger.getInstance(BackendEditorHost::class.java)

// Splits length-prefixed chunks out of the packed data and unmasks each one
private fun decodeChunks(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
  // Next free slot in table; the final value is returned so a later call can continue after it.
  var count = start
  var length = firstLength
  // Starts at -1 so the increment at the top of the loop moves to 0 for the first chunk, which has
  // no length char; later increments skip the length char.
  var pos = -1
  while (true) {
    pos++
    val chars = data.substring(pos, pos + length).toCharArray()
    for (index in chars.indices) {
      // Each char is xored with key and with the pattern entry for its position, so the pattern
      // repeats every 7 chars within a chunk.
      chars[index] = (chars[index].code xor (key xor CHUNK_PATTERN[index % 7])).toChar()
    }
    table[count++] = String(chars).intern()
    pos += length
    // Returns once the read position reaches or passes the end of data, without reading another
    // length.
    if (pos >= data.length) {
      return count
    }
    // The char right after a chunk gives the length of the next chunk.
    length = data[pos].code
  }
}

private fun decryptString(index: Int, seed: Int, key: Int): String {
  // Maps the caller's index to a slot in 0..65535; callers must pass values that land on one of
  // the 17 slots, or the array access throws.
  val slot = (index xor key xor 0x6e8f) and 0xffff
  if (decryptedStrings[slot] == null) {
    val chars = encryptedStrings[slot]!!.toCharArray()
    // The first stored char, limited to its low byte, selects the offset subtracted from both
    // starting keys.
    val shift = SUBSTITUTION[chars[0].code and 0xff]
    val mixed = seed xor key
    // Even positions start from the low byte of seed xor key, odd positions from the next byte,
    // each reduced by shift modulo 256; for example a low byte of 5 with a shift of 10 gives -5,
    // then 251.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        // The key is rotated right by 3 within 8 bits and then xored with the char just produced,
        // so each output depends on every earlier char of the same parity; for example 0x10
        // rotates to 0x02.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Results are interned and cached, so later calls for the same slot skip decryption.
    decryptedStrings[slot] = String(chars).intern()
  }
  return decryptedStrings[slot]!!
}

internal suspend fun getEditorStates(session: ClientAppSession, ids: List<TextControlId>): RdPatch {
  val keySeed = 14798208435155L
  val key = keySeed.toInt()
  // Callers must pass at least one id; the check only runs when JVM assertions are enabled.
  assert(ids.isNotEmpty()) { decryptString(2046133770 - 6318, 2046133770 - 15389, key) }
  LOG.warn(decryptString(2046133770 - 6317, 2046133770 - 2691, key) + session.clientId +
           decryptString(2046133770 - 6316, -2046133770 - -22947, key) + ids)

  val patch = try {
    val editorHost = BackendEditorHost.getInstance(session)
    val engine = getEngine(session)
    val sessionName = decryptString(2046133770 - 6315, 2046133770 - 21722, key)
    engine.softAssertThereIsNoActivePatch(decryptString(2046133770 - 6322, -2046133770 - -19741, key))
    // Remembers whether a session was already open, so that cleanup below only closes sessions
    // begun during this call.
    val hadActivePatch = engine.hasActivePatch
    val accumulatedPatch = try {
      engine.openAccumulatingSession(false, sessionName).use { token ->
        val targetArgs = ReflectionTable.noArguments()
        // Both lookups are keyed by keySeed; the second one is invoked on the first one's result
        // and yields the class used to name the logger for per-id failures.
        val targetMethod = ReflectionTable.lookupMethod(27996232536959354L, keySeed)
        val target = try {
          targetMethod.invoke(null, *targetArgs)
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
        val classArgs = ReflectionTable.noArguments()
        val classMethod = ReflectionTable.lookupMethod(5231797469529298L, keySeed)
        val targetClass = try {
          classMethod.invoke(target, *classArgs) as Class<*>
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
        val logger = Logger.getInstance(targetClass)
        // An exception from one synchronizer is logged through that logger and is not rethrown, so
        // buildPatchAndClear still runs and returns whatever was accumulated.
        runCatching {
          token.session.changeScope
          for (id in ids) {
            // Ids whose document has no synchronizer are skipped entirely; the caret state is sent
            // only for ids that also have an editor synchronizer.
            val synchronizer = id.documentId.toSynchronizerOrNull(session) ?: continue
            (synchronizer as? PatchEngineDocumentSynchronizer)?.sendInitialTextChange()
            editorHost.tryGetSynchronizer(id)?.sendInitialCaretState()
          }
        }.getOrLogException(logger)
        token.session.buildPatchAndClear()
      }
    }
    catch (e: Throwable) {
      // If the call fails after opening sessions that are still active, every active session is
      // closed before the exception is rethrown, leaving the engine as it was found.
      if (!hadActivePatch && engine.hasActivePatch) {
        Logger.getInstance(PatchEngine::class.java).error(decryptString(2046133770 - 6325, -2046133770 - -15614, key))
        while (engine.hasActivePatch) {
          engine.closeCurrentSession(decryptString(2046133770 - 6324, -2046133770 - -19728, key) + sessionName)
        }
      }
      throw e
    }
    // The same cleanup runs after success in case use did not close everything opened here.
    if (!hadActivePatch && engine.hasActivePatch) {
      Logger.getInstance(PatchEngine::class.java).error(decryptString(2046133770 - 6319, -2046133770 - -12115, key))
      while (engine.hasActivePatch) {
        engine.closeCurrentSession(decryptString(2046133770 - 6326, 2046133770 - 29199, key) + sessionName)
      }
    }

    // Markup recovery is deferred to the UI thread and skipped if the session was disposed in the
    // meantime.
    application.invokeLater {
      if (session.isDisposed) {
        return@invokeLater
      }
      // Sets merge ids that share a document or editor, so each one is recovered only once.
      val documents = HashSet<Document>()
      val editors = HashSet<Editor>()
      for (id in ids) {
        val synchronizer = id.documentId.toSynchronizerOrNull(session) ?: continue
        documents.add(synchronizer.document)
        val editorSynchronizer = editorHost.tryGetSynchronizer(id) ?: continue
        editors.add(editorSynchronizer.editor)
      }
      val markupHost = BackendMarkupHost.getInstance(session)
      for (document in documents) {
        for (projectSession in session.projectSessions) {
          // A document is recovered once for each project session that has a contributor for it.
          markupHost.getContributor(document, projectSession.project)?.recoverMarkupState()
        }
      }
      for (editor in editors) {
        markupHost.getContributor(editor)?.recoverMarkupState()
      }
    }
    accumulatedPatch
  }
  catch (e: Throwable) {
    // Logs and rethrows, so callers still see the original failure.
    LOG.warn(decryptString(2046133770 - 6330, 2046133770 - 32301, key))
    throw e
  }
  LOG.warn(decryptString(2046133770 - 6323, -2046133770 - -22332, key))
  return patch
}
