/*
 * Gathers diagnostic logs on the backend, packs them into a temporary zip archive and, on request,
 * sends that archive to a client session. collectLogsBackend first pulls log archives from remote
 * client sessions concurrently (when asked), then zips the backend log directory and each client
 * archive under unique folder names. getLogsFromBackend asks a non-owner requester for
 * confirmation in a dialog, builds the archive, hands it to the session's transmission host and
 * deletes it once the transfer ends. Shown and logged texts are resolved through two string tables
 * whose entries are decoded on first use and cached.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.IdeBundle
import com.intellij.idea.AppMode
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.mapConcurrent
import com.intellij.platform.util.progress.indeterminateStep
import com.intellij.platform.util.progress.itemStep
import com.intellij.platform.util.progress.reportProgress
import com.intellij.remoteDev.util.addAllFromZip
import com.intellij.util.application
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rdserver.SplitBackendBundle
import java.io.File
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

/**
 * Shared by archiveUserLogs and getLogsFromBackend; the category comes from the
 * BackendDiagnosticsHost class.
 */
internal val logger: Logger = logger<BackendDiagnosticsHost>()

/**
 * Returns a new temporary zip that the caller must remove (getLogsFromBackend does so after
 * sending it). Client logs are gathered before the temp file is created, so cancelling that first
 * step throws before any archive exists.
 */
suspend fun collectLogsBackend(project: Project?, collectClientLogs: Boolean): File {
  val stringKey = 97783715387718L.toInt()
  // Only the client collection step can be cancelled; the archiving step below is started with
  // cancellable = false.
  val userLogs = if (collectClientLogs) withProgress(project, IdeBundle.message(decodeString(194901090 + 46137, 194901090 + 48797, stringKey)),
                                                     cancellable = true) {
    collectClientLogs()
  }
                 else {
                   emptyList()
                 }

  // The archive name prefix depends on whether this process runs as a remote development host.
  val zipName = if (AppMode.isRemoteDevHost()) decodeString(194901090 + 46135, 194901090 + 47597, stringKey)
                else decodeString(194901090 + 46134, -194901090 - 41489, stringKey)
  // The formatted current time is appended to the prefix so archives from repeated collections
  // carry different names; the trailing true asks FileUtil to delete the file when the JVM exits.
  val time = SimpleDateFormat(decodeString(194901090 + 46141, 194901090 + 57288, stringKey)).format(Date())
  val zipFile = FileUtil.createTempFile(zipName + decodeString(194901090 + 46140, -194901090 - 40907, stringKey) + time,
                                        decodeString(194901090 + 46139, -194901090 - 45946, stringKey), true)

  withProgress(project, IdeBundle.message(decodeString(194901090 + 46129, -194901090 - 51592, stringKey)), cancellable = false)  {
    // Zipping reads and writes files, so it runs on the IO dispatcher rather than the caller's
    // context.
    withContext(Dispatchers.IO) {
      val zip = Compressor.Zip(zipFile)
      try {
        // The whole backend log directory becomes one top-level folder named after the directory,
        // sanitized for use as an entry name.
        val backendPath = Path.of(PathManager.getLogPath())
        val backendLogName = FileUtil.sanitizeFileName(backendPath.fileName.toString())
        zip.addDirectory(backendLogName, backendPath)

        val nameGenerator = UniqueNameGenerator()
        // Registering the backend folder name first means a client whose sanitized name equals it
        // gets a different generated name, so its files don't land in the backend folder.
        nameGenerator.addExistingName(backendLogName)
        archiveUserLogs(userLogs, nameGenerator, zip)
      }
      finally {
        // The archive is closed even when adding entries fails; the exception still propagates to
        // the caller.
        zip.close()
      }
    }
  }

  return zipFile
}

/**
 * With a project, the action runs under a background progress indicator with the given title;
 * without one, it runs in a plain coroutineScope with no visible progress and the cancellable flag
 * has no effect.
 */
