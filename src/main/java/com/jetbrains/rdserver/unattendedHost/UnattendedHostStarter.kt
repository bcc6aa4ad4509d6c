/*
 * Starts the IDE as a host for unattended remote development and turns its command line into a
 * running connection. `premain` and `start` run the shared unattended setup before the base
 * `IdeStarter` steps. `openProjectIfNeeded` then sends the launch arguments through
 * `processExternalCommandLine`. That method parses the options, starts unattended mode on the
 * chosen address and port, prints the links, and then either opens the project or postpones the
 * welcome frame. A non-zero exit code in the result makes the application exit. Log and console
 * texts come from a table in the companion object, looked up by `decrypt` with a per-method key
 * and cached after first use.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.getCommandNameFromExtension
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionCalls
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.links.SshLinkStore
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortDefaults
import com.jetbrains.rdserver.ports.StarterPort
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl.Companion.toBooleanWithNumerics
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import io.opentelemetry.api.trace.StatusCode
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException

open class UnattendedHostStarter : IdeStarter() {
  /**
   * When true, `start` logs a warning that includes the command name taken from the extension.
   */
  protected open val isLegacy: Boolean get() = false
  /**
   * Final, so no subclass can make this starter headless.
   */
  final override val isHeadless: Boolean get() = false

  override fun canProcessExternalCommandLine(): Boolean = true

  /**
   * The unattended preparation runs before the base class's `premain`.
   */
  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  override suspend fun start(args: List<String>) {
    // `toInt` keeps only the low 32 bits of the literal, and that value is the key passed to every
    // `decrypt` call in this method.
    val key = 22110046299136L.toInt()
    if (isLegacy) {
      val commandName = getCommandNameFromExtension(this)
      logger.warn(decrypt(-445344435, 445327293, key) + commandName + decrypt(-445344434, 445344350, key))
    }
    // Uses the same `defaultPort` and `cliOptions` that `processExternalCommandLine` later uses,
    // so a subclass that overrides `defaultPort` affects both calls.
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)
    super.start(args)
  }

  override suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
    val key = 31373303331513L.toInt()
    span(decrypt(-1432777743, -1432776455, key)) {
      publisher.appFrameCreated(args)
    }

    // The usage event is recorded in its own coroutine, so it does not delay the command-line
    // processing below.
    coroutineScope.launch {
      LifecycleUsageTriggerCollector.onIdeStart()
    }

    // `currentDirectory` is null here, so relative project paths are made absolute against the
    // process working directory by `ensureAbsolutePath`.
    val result = processExternalCommandLine(args, null)
    val directLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()
    // The success path of `processExternalCommandLine` has already required
    // `remoteDevDirectLink()` to be non-null, so the `!!` is reached only after that check.
    if (result.exitCode == 0) {
      onConnectionInitialized(application.lifetime, directLink!!)
    }
    result.message?.let {
      logger.info(it)
      println(it)
    }

    // Exit is queued with `invokeLater` rather than called in place, so this coroutine finishes
    // before shutdown starts.
    if (result.exitCode != 0) {
      application.invokeLater {
        application.exit(true, true, false)
      }
    }
  }

  /**
   * Used when the `p` option is absent, both for unattended mode and for
   * `UnattendedStarterUtil.start`.
   */
  open val defaultPort: StarterPort
    get() = PortDefaults.DEFAULT

  /**
   * Returns `CliResult.OK` on success. Exit code 3 is returned when startup or project opening
   * throws, and the help result is returned for parse errors or the help-style option.
   * Link-discovery problems don't fail the call: they are collected in `errors` and printed with
   * the links.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    // `methodKey` is used whole as the second argument to `resolveMethod`, and truncated to `Int`
    // as the string key.
    val methodKey = 22843369772264L
    val key = methodKey.toInt()

    // Writes the message and stack trace to stderr between two marker lines, logs the exception,
    // and wraps the same text in a result with exit code 3.
    fun reportStartupException(e: Throwable): CliResult {
      val reportKey = 119207741931098L.toInt()
      val message = e.message
      val stackTrace = e.stackTraceToString()
      val text = decrypt(924618530, -924640361, reportKey) + message + decrypt(924618531, 924615492, reportKey) + stackTrace
      System.err.println(decrypt(924618528, -924644425, reportKey))
      System.err.println(text)
      System.err.println(decrypt(924618529, -924635769, reportKey))
      logStartupException(e)
      return CliResult(3, text)
    }

    val parser = DefaultParser()

    // A `ParseException` ends the method with the help output instead of an exception.
    val commandLine: CommandLine = try {
      parser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      return printHelpAndExitWithError(decrypt(-1561270878, 1561266166, key), cliOptions)
    }
    if (commandLine.hasOption(decrypt(-1561270877, 1561270255, key))) {
      return printHelpAndExitWithError(decrypt(-1561270868, 1561275399, key), cliOptions)
    }
    logger.info(decrypt(-1561270867, -1561265875, key))

    val unattendedModeManager = UnattendedModeManagerImpl.getInstance()

    // A non-numeric `p` value throws `NumberFormatException` out of this method, since the
    // conversion is outside every try block.
    val tcpPort: StarterPort =
      commandLine.getOptionValue('p')?.toInt()?.let { FixedPort(it) } ?: defaultPort
    // Resolved eagerly with `InetAddress.getByName`. Null, when the option is absent, is passed on
    // unchanged to `initUnattendedMode`.
    val host = commandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }

    val errors = ArrayList<String>()
    // Host and user lookups never stop startup: each returns a value plus an optional message, and
    // the messages are shown next to the printed links.
    val sshLinkHost = getSshLinkHost(commandLine)
    sshLinkHost.error?.let { errors.add(it) }
    val sshLinkUser = getSshLinkUser(commandLine)
    sshLinkUser.error?.let { errors.add(it) }

    val sshPort: Int
    val sshPortValue = commandLine.getOptionValue(decrypt(-1561270866, -1561288079, key))?.toInt()
    // Without the SSH port option, port 22 is used and a note is added to `errors`.
    if (sshPortValue == null) {
      val text = decrypt(-1561270865, 1561281944, key)
      logger.trace(text)
      errors.add(text)
      sshPort = 22
    }
    else {
      sshPort = commandLine.getOptionValue(decrypt(-1561270872, 1561266740, key))?.toInt()!!
    }

    // Set when there is no project path to open on startup
    val withoutProject = commandLine.hasOption(decrypt(-1561270871, -1561273397, key)) || commandLine.args.size <= 1
    // Throws `IllegalStateException` when there are more than three positional arguments. Index 0
    // is never read, index 1 is the project location and index 2 is the project link.
    check(commandLine.args.size <= 3) { decrypt(-1561270870, 1561285802, key) }

    val projectLocation = commandLine.args.getOrNull(1).ensureAbsolutePath()
    val projectLink = commandLine.args.getOrNull(2).ensureAbsolutePath()

    // The span covers unattended-mode initialization and link printing only. Project opening below
    // runs after the span has ended.
    val rdctSpan = TelemetryManager.getTracer(RDCT).spanBuilder(decrypt(-1561270859, 1561274445, key)).startSpan()
    try {
      rdctSpan.makeCurrent().use {
        val connectionDetails = try {
          // A failure here returns exit code 3 from inside `use`. The `finally` block still ends
          // the span, but its status is not set to ERROR on this path.
          unattendedModeManager.initUnattendedMode(host, tcpPort)
        }
        catch (e: Throwable) {
          return reportStartupException(e)
        }
        // The process id is printed to stdout as well as logged, so whatever reads the console
        // output can see it.
        val pid = ProcessHandle.current().pid()
        println(decrypt(-1561270864, -1561274654, key) + pid)
        logger.info(decrypt(-1561270863, -1561268267, key) + pid)

        logger.info(decrypt(-1561270862, 1561265480, key) + connectionDetails.address.second)
        // The logged value is the fixed text `***`, not a field of `connectionDetails`.
        logger.info(decrypt(-1561270861, 1561292581, key) + "***")

        val directLink = unattendedModeManager.remoteDevDirectLink()!!

        logger.info(decrypt(-1561270852, 1561273811, key) + directLink)

        val homePath: String = PathManager.getHomePath()
        logger.info(decrypt(-1561270850, -1561269425, key) + homePath)

        // SSH links need a project path. Without one, only the direct link is printed and the SSH
        // link store is left unchanged.
        if (projectLocation != null) {
          logger.info(decrypt(-1561270849, -1561296570, key) + projectLocation)

          val sshLinkDetails =
            SshLinkConnectionDetails(homePath, projectLocation, sshLinkHost.value, sshPort, sshLinkUser.value)
          val sshLinkHttpUrl = RemoteDevProtocolUtil.createHttpUrl(sshLinkDetails.toParams())
          logger.info(decrypt(-1561270856, -1561268405, key) + sshLinkHttpUrl)
          val sshLinkJoinLink = RemoteDevProtocolUtil.createGatewayUrl(sshLinkDetails.toParams())
          logger.info(decrypt(-1561270855, 1561273790, key) + sshLinkJoinLink)

          // The store is updated before printing, so the stored links and the printed links are
          // the same pair.
          SshLinkStore.getInstance().updateLinks(sshLinkHttpUrl, sshLinkJoinLink)
          prettyPrintLinks(directLink, sshLinkHttpUrl, sshLinkJoinLink, errors)
        }
        else {
          logger.info(decrypt(-1561270854, -1561269439, key))
          prettyPrintLinks(directLink, null, null, errors)
        }
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      rdctSpan.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      rdctSpan.end()
    }

    try {
      // Packs one argument and calls the method resolved from the two numeric ids statically (null
      // receiver). The returned string is read as a flag.
      val callArguments = ReflectionCalls.packArguments(decrypt(-1561270853, 1561294635, key))
      val method = ReflectionCalls.resolveMethod(-3022199982265180902L, methodKey)
      val flagValue = try {
        method.invoke(null, *callArguments) as String?
      }
      catch (e: InvocationTargetException) {
        // Unwrapping makes the outer catch and `reportStartupException` see the real cause instead
        // of the reflection wrapper.
        throw e.targetException
      }

      // Only an explicit true, as read by `toBooleanWithNumerics`, shows the dialog.
      // `invokeAndWait` blocks this method until the dialog is closed.
      if (flagValue.toBooleanWithNumerics() == true) {
        application.invokeAndWait {
          val dialogKey = 60071648573320L.toInt()
          MessagesService.getInstance()
            .showMessageDialog(project = null,
                               message = decrypt(-2059008259, 2058988226, dialogKey),
                               title = decrypt(-2059008258, -2058995754, dialogKey),
                               options = arrayOf(decrypt(-2059008260, 2059005248, dialogKey)),
                               icon = null,
                               doNotAskOption = null)
        }
      }

      // Either condition skips project opening. The welcome frame is postponed on the UI thread
      // instead.
      if (withoutProject || projectLocation == null) {
        application.invokeLater {
          LuxHostService.instance.postponeWelcomeFrameShowing()
        }
      }
      else {
        // Status renewal starts before the project is opened. The project link, which may be null,
        // is stored on the project under `UNATTENDED_HOST_PROJECT_LINK_KEY`.
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
        val project = unattendedModeManager.openProject(projectLocation)
        project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, projectLink)
        logger.info(decrypt(-1561270908, 1561289542, key) + projectLocation +
                    decrypt(-1561270907, 1561283539, key) + project.basePath)
      }
    }
    catch (e: Throwable) {
      return reportStartupException(e)
    }

    return CliResult.OK
  }

  /**
   * Hook called by `openProjectIfNeeded` after a zero exit code, with the application lifetime and
   * the direct link. It does nothing here.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {}

  /**
   * An explicit option wins and carries no message. Otherwise the detected address is used, along
   * with a trace-level note that is returned as the error. If detection throws, the message stays
   * null and a fixed fallback host is returned.
   */
  private fun getSshLinkHost(commandLine: CommandLine): OptionWithError {
    val key = 94582635789989L.toInt()
    var hostname: String? = commandLine.getOptionValue(decrypt(-1134014516, -1134015906, key))
    if (hostname != null) {
      return OptionWithError(hostname)
    }

    var error: String? = null
    try {
      hostname = getSshHostAddress()
      error = decrypt(-1134014513, 1134020098, key) + hostname + decrypt(-1134014514, 1134006161, key)
      logger.trace(error)
    }
    catch (e: IllegalStateException) {
      logger.warn(decrypt(-1134014527, 1134020325, key) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decrypt(-1134014528, -1134026977, key), e)
    }

    if (hostname == null) {
      hostname = decrypt(-1134014525, -1134007827, key)
    }

    return OptionWithError(hostname, error)
  }

  /**
   * Follows the same precedence as `getSshLinkHost`: option, then detected user name with a note,
   * then a fixed fallback with no message.
   */
  private fun getSshLinkUser(commandLine: CommandLine): OptionWithError {
    val key = 33381507595041L.toInt()
    var user: String? = commandLine.getOptionValue(decrypt(1021758022, 1021756369, key))
    if (user != null) {
      return OptionWithError(user)
    }

    var error: String? = null
    try {
      user = getUserName()
      error = decrypt(1021758017, -1021747994, key) + user + decrypt(1021758016, -1021754118, key)
      logger.trace(error)
    }
    catch (e: IllegalStateException) {
      logger.warn(decrypt(1021758019, -1021768423, key) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decrypt(1021758018, -1021754525, key), e)
    }

    if (user == null) {
      user = decrypt(1021758045, 1021742578, key)
    }

    return OptionWithError(user, error)
  }

  /**
   * `ProcessCanceledException` is tested before `ControlFlowException`, so it gets its own message
   * even if it also matches the second branch. Neither of these two branches logs a stack trace.
   */
  private fun logStartupException(t: Throwable) {
    val key = 119591735922455L.toInt()
    when (t) {
      is ProcessCanceledException -> logger.error(decrypt(-1628422550, 1628416507, key))
      is ControlFlowException -> logger.error(decrypt(-1628422551, 1628410643, key))
      else -> logger.error(decrypt(-1628422552, 1628423753, key), t)
    }
  }

  companion object {
    /**
     * Declaration order matters. Both arrays must be initialized before `cliPrefix` and
     * `canonicalCommandName` call `decrypt`, because companion properties are initialized top to
     * bottom.
     */
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    /**
     * Cache parallel to `encryptedStrings`, with the same 62 slots. A slot is filled on the first
     * `decrypt` for it.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(62)

    @JvmField
    val cliPrefix: String = decrypt(996481742, -996479117, 32312035453886L.toInt())
    @JvmField
    val canonicalCommandName: String = decrypt(996481743, 996491960, 32312035453886L.toInt())

    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    /**
     * Equals 300 × 1000 = 300000.
     */
    private const val RENEW_TIMEOUT = 300L * 1000

    /**
     * Null passes through. A relative path is resolved against the process working directory, so
     * `proj` run from `/work` becomes `/work/proj`.
     */
    private fun String?.ensureAbsolutePath(): String? {
      val projectParam = this ?: return null
      return Paths.get(projectParam).toAbsolutePath().toString()
    }

    // Splits the length-prefixed string data into entries and unmasks each of them
    private fun loadEncryptedStrings(): Array<String?> {
      // Fills entries in order across two passes over the data. The first pass starts with a
      // 4-char entry and mask 86. The second starts with a 43-char entry and mask 83, and
      // `lastPart` stops the loop after it.
      val strings = arrayOfNulls<String>(62)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 4
      // Starts at -1 because it is incremented before each read. After an entry, it lands on that
      // entry's length character, and the next increment skips it. For example, a 4-char entry at
      // 0..3 puts `position` at 4, and the next entry is read from 5.
      var position = -1
      var mask = 86
      var lastPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with the pass mask combined with a position mask that repeats
          // every 7 characters.
          chars[index] = (chars[index].code xor (mask xor stringMask(index % 7))).toChar()
          index++
        }
        while (index < chars.size)
        // An index past 61 would throw, so the data may hold at most 62 entries in total.
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        if (lastPart) {
          break
        }
        data = ""
        length = data.length
        chunkLength = 43
        position = -1
        mask = 83
        lastPart = true
      }
      return strings
    }

    /**
     * `index % 7` is in the range 0..6, so the `else` branch covers only 6.
     */
    private fun stringMask(position: Int): Int = when (position) {
      0 -> 52
      1 -> 64
      2 -> 123
      3 -> 6
      4 -> 20
      5 -> 124
      else -> 67
    }

    // Decodes an entry of the string table once and caches the result
    private fun decrypt(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept, and the result must land in 0..61, the size of both arrays.
      val slot = (index xor key xor 0x314c) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first stored character selects the shift that offsets both starting
        // keys.
        val shift = decryptionShift(chars[0].code and 0xff)
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        // Wraps a negative key back into 0..255. For example, a low byte of 10 with a shift of 30
        // gives -20, which becomes 236.
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key starts from bits 8..15 of `seed xor key`.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The next key for the same parity is the current key rotated right by 3 within 8
            // bits, XORed with the decoded character. For example, 1 rotates to 32 before that
            // XOR. Even and odd positions therefore use two separate key chains.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interned and cached, so later calls for the same slot return the same instance without
        // decoding again.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }

    /**
     * The argument is always masked to 0..255 by its caller, so the `else` branch handles only
     * 255.
     */
    private fun decryptionShift(value: Int): Int = when (value) {
      0 -> 19; 1 -> 113; 2 -> 11; 3 -> 13; 4 -> 168; 5 -> 95; 6 -> 239; 7 -> 243
      8 -> 229; 9 -> 252; 10 -> 114; 11 -> 98; 12 -> 214; 13 -> 31; 14 -> 48; 15 -> 181
      16 -> 25; 17 -> 122; 18 -> 82; 19 -> 137; 20 -> 235; 21 -> 1; 22 -> 150; 23 -> 89
      24 -> 215; 25 -> 86; 26 -> 18; 27 -> 84; 28 -> 68; 29 -> 17; 30 -> 152; 31 -> 177
      32 -> 45; 33 -> 144; 34 -> 201; 35 -> 236; 36 -> 127; 37 -> 205; 38 -> 209; 39 -> 218
      40 -> 157; 41 -> 74; 42 -> 155; 43 -> 191; 44 -> 134; 45 -> 232; 46 -> 61; 47 -> 4
      48 -> 88; 49 -> 230; 50 -> 102; 51 -> 245; 52 -> 198; 53 -> 47; 54 -> 26; 55 -> 254
      56 -> 70; 57 -> 213; 58 -> 227; 59 -> 210; 60 -> 22; 61 -> 174; 62 -> 23; 63 -> 183
      64 -> 69; 65 -> 148; 66 -> 54; 67 -> 233; 68 -> 189; 69 -> 39; 70 -> 126; 71 -> 101
      72 -> 185; 73 -> 231; 74 -> 166; 75 -> 234; 76 -> 146; 77 -> 5; 78 -> 188; 79 -> 67
      80 -> 109; 81 -> 197; 82 -> 40; 83 -> 208; 84 -> 222; 85 -> 76; 86 -> 211; 87 -> 179
      88 -> 51; 89 -> 202; 90 -> 241; 91 -> 130; 92 -> 184; 93 -> 136; 94 -> 85; 95 -> 154
      96 -> 2; 97 -> 118; 98 -> 49; 99 -> 106; 100 -> 78; 101 -> 96; 102 -> 142; 103 -> 80
      104 -> 116; 105 -> 0; 106 -> 180; 107 -> 72; 108 -> 138; 109 -> 83; 110 -> 178; 111 -> 220
      112 -> 242; 113 -> 117; 114 -> 3; 115 -> 161; 116 -> 206; 117 -> 200; 118 -> 151; 119 -> 21
      120 -> 186; 121 -> 204; 122 -> 108; 123 -> 190; 124 -> 36; 125 -> 139; 126 -> 9; 127 -> 159
      128 -> 12; 129 -> 75; 130 -> 27; 131 -> 90; 132 -> 240; 133 -> 55; 134 -> 176; 135 -> 217
      136 -> 107; 137 -> 173; 138 -> 7; 139 -> 65; 140 -> 132; 141 -> 52; 142 -> 253; 143 -> 224
      144 -> 87; 145 -> 247; 146 -> 24; 147 -> 58; 148 -> 226; 149 -> 123; 150 -> 53; 151 -> 158
      152 -> 15; 153 -> 167; 154 -> 37; 155 -> 91; 156 -> 221; 157 -> 60; 158 -> 131; 159 -> 79
      160 -> 128; 161 -> 199; 162 -> 99; 163 -> 119; 164 -> 147; 165 -> 244; 166 -> 133; 167 -> 203
      168 -> 149; 169 -> 43; 170 -> 33; 171 -> 93; 172 -> 135; 173 -> 112; 174 -> 219; 175 -> 140
      176 -> 94; 177 -> 63; 178 -> 103; 179 -> 110; 180 -> 57; 181 -> 153; 182 -> 6; 183 -> 193
      184 -> 228; 185 -> 124; 186 -> 207; 187 -> 237; 188 -> 66; 189 -> 62; 190 -> 249; 191 -> 216
      192 -> 32; 193 -> 56; 194 -> 141; 195 -> 125; 196 -> 71; 197 -> 97; 198 -> 92; 199 -> 194
      200 -> 29; 201 -> 46; 202 -> 34; 203 -> 28; 204 -> 8; 205 -> 104; 206 -> 251; 207 -> 175
      208 -> 163; 209 -> 41; 210 -> 172; 211 -> 105; 212 -> 246; 213 -> 100; 214 -> 171; 215 -> 38
      216 -> 195; 217 -> 42; 218 -> 20; 219 -> 223; 220 -> 50; 221 -> 212; 222 -> 182; 223 -> 77
      224 -> 225; 225 -> 169; 226 -> 165; 227 -> 192; 228 -> 248; 229 -> 30; 230 -> 14; 231 -> 16
      232 -> 115; 233 -> 73; 234 -> 44; 235 -> 143; 236 -> 156; 237 -> 121; 238 -> 120; 239 -> 255
      240 -> 111; 241 -> 145; 242 -> 35; 243 -> 162; 244 -> 10; 245 -> 187; 246 -> 64; 247 -> 59
      248 -> 160; 249 -> 164; 250 -> 129; 251 -> 238; 252 -> 81; 253 -> 170; 254 -> 196
      else -> 250
    }
  }
}
