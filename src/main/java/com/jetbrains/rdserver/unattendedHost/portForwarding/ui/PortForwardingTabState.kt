/*
 * Holds the state of the port forwarding tab: the forwarded ports split into reverse, direct and
 * exposed lists, plus flags for selection, remoteness, unsaved changes and input errors. Ports are
 * added and removed through methods that route each port to its list by its runtime type. Any
 * change to one of the three lists rebuilds the combined allForwardedPorts list, so it always
 * shows them in reverse, direct, exposed order. The companion object turns masked string data into
 * text on demand and caches each result.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

data class PortForwardingTabState(
    var isSaving: Boolean = false,
    val hasPorts: Property<Boolean> = Property(false),
    val selectedPort: Property<ForwardedPortUiData?> = Property(null),

    val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),

    val isRemote: Property<Boolean> = Property(false),
    val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),
    var hasNoInputErrors: Property<Boolean> = Property(true)
) {
    /**
     * This order (reverse, direct, exposed) must match updateAllForwardedPortsList, so that a
     * position in allForwardedPorts is also a valid index for removeForwardedPortAt.
     */
    val allListsForForwardedPorts: List<ViewableList<ForwardedPortUiData>> =
        listOf(reverseForwardPorts, directForwardPorts, exposedPorts)

    init {
        // Each list is watched for the whole life of the process, and every change in any of them
        // rebuilds the combined list from scratch.
        allListsForForwardedPorts.forEach { list ->
            list.advise(Lifetime.Eternal) {
                updateAllForwardedPortsList()
            }
        }
    }

    /**
     * Treats the three lists as one list laid end to end. For example, with 2 reverse and 3 direct
     * ports, index 4 skips the reverse list (4 - 2 = 2) and removes the direct port at position 2.
     * An index past all three lists returns null.
     */
    fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
        var idx = index
        allListsForForwardedPorts.forEach { list ->
            if (idx < list.size)
                return list.removeAt(idx)
            else
                idx -= list.size
        }

        return null
    }

    fun addForwardedPort(portData: ForwardedPortUiData) {
        // The removal then fires the list's change handler, which refreshes allForwardedPorts.
        findTargetForwardedPortsList(portData).add(portData)
    }

    fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
        // Each port is added on its own, so the combined list is rebuilt once per port.
        portsData.forEach { addForwardedPort(it) }
    }

    fun removeForwardedPort(portData: ForwardedPortUiData) {
        // Removes a port from the list chosen by its type; if it is not there, nothing changes.
        findTargetForwardedPortsList(portData).remove(portData)
    }

    private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> {
        // A port of any other subclass throws an IllegalStateException whose message ends with
        // that class's simple name.
        return when (portUiData) {
            is ForwardedReversePortUiData -> reverseForwardPorts
            is ForwardedExposedPortUiData -> exposedPorts
            is ForwardedDirectPortUiData -> directForwardPorts
            else -> error(
                decodeString(-211415910 + 33465, -211415910 + 32291, 136520041831150L.toInt()) +
                    portUiData.javaClass.simpleName
            )
        }
    }

    private fun updateAllForwardedPortsList() {
        // Clearing first and then appending each list keeps the combined list free of duplicates
        // and in the same order as allListsForForwardedPorts.
        allForwardedPorts.clear()
        allForwardedPorts.addAll(reverseForwardPorts)
        allForwardedPorts.addAll(directForwardPorts)
        allForwardedPorts.addAll(exposedPorts)
    }

    companion object {
        // Per-position xor keys for the packed string blocks
        private val BLOCK_KEYS = intArrayOf(45, 105, 84, 28, 75, 26, 94)

        // Start key for decoding a string, selected by the low byte of its first char
        private val STRING_KEYS = intArrayOf(
            117, 198, 5, 61, 250, 52, 100, 65, 247, 147,
            22, 207, 205, 195, 215, 138, 180, 42, 45, 109,
            43, 64, 71, 151, 181, 172, 245, 86, 34, 96,
            62, 80, 173, 164, 15, 218, 73, 224, 119, 79,
            216, 24, 165, 238, 254, 32, 141, 246, 57, 239,
            13, 56, 4, 248, 36, 59, 50, 91, 160, 235,
            93, 237, 202, 29, 190, 1, 106, 231, 126, 233,
            87, 166, 134, 55, 225, 191, 223, 28, 214, 133,
            69, 81, 70, 149, 82, 99, 16, 194, 187, 123,
            143, 124, 210, 121, 201, 48, 122, 17, 169, 114,
            161, 115, 78, 236, 118, 27, 8, 150, 249, 203,
            74, 156, 145, 221, 40, 152, 26, 38, 47, 127,
            196, 186, 240, 102, 157, 20, 116, 252, 131, 188,
            189, 177, 253, 199, 226, 84, 204, 232, 159, 6,
            158, 168, 136, 120, 53, 183, 128, 0, 9, 228,
            11, 154, 213, 175, 90, 241, 98, 68, 192, 60,
            243, 7, 105, 217, 44, 35, 103, 220, 76, 112,
            229, 49, 185, 146, 39, 89, 101, 41, 46, 251,
            227, 167, 23, 170, 31, 182, 108, 139, 92, 244,
            19, 129, 255, 51, 144, 148, 77, 135, 211, 10,
            110, 155, 137, 179, 58, 197, 206, 193, 130, 219,
            75, 54, 97, 14, 230, 95, 178, 66, 83, 209,
            111, 72, 25, 107, 184, 113, 171, 2, 162, 234,
            67, 208, 242, 212, 174, 104, 37, 18, 88, 12,
            3, 200, 176, 30, 125, 94, 132, 142, 33, 153,
            222, 140, 85, 21, 163, 63
        )

        /**
         * Masked entries, filled once in init; decodedStrings caches decoded results at the same
         * index, and both arrays have 34 slots.
         */
        private val encryptedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            val strings = arrayOfNulls<String>(34)
            val count = decodeBlock("", 8, 3, strings, 0)
            // The second block uses a different base key and is written right after the entries of
            // the first block, starting at the count that the first call returned.
            decodeBlock("", 19, 34, strings, count)
            encryptedStrings = strings
            decodedStrings = arrayOfNulls(34)
        }

        // Splits a block of length-prefixed entries and unmasks each one into target, starting at start
        private fun decodeBlock(data: String, firstLength: Int, base: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var pos = 0
            var length = firstLength
            while (true) {
                // After the first entry, each entry is preceded by one char whose code gives its
                // length. The loop ends when the position reaches the end of the data.
                val chars = data.substring(pos, pos + length).toCharArray()
                for (j in chars.indices) {
                    // The mask for each char is the base key xor a block key chosen by position.
                    // For example, with base 3 at position 8, the mask is 3 xor 105 = 106.
                    chars[j] = (chars[j].code xor (base xor BLOCK_KEYS[j % 7])).toChar()
                }
                target[count++] = String(chars).intern()
                pos += length
                if (pos >= data.length) return count
                length = data[pos].code
                pos++
            }
        }

        private fun decodeString(selector: Int, seed: Int, salt: Int): String {
            // The low 16 bits of the mixed arguments select the slot, which is shared by both
            // arrays.
            val index = (selector xor salt xor 0xffff95b0.toInt()) and 0xffff
            decodedStrings[index]?.let { return it }

            val chars = encryptedStrings[index]!!.toCharArray()
            val key = STRING_KEYS[chars[0].code and 0xff]
            // The even and odd start keys come from the lowest and second lowest bytes of seed xor
            // salt, each minus the table key and wrapped into 0..255.
            val mixed = seed xor salt
            var evenKey = (mixed and 0xff) - key
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - key
            if (oddKey < 0) oddKey += 256

            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // The key is rotated right by 3 within 8 bits and then mixed with the char
                    // just decoded. For example, a key of 1 rotates to 32. So each key depends on
                    // the earlier decoded chars at the same parity.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }

            val decoded = String(chars).intern()
            // Later calls that resolve to the same slot return this cached string without decoding
            // it again.
            decodedStrings[index] = decoded
            return decoded
        }
    }
}