private suspend fun <T> withProgress(project: Project?,
                                     @Nls title: String,
                                     cancellable: Boolean,
                                     action: suspend CoroutineScope.() -> T): T {
  return if (project != null) {
    withBackgroundProgress(project, title, cancellable, action)
  }
  else {
    coroutineScope(action)
  }
}

/**
 * Produces one triple per remote client app session: on success the received archive, the session
 * name and null; on LogTransmissionException a null file, the session name and the exception
 * message. Other exceptions propagate out of the whole collection.
 */
private suspend fun collectClientLogs(): List<Triple<File?, @NlsSafe String, @NlsSafe String?>> {
  val currentSession = application.currentSession
  // When the request comes from a remote session, that session's own client is left out of the
  // list.
  val excludedId = if (currentSession.isRemote) currentSession.clientId else null
  // Remote sessions are gathered from every project the current session belongs to; distinct keeps
  // a client app session that joined several projects only once.
  val sessions = currentSession.projectSessions
    .flatMap { ClientSessionsManager.getProjectSessions(it.project, ClientKind.REMOTE) }
    .filter { it.clientId != excludedId }
    .map { it.appSession }
    .distinct()
  // Progress is sized by the session count and each client advances one item step; mapConcurrent
  // fetches all clients in parallel, and an empty list yields an empty result.
  return reportProgress(sessions.size) { reporter ->
    sessions.mapConcurrent { session ->
      reporter.itemStep {
        try {
          Triple<File?, String, String?>(getLogsFromClient(session), session.name, null)
        }
        catch (e: LogTransmissionException) {
          Triple<File?, String, String?>(null, session.name, e.message)
        }
      }
    }
  }.toList()
}

/**
 * Each entry gets its own folder named from its sanitized client name, made unique against the
 * names already taken; two clients both called "guest" end up in two different folders. A received
 * archive is copied in and its temporary file removed, and an error message is logged without
 * stopping the remaining entries.
 */
internal fun archiveUserLogs(
  userLogs: List<Triple<File?, String, String?>>,
  prefixGenerator: UniqueNameGenerator,
  compressor: Compressor.Zip
) {
  val stringKey = 109038926417011L.toInt()
  for ((file, clientPath, error) in userLogs) {
    val archivedName = prefixGenerator.generateUniqueName(FileUtil.sanitizeFileName(clientPath))

    if (file != null) {
      // Entries of the client's archive are copied under the client folder rather than nesting the
      // zip itself.
      compressor.addAllFromZip(file.toPath(), archivedName)
      file.toPath().deleteTempDirectory()
    }

    if (error != null) {
      logger.error(decodeString(-1703254650 - 42982, 1703254650 + 36986, stringKey) + clientPath +
                   decodeString(-1703254650 - 42981, -1703254650 - 28606, stringKey) + error)
    }
  }
}

/**
 * Reads the project fingerprint file through FingerprintJsonManager and keeps only the fingerprint
 * value of each record.
 */
fun getFingerprints(): FingerprintsData {
  val fingerprintJsonManager = FingerprintJsonManager()
  return FingerprintsData(
    fingerprintJsonManager
      .getFingerprints(fingerprintJsonManager.projectFingerprintFilePath, true)
      .map { it.fingerprint }
  )
}

/**
 * Returns null when the user declines or when anything fails; otherwise returns the request name
 * and UUID right away, since sendFileAsync completes later.
 */
