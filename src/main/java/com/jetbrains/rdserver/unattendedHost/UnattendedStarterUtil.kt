/*
 * Prepares and launches the unattended remote-development mode of the IDE. premain runs early: it
 * reads a configured value through a method resolved by reflection, decides whether to override
 * the new-UI setting for this session, and switches the manager into unattended mode. It also sets
 * needsToStoreNewUiInStart, which start reads later, so premain must run before start. start
 * applies the initial configuration, parses the command line for a port and a listen host, records
 * the arguments the restarter should reuse, then initializes the manager inside a telemetry span
 * and prints the direct link. All literal text comes from decodeString, which decodes table
 * entries on first use and caches them.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.helpers.useWithScope
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionTable
import com.jetbrains.rdserver.ports.FixedPortSource
import com.jetbrains.rdserver.ports.PortSource
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl

import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import kotlin.io.path.exists

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

object UnattendedStarterUtil {
  // String table, stored as length-prefixed XOR-encoded chunks.
  private val encodedStrings: Array<String?> = arrayOfNulls<String>(32).also { table ->
    val count = unpackChunks("", 25, 14, table, 0)
    unpackChunks("", 4, 66, table, count)
  }
  /**
   * A cache indexed by the same slot as encodedStrings; a null entry means that slot has not been
   * decoded yet.
   */
  private val decodedStrings = arrayOfNulls<String>(32)

  private val logger: Logger = logger<UnattendedStarterUtil>()

  /**
   * Becomes true only when premain overrides the new-UI value to one that differs from the current
   * state; start then writes that value back on the EDT.
   */
  internal var needsToStoreNewUiInStart = false

  internal fun premain() {
    val seed = 112216872296669L
    val configuredArguments = ReflectionTable.packArguments(decodeString(2033195805, 2033221139, seed.toInt()))
    val configuredGetter = ReflectionTable.resolveMethod(-6756648581746448081L, seed)
    // An InvocationTargetException is unwrapped so callers see the exception the invoked method
    // threw, not the reflection wrapper.
    val configuredValue = try {
      configuredGetter.invoke(null, *configuredArguments) as String?
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // A null result means there is no usable explicit value, and control falls through to the
    // config-directory check.
    var newUiValue = UnattendedModeManagerImpl.toBooleanWithNumerics(configuredValue)
    if (newUiValue != null) {
      logger.info(decodeString(2033195804, 2033214801, seed.toInt()) + newUiValue + decodeString(2033195807, -2033204134, seed.toInt()))
    }
    // Without an explicit value, the new UI is enabled when the config-dir entry does not exist.
    else if (!PathManager.getConfigDir().resolve(decodeString(2033195806, -2033200745, seed.toInt())).exists()) {
      logger.info(decodeString(2033195800, -2033217564, seed.toInt()))
      newUiValue = true
    }

    // Overriding only on a real difference keeps needsToStoreNewUiInStart false when the chosen
    // value already matches the running UI.
    if (newUiValue != null && newUiValue != ExperimentalUI.isNewUI()) {
      NewUiValue.overrideNewUiForOneRemDevSession(newUiValue)
      needsToStoreNewUiInStart = true
    }
    // Unattended mode is switched on whatever the new-UI outcome was.
    UnattendedModeManagerImpl.getInstance().setUnattendedMode(true)
  }

  /**
   * Makes up to three reflective calls through the same resolved method id, each with its own
   * argument pair; the first runs only when shouldTrustAllProjects is set. Each call rethrows the
   * underlying exception, so one failure skips the later calls and aborts start.
   */
  private fun setupInitialConfiguration() {
    val seed = 18425698472347L
    logger.info(decodeString(-288757155, -288775339, seed.toInt()))
    if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
      val trustArguments = ReflectionTable.packArguments(decodeString(-288757156, -288752183, seed.toInt()),
                                                         decodeString(-288757165, -288765917, seed.toInt()))
      val trustMethod = ReflectionTable.resolveMethod(6098057678490154087L, seed)
      try {
        trustMethod.invoke(null, *trustArguments)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
    val firstArguments = ReflectionTable.packArguments(decodeString(-288757166, 288755019, seed.toInt()),
                                                       decodeString(-288757167, -288766315, seed.toInt()))
    val firstMethod = ReflectionTable.resolveMethod(6098057678490154087L, seed)
    try {
      firstMethod.invoke(null, *firstArguments)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    val secondArguments = ReflectionTable.packArguments(decodeString(-288757168, 288769644, seed.toInt()),
                                                        decodeString(-288757161, 288776980, seed.toInt()))
    val secondMethod = ReflectionTable.resolveMethod(6098057678490154087L, seed)
    try {
      secondMethod.invoke(null, *secondArguments)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }


  /**
   * With stopAtNonOption set to true, commons-cli stops at the first token it does not recognize
   * and keeps it and everything after it as leftover args. The recognized remote-dev options are
   * dropped and the rest is returned.
   */
  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val parser = DefaultParser()
    val options = buildCommonRemoteModeCliOptions()
    return parser.parse(options, args.toTypedArray(), true).args
  }

  internal suspend fun start(defaultPort: PortSource, args: List<String>, overrideOptionSet: Options? = null) {
    val seed = 28199540779470L
    // Headless hosts activate the icon manager here, before the configuration and UI code below
    // can touch icons.
    if (application.isHeadlessEnvironment) {
      IconManager.activate(null)
    }
    setupInitialConfiguration()
    CustomInstallPathHelper.checkPath()
    if (needsToStoreNewUiInStart) {
      // Runs on the EDT with any modality so the write is not held back by an open modal dialog;
      // it stores the value premain overrode for this session.
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        ExperimentalUI.setNewUI(ExperimentalUI.isNewUI())
      }
    }
    // With a caller-supplied option set, stopAtNonOption is false, so commons-cli rejects
    // unrecognized options instead of passing them through. The default set tolerates them, as in
    // stripRemoteDevArguments.
    val cmd = DefaultParser().parse(overrideOptionSet ?: buildCommonRemoteModeCliOptions(),
                                    args.toTypedArray(), overrideOptionSet == null)
    val portString = cmd.getOptionValue('p')
    // A value such as "5990" becomes FixedPortSource(5990). A non-numeric value throws
    // NumberFormatException, and an absent option falls back to defaultPort.
    val port: PortSource = portString?.let { FixedPortSource(it.toInt()) } ?: defaultPort

    val host = cmd.getOptionValue('l')
    val address: InetAddress? = if (host != null) {
      // getByName may resolve a host name and throws UnknownHostException if it cannot.
      InetAddress.getByName(host)
    }
    else null

    // The restart command always starts with one fixed entry. The host and port pairs are added
    // only when they were given, so a restart keeps the same binding.
    val restarterArgs = mutableListOf(decodeString(1214501406, -1214503491, seed.toInt()))
    if (host != null) {
      restarterArgs.addAll(listOf(decodeString(1214501407, -1214489484, seed.toInt()), host))
    }
    if (portString != null) {
      restarterArgs.addAll(listOf(decodeString(1214501404, -1214496775, seed.toInt()), portString))
    }
    Restarter.setMainAppArgs(restarterArgs)

    // Initialization and link reporting run inside one tracing span. The link is asserted
    // non-null, so a manager that yields no link ends start with a NullPointerException.
    return TelemetryManager.getTracer(RDCT).spanBuilder(decodeString(1214501405, 1214480634, seed.toInt())).useWithScope {
      UnattendedModeManagerImpl.getInstance().initUnattendedMode(address, port)
      val directLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
      println(decodeString(1214501400, -1214505585, seed.toInt()) + directLink)
      logger.info(decodeString(1214501401, -1214497730, seed.toInt()) + directLink)
    }
  }

  /**
   * Builds two options with an empty short name, a long name, a description and exactly one
   * argument each.
   */
  internal fun buildCommonRemoteModeCliOptions(): Options {
    val seed = 71455570077327L
    return Options().apply {
      addOption(Option.builder("")
                  .longOpt(decodeString(-199189162, -199176847, seed.toInt()))
                  .desc(decodeString(-199189163, -199183011, seed.toInt())).hasArg()
                  .argName(decodeString(-199189164, 199176439, seed.toInt())).build())
      addOption(Option.builder("")
                  .longOpt(decodeString(-199189165, 199189972, seed.toInt()))
                  .desc(decodeString(-199189166, 199171122, seed.toInt())).hasArg()
                  .argName(decodeString(-199189167, 199192346, seed.toInt())).build())
    }
  }

  /**
   * Walks the blob chunk by chunk. The first chunk's length is the firstLength parameter, and
   * every later chunk's length is the single character that precedes it. Each character is XORed
   * with key xor a mask that repeats every seven positions. For example, index 9 gives 9 % 7 = 2,
   * mask 102, and with key 14 the XOR value is 14 xor 102 = 104. Returns the next free slot.
   */
  private fun unpackChunks(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
    var count = start
    var position = 0
    var length = firstLength
    while (true) {
      val chars = blob.substring(position, position + length).toCharArray()
      var index = 0
      do {
        val mask = when (index % 7) {
          0 -> 84
          1 -> 47
          2 -> 102
          3 -> 39
          4 -> 99
          5 -> 45
          else -> 15
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      }
      while (index < chars.size)
      table[count++] = String(chars).intern()
      position += length
      // Stops once the position reaches the end of the blob, so the last chunk must end exactly
      // there or past it.
      if (position >= blob.length) return count
      // Each following chunk is prefixed by its length.
      length = blob[position].code
      position++
    }
  }

  /**
   * Maps slotKey xor seed xor a fixed constant to a slot through its low 16 bits, and decodes that
   * entry only on first request. A shift is looked up from the low byte of the entry's first
   * character. Two running keys come from charKey xor seed: the low byte and the second byte, each
   * reduced by the shift modulo 256. Even and odd positions use separate keys.
   */
  private fun decodeString(slotKey: Int, charKey: Int, seed: Int): String {
    val slot = (slotKey xor seed xor 0xffffbbc0.toInt()) and 0xffff
    if (decodedStrings[slot] == null) {
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = when (chars[0].code and 0xff) {
        0 -> 35; 1 -> 51; 2 -> 125; 3 -> 154; 4 -> 19; 5 -> 253; 6 -> 40; 7 -> 168
        8 -> 82; 9 -> 107; 10 -> 148; 11 -> 42; 12 -> 99; 13 -> 196; 14 -> 222; 15 -> 50
        16 -> 170; 17 -> 133; 18 -> 58; 19 -> 90; 20 -> 21; 21 -> 159; 22 -> 216; 23 -> 193
        24 -> 165; 25 -> 167; 26 -> 97; 27 -> 182; 28 -> 81; 29 -> 224; 30 -> 180; 31 -> 235
        32 -> 228; 33 -> 197; 34 -> 249; 35 -> 26; 36 -> 85; 37 -> 210; 38 -> 93; 39 -> 10
        40 -> 156; 41 -> 122; 42 -> 174; 43 -> 11; 44 -> 188; 45 -> 254; 46 -> 23; 47 -> 100
        48 -> 134; 49 -> 47; 50 -> 44; 51 -> 49; 52 -> 46; 53 -> 162; 54 -> 213; 55 -> 115
        56 -> 152; 57 -> 172; 58 -> 149; 59 -> 83; 60 -> 34; 61 -> 205; 62 -> 36; 63 -> 209
        64 -> 24; 65 -> 233; 66 -> 223; 67 -> 120; 68 -> 43; 69 -> 69; 70 -> 95; 71 -> 109
        72 -> 20; 73 -> 202; 74 -> 225; 75 -> 32; 76 -> 199; 77 -> 96; 78 -> 52; 79 -> 112
        80 -> 227; 81 -> 245; 82 -> 183; 83 -> 248; 84 -> 153; 85 -> 195; 86 -> 27; 87 -> 116
        88 -> 194; 89 -> 1; 90 -> 104; 91 -> 12; 92 -> 48; 93 -> 175; 94 -> 124; 95 -> 18
        96 -> 189; 97 -> 22; 98 -> 128; 99 -> 0; 100 -> 77; 101 -> 127; 102 -> 9; 103 -> 241
        104 -> 73; 105 -> 155; 106 -> 179; 107 -> 226; 108 -> 38; 109 -> 33; 110 -> 68; 111 -> 146
        112 -> 92; 113 -> 103; 114 -> 2; 115 -> 181; 116 -> 8; 117 -> 247; 118 -> 236; 119 -> 221
        120 -> 108; 121 -> 207; 122 -> 239; 123 -> 158; 124 -> 161; 125 -> 62; 126 -> 80; 127 -> 136
        128 -> 31; 129 -> 121; 130 -> 244; 131 -> 166; 132 -> 29; 133 -> 240; 134 -> 45; 135 -> 140
        136 -> 187; 137 -> 234; 138 -> 16; 139 -> 67; 140 -> 129; 141 -> 118; 142 -> 60; 143 -> 88
        144 -> 220; 145 -> 66; 146 -> 142; 147 -> 208; 148 -> 91; 149 -> 186; 150 -> 30; 151 -> 72
        152 -> 178; 153 -> 94; 154 -> 211; 155 -> 246; 156 -> 75; 157 -> 106; 158 -> 177; 159 -> 185
        160 -> 84; 161 -> 15; 162 -> 252; 163 -> 7; 164 -> 101; 165 -> 250; 166 -> 63; 167 -> 74
        168 -> 25; 169 -> 163; 170 -> 164; 171 -> 113; 172 -> 57; 173 -> 61; 174 -> 54; 175 -> 198
        176 -> 132; 177 -> 143; 178 -> 212; 179 -> 204; 180 -> 184; 181 -> 169; 182 -> 6; 183 -> 14
        184 -> 238; 185 -> 41; 186 -> 145; 187 -> 59; 188 -> 131; 189 -> 191; 190 -> 229; 191 -> 173
        192 -> 144; 193 -> 217; 194 -> 39; 195 -> 201; 196 -> 251; 197 -> 230; 198 -> 160; 199 -> 76
        200 -> 3; 201 -> 255; 202 -> 86; 203 -> 55; 204 -> 218; 205 -> 192; 206 -> 137; 207 -> 243
        208 -> 190; 209 -> 219; 210 -> 231; 211 -> 105; 212 -> 71; 213 -> 206; 214 -> 151; 215 -> 139
        216 -> 56; 217 -> 141; 218 -> 200; 219 -> 117; 220 -> 64; 221 -> 13; 222 -> 70; 223 -> 135
        224 -> 98; 225 -> 28; 226 -> 53; 227 -> 4; 228 -> 17; 229 -> 123; 230 -> 65; 231 -> 203
        232 -> 5; 233 -> 87; 234 -> 138; 235 -> 157; 236 -> 126; 237 -> 232; 238 -> 130; 239 -> 114
        240 -> 37; 241 -> 237; 242 -> 242; 243 -> 111; 244 -> 215; 245 -> 214; 246 -> 102; 247 -> 147
        248 -> 150; 249 -> 79; 250 -> 171; 251 -> 119; 252 -> 176; 253 -> 110; 254 -> 78
        else -> 89
      }
      val mixed = charKey xor seed
      var evenKey = (mixed and 0xff) - shift
      // Wraps into 0..255. For example, a low byte of 10 with a shift of 35 gives -25, which
      // becomes 231.
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // The key is rotated right by 3 bits within 8 bits and then XORed with the character
          // just decoded. For example, key 1 rotates to 32 before the XOR. Because each key
          // depends on the earlier decoded characters, an entry can only be decoded from its
          // start.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Interned and cached, so later requests for the same slot return the stored string without
      // decoding again.
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }
}
