/*
 * Handles a command-line request to open a named IDE dialog: invoke() compares the requested name
 * against literal strings and either hands an action name to the ShowDialogStarter, opens the
 * plugin configurable or the full settings dialog on the default project, or shows an error. Every
 * literal comes from the companion's string(), which lazily decodes an entry of STRINGS using
 * SHIFTS, a seed and KEY, then caches it per slot.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

internal class ProcessExternalCommandLine(private val requestedDialog: String?, private val starter: ShowDialogStarter) {
  suspend operator fun invoke(): CliResult {
    // A null request takes the same error path as an unknown name, so it returns exit code 1.
    val dialog = requestedDialog ?: return showError()
    when (dialog) {
      string(-1039038282, -1039031558, KEY.toInt()) -> {
        starter.invokeAction(string(-1039038275, 1039037853, KEY.toInt()))
        return CliResult.OK
      }
      string(-1039038281, 1039028594, KEY.toInt()) -> {
        starter.invokeAction(string(-1039038274, 1039017548, KEY.toInt()))
        return CliResult.OK
      }
      string(-1039038283, 1039034827, KEY.toInt()) -> {
        val project = projectManager().defaultProject
        val configurable = PluginManagerConfigurable()
        // The finally block disposes the configurable's UI resources even if editConfigurable
        // throws.
        try {
          ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
        }
        finally {
          configurable.disposeUIResources()
        }
        return CliResult.OK
      }
      string(-1039038284, -1039032907, KEY.toInt()) -> {
        val project = projectManager().defaultProject
        ShowSettingsUtil.getInstance().showSettingsDialog(project, *ShowSettingsUtilImpl.getConfigurableGroups(project, true))
        return CliResult.OK
      }
      string(-1039038288, 1039014956, KEY.toInt()) -> {
        starter.invokeAction(string(-1039038273, -1039032124, KEY.toInt()))
        return CliResult.OK
      }
      else -> return showError()
    }
  }

  /**
   * Builds the message from the bundle, using a fallback argument when no dialog was requested,
   * shows it modally, and returns exit code 1 with the same text.
   */
  private fun showError(): CliResult {
    val errorMessage = CodeWithMeUnattendedHostBundle.message(string(-1039038280, 1039022572, KEY.toInt()),
                                                              requestedDialog ?: string(-1039038279, -1039015069, KEY.toInt()))
    Messages.showErrorDialog(errorMessage, CommonBundle.message(string(-1039038278, -1039016411, KEY.toInt())))
    return CliResult(1, errorMessage)
  }

  /**
   * getServiceAsync suspends, which is why invoke() is a suspend function; the cast assumes the
   * application implements ComponentManagerEx.
   */
  private suspend fun projectManager(): ProjectManager {
    val application = application as ComponentManagerEx
    return application.getServiceAsync(ProjectManager::class.java)
  }

  companion object {
    /**
     * Every caller passes KEY.toInt(), so only its low 32 bits take part in decoding.
     */
    private const val KEY = 43324374135228L

    /**
     * Seven masks, applied in turn by character position (i % 7) during unpacking.
     */
    private val CHUNK_MASKS = intArrayOf(76, 61, 89, 50, 7, 36, 43)

    /**
     * Indexed by the low byte of a string's first character, so all 256 entries are needed to keep
     * any byte in range.
     */
    private val SHIFTS = intArrayOf(
      246, 10, 36, 113, 201, 22, 204, 203, 160, 42,
      154, 227, 194, 6, 117, 180, 29, 93, 161, 81,
      214, 169, 125, 248, 187, 229, 123, 166, 199, 211,
      25, 51, 198, 112, 139, 86, 149, 243, 247, 136,
      234, 111, 2, 114, 20, 45, 99, 145, 195, 75,
      129, 38, 124, 127, 66, 24, 163, 132, 235, 250,
      84, 15, 179, 27, 174, 26, 238, 47, 100, 3,
      108, 249, 63, 122, 118, 134, 181, 178, 196, 165,
      87, 110, 50, 85, 209, 65, 62, 190, 221, 131,
      191, 16, 77, 192, 253, 188, 217, 233, 232, 184,
      41, 7, 58, 176, 69, 88, 168, 252, 101, 141,
      0, 43, 147, 223, 159, 157, 172, 104, 103, 17,
      236, 183, 255, 155, 242, 128, 23, 133, 72, 167,
      97, 158, 146, 144, 215, 156, 67, 186, 150, 151,
      135, 94, 19, 109, 220, 35, 107, 73, 44, 106,
      130, 68, 40, 182, 5, 245, 11, 210, 49, 237,
      140, 240, 115, 197, 53, 80, 213, 57, 46, 171,
      90, 119, 74, 28, 52, 116, 205, 170, 162, 34,
      18, 96, 59, 79, 208, 9, 200, 102, 55, 126,
      202, 212, 225, 254, 138, 98, 48, 21, 12, 76,
      216, 82, 89, 33, 30, 251, 224, 91, 56, 4,
      54, 37, 153, 31, 222, 61, 152, 70, 189, 244,
      142, 218, 92, 226, 177, 83, 193, 14, 32, 231,
      60, 120, 230, 137, 8, 95, 1, 71, 13, 239,
      185, 64, 121, 78, 228, 148, 173, 219, 143, 241,
      164, 39, 207, 206, 175, 105
    )

    /**
     * Companion properties initialize in declaration order, so CHUNK_MASKS must be declared above
     * this line for unpackStrings() to use it.
     */
    private val STRINGS: Array<String?> = unpackStrings()
    private val CACHE = arrayOfNulls<String>(17)

    // Splits the packed data into length-prefixed chunks and unmasks each chunk.
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(17)
      var count = 0

      // A chunk's length comes from the character just before it, except the first. With
      // firstLength 8, chars 0..7 form a string, char 8 holds the next length, and the next chunk
      // starts at 9.
      fun unpack(data: String, firstLength: Int, mask: Int) {
        var length = firstLength
        var pos = -1
        while (true) {
          pos++
          val chars = data.substring(pos, pos + length).toCharArray()
          var i = 0
          do {
            // XOR with mask xor CHUNK_MASKS[i % 7] undoes the same masking applied when packing.
            chars[i] = (chars[i].code xor (mask xor CHUNK_MASKS[i % 7])).toChar()
            i++
          }
          while (i < chars.size)
          // count is shared by both unpack calls, so the second call's strings fill the slots
          // after the first's.
          strings[count++] = String(chars).intern()
          pos += length
          if (pos >= data.length) return
          length = data[pos].code
        }
      }

      unpack("", 8, 115)
      unpack("", 2, 11)
      return strings
    }

    // Decodes the string at the slot selected by id and key, caching the result.
    private fun string(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits form the slot, and the slot must be below 17 or the array access
      // throws.
      val index = (id xor key xor 0xffffb908.toInt()) and 0xffff
      if (CACHE[index] == null) {
        val chars = STRINGS[index]!!.toCharArray()
        val shift = SHIFTS[chars[0].code and 0xff]
        val seedKey = seed xor key
        // Subtracting shift can go negative; adding 256 wraps it, e.g. low byte 10 with shift 246
        // gives -236, then 20.
        var evenKey = (seedKey and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((seedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key rotates right by 3 within a byte and mixes in the decoded character, so each
            // even character depends on the previous one.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        CACHE[index] = String(chars).intern()
      }
      return CACHE[index]!!
    }
  }
}