suspend fun getLogsFromBackend(projectId: RdProjectId?, session: ClientAppSession): LogFileData? {
  val stringKey = 56685996748393L.toInt()
  logger.info(decodeString(1018413900 - 25512, 1018413900 - 40477, stringKey))
  val clientDescription = session.name

  if (!askForLogCollection(projectId, session, clientDescription)) {
    return null
  }

  try {
    val project = projectId?.toProject()
    val file = collectLogsBackend(project, collectClientLogs = true)
    // The transmission host is read on the EDT.
    val diagnosticsHost = withContext(Dispatchers.EDT) { session.transmissionHost }

    // A fresh random UUID identifies this transfer and is returned to the requester in
    // LogFileData.
    val request = FileTransmissionRequest(decodeString(1018413900 - 25511, -1018413900 + 19793, stringKey), UUID.randomUUID())
    val sendFileFuture = diagnosticsHost.sendFileAsync(file, request)
    // the temporary archive is removed once the transfer has finished, successfully or not
    sendFileFuture.handleAsync { _, _ ->
      file.toPath().deleteTempDirectory()
    }
    return LogFileData(request.name, request.uuid)
  }
  catch (t: Throwable) {
    // Any failure while collecting or starting the transfer is logged as a warning and reported as
    // null.
    logger.warn(decodeString(1018413900 - 25509, 1018413900 - 36671, stringKey), t)
  }
  return null
}

/**
 * The session owner is approved without asking. For any other session an OK/Cancel warning dialog,
 * naming the client and the backend log path, is shown on the EDT under the local client id; only
 * OK yields true.
 */
private suspend fun askForLogCollection(
  projectId: RdProjectId?,
  session: ClientAppSession,
  clientDescription: String
): Boolean {

  if (session.isOwner) {
    return true
  }
  return withContext(Dispatchers.EDT + ClientId.localId.asContextElement()) {
    writeIntentReadAction {
      val stringKey = 82855226643949L.toInt()
      val project = projectId?.toProject()
      val result = Messages.showOkCancelDialog(
        project,
        SplitBackendBundle.message(DialogStrings.decode(-1012515750 - 24034, -1012515750 - 25912, stringKey),
                                   clientDescription, PathManager.getLogPath()),
        PlatformSplitBundle.message(DialogStrings.decode(-1012515750 - 24032, 1012515750 + 27384, stringKey)),
        SplitBackendBundle.message(DialogStrings.decode(-1012515750 - 24029, -1012515750 - 32234, stringKey)),
        CommonBundle.getCancelButtonText(),
        Messages.getWarningIcon()
      )
      result == Messages.OK
    }
  }
}

/**
 * A null answer from the client's diagnostics host is turned into LogTransmissionException, which
 * collectClientLogs records as that client's error entry instead of failing the whole collection.
 */
internal suspend fun getLogsFromClient(session: ClientAppSession): File {
  val stringKey = 127592315019275L.toInt()
  val diagnosticsHost = BackendDiagnosticsHost.getInstance(session)

  val clientDescription = session.name
  val logsRequest = diagnosticsHost.getLog() ?:
                    throw LogTransmissionException(decodeString(1721473380 + 63583, -1721604450 + 54067, stringKey))

  // The transfer itself runs under an indeterminate progress step, since its size isn't known in
  // advance.
  return indeterminateStep(IdeBundle.message(decodeString(1721473380 + 63580, -1721604450 + 56554, stringKey))) {
    transmitLog(logsRequest, clientDescription, session)
  }
}

// Packed string table of this file: chunks are unpacked once, entries are decoded on first use and cached.
private val packedStrings: Array<String?> = arrayOfNulls<String>(24).also { table ->
  val next = unpackStrings(table, 0, "", 34, 6, intArrayOf(31, 76, 107, 95, 113, 108, 26))
  // The second chunk starts at the index returned by the first, so both fill one 24-slot table in
  // order.
  unpackStrings(table, next, "", 32, 76, intArrayOf(31, 76, 107, 95, 113, 108, 26))
}

/**
 * Decoded results, index-aligned with packedStrings; a null slot means that entry hasn't been
 * decoded yet.
 */
private val decodedStrings = arrayOfNulls<String>(24)

/**
 * 256 offsets indexed by the low byte of an entry's first packed character; decodeEntry subtracts
 * the chosen offset from both key bytes.
 */
private val STRING_SHIFTS = intArrayOf(
  250, 230, 224, 50, 212, 193, 149, 167, 19, 169,
  116, 185, 68, 184, 35, 247, 92, 198, 121, 200,
  191, 120, 127, 192, 206, 63, 219, 37, 148, 78,
  23, 124, 238, 115, 227, 4, 154, 104, 33, 14,
  245, 166, 228, 45, 52, 0, 231, 41, 96, 122,
  98, 53, 7, 6, 195, 143, 32, 40, 1, 240,
  49, 213, 113, 71, 110, 112, 72, 12, 207, 84,
  101, 211, 48, 69, 118, 160, 197, 5, 232, 239,
  199, 137, 129, 165, 47, 39, 135, 234, 155, 225,
  174, 44, 249, 253, 93, 11, 235, 183, 107, 130,
  54, 145, 187, 22, 82, 243, 150, 26, 42, 188,
  81, 226, 80, 88, 85, 180, 252, 131, 114, 25,
  205, 246, 153, 31, 138, 36, 13, 220, 173, 10,
  61, 201, 59, 30, 90, 24, 94, 217, 3, 99,
  89, 251, 162, 141, 139, 102, 58, 83, 236, 159,
  64, 177, 57, 178, 157, 221, 9, 55, 136, 126,
  179, 248, 128, 17, 79, 203, 76, 237, 214, 70,
  97, 208, 156, 65, 222, 134, 109, 100, 21, 158,
  133, 16, 132, 91, 175, 168, 8, 18, 29, 103,
  74, 144, 172, 147, 152, 95, 43, 210, 151, 161,
  223, 86, 38, 163, 105, 164, 229, 20, 119, 34,
  108, 15, 182, 27, 106, 170, 244, 215, 202, 241,
  140, 186, 123, 77, 176, 189, 62, 51, 2, 181,
  75, 209, 60, 255, 204, 194, 218, 87, 233, 196,
  46, 190, 146, 111, 56, 125, 171, 142, 67, 242,
  28, 216, 66, 73, 254, 117
)

// Strings shown in the log collection dialog, kept in their own table
private object DialogStrings {
  // Filled at object initialization in the same way as packedStrings, with two chunks sharing one
  // 5-slot table.
  private val packed: Array<String?> = arrayOfNulls<String>(5).also { table ->
    val next = unpackStrings(table, 0, "", 47, 7, intArrayOf(56, 85, 32, 23, 42, 104, 57))
    unpackStrings(table, next, "", 24, 19, intArrayOf(56, 85, 32, 23, 42, 104, 57))
  }

  // Cache of decoded dialog strings, index-aligned with packed.
  private val decoded = arrayOfNulls<String>(5)

  // Offsets used by decodeEntry for this table, indexed the same way as STRING_SHIFTS.
  private val shifts = intArrayOf(
    207, 7, 86, 104, 253, 87, 243, 190, 91, 225,
    179, 251, 157, 60, 213, 136, 255, 32, 130, 234,
    127, 14, 23, 153, 171, 121, 2, 211, 134, 105,
    89, 154, 85, 137, 163, 101, 65, 229, 40, 5,
    198, 232, 226, 214, 164, 193, 247, 108, 80, 174,
    55, 128, 218, 170, 139, 115, 53, 188, 113, 158,
    199, 150, 117, 161, 30, 196, 10, 201, 142, 141,
    12, 152, 61, 71, 155, 236, 75, 22, 129, 145,
    183, 26, 244, 149, 45, 50, 176, 131, 19, 39,
    187, 41, 52, 220, 102, 95, 59, 178, 248, 48,
    166, 162, 140, 172, 165, 37, 46, 63, 245, 210,
    1, 29, 107, 49, 120, 92, 83, 17, 124, 250,
    97, 112, 34, 212, 90, 76, 156, 123, 79, 82,
    16, 160, 227, 54, 249, 159, 238, 58, 184, 206,
    197, 68, 177, 125, 192, 182, 217, 42, 202, 209,
    144, 189, 231, 93, 72, 204, 181, 126, 99, 98,
    96, 222, 77, 38, 15, 43, 208, 106, 228, 242,
    147, 88, 175, 223, 180, 146, 169, 100, 51, 246,
    28, 33, 219, 132, 241, 3, 31, 237, 69, 103,
    57, 239, 185, 133, 18, 81, 138, 254, 56, 111,
    200, 36, 8, 119, 9, 13, 143, 122, 44, 66,
    62, 230, 233, 203, 64, 252, 21, 109, 114, 6,
    27, 118, 67, 20, 110, 11, 148, 205, 0, 168,
    215, 24, 25, 116, 235, 240, 221, 173, 70, 47,
    191, 135, 151, 78, 73, 84, 35, 216, 94, 4,
    74, 186, 224, 167, 195, 194
  )

  // The table index is id xor key xor a fixed constant, cut to 16 bits; it must land in 0..4 or
  // the array access throws. salt xor key becomes the two-byte mix.
  fun decode(id: Int, salt: Int, key: Int): String =
    decodeEntry(packed, decoded, shifts, (id xor key xor 0xffffcb94.toInt()) and 0xffff, salt xor key)
}

// Splits length-prefixed chunks of data into table entries, starting at start; returns the next free index
private fun unpackStrings(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int, mask: IntArray): Int {
  // Each entry's characters are XORed with key xor mask[j % 7]; with key 6 and mask[0] = 31, the
  // first character is XORed with 25. After an entry, the next character holds the length of the
  // following one, and the loop ends when the data is used up.
  var index = start
  var length = firstLength
  var offset = -1
  while (true) {
    // Starting at -1 makes the first entry begin at 0, since it has no leading length character;
    // later increments step over each length character.
    offset++
    val chars = data.substring(offset, offset + length).toCharArray()
    for (j in chars.indices) {
      chars[j] = (chars[j].code xor (key xor mask[j % 7])).toChar()
    }
    table[index++] = String(chars).intern()
    offset += length
    if (offset >= data.length) {
      return index
    }
    length = data[offset].code
  }
}

/**
 * The table index is id xor key xor 0x71dd, cut to 16 bits; salt xor key becomes the mix whose two
 * low bytes seed the decoding.
 */
private fun decodeString(id: Int, salt: Int, key: Int): String =
  decodeEntry(packedStrings, decodedStrings, STRING_SHIFTS, (id xor key xor 0x71dd) and 0xffff, salt xor key)

/**
 * A cached result is returned at once. Otherwise the low byte of mix minus the shift seeds even
 * positions and the second byte minus the shift seeds odd ones, wrapped into 0..255: a low byte of
 * 16 with shift 40 gives 16 - 40 + 256 = 232.
 */
private fun decodeEntry(packed: Array<String?>, decoded: Array<String?>, shifts: IntArray, index: Int, mix: Int): String {
  decoded[index]?.let { return it }
  // The slot must already have been filled by unpackStrings; an empty slot throws here.
  val chars = packed[index]!!.toCharArray()
  // The shift is picked from the first packed character before any character is decoded.
  val shift = shifts[chars[0].code and 0xff]
  var even = (mix and 0xff) - shift
  if (even < 0) {
    even += 256
  }
  var odd = ((mix and 0xffff) ushr 8) - shift
  if (odd < 0) {
    odd += 256
  }
  for (j in chars.indices) {
    if (j % 2 == 0) {
      chars[j] = (chars[j].code xor even).toChar()
      // After each character its parity's key is rotated right by 3 within 8 bits and XORed with
      // the decoded character, so every key depends on the earlier decoded characters of the same
      // parity.
      even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
    }
    else {
      chars[j] = (chars[j].code xor odd).toChar()
      odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
    }
  }
  val result = String(chars).intern()
  // Storing the interned result means later calls with the same index skip decoding entirely.
  decoded[index] = result
  return result
}
