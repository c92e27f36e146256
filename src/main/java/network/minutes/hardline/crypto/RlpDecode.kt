package network.minutes.hardline.crypto

import java.math.BigInteger

/**
 * Minimal RLP *decoder* - the inverse of the encoder in [Rlp], and small enough to audit in one screen.
 *
 * RLP has only two kinds of item: a byte string and a list of items. Every length is bounds-checked against
 * the input, so a malformed encoding fails closed (throws) rather than reading out of range.
 */
object RlpDecode {

    /** One item of a decoded list: its payload bytes, and whether it is itself a list. */
    data class Item(val isList: Boolean, val bytes: ByteArray)

    /** Prefix at [offset]: whether it starts a list, where the payload starts, and the payload length. */
    private fun header(buf: ByteArray, offset: Int): Triple<Boolean, Int, Int> {
        require(offset >= 0 && offset < buf.size) { "rlp: truncated" }
        val p = buf[offset].toInt() and 0xFF
        return when {
            // Single byte < 0x80 is itself.
            p < 0x80 -> Triple(false, offset, 1)
            // Short string: 0x80..0xB7, length 0..55.
            p <= 0xB7 -> Triple(false, offset + 1, p - 0x80)
            // Long string: 0xB8..0xBF, then (p-0xB7) length bytes.
            p <= 0xBF -> {
                val lenOfLen = p - 0xB7
                Triple(false, offset + 1 + lenOfLen, readLen(buf, offset + 1, lenOfLen))
            }
            // Short list: 0xC0..0xF7, length 0..55.
            p <= 0xF7 -> Triple(true, offset + 1, p - 0xC0)
            // Long list: 0xF8..0xFF, then (p-0xF7) length bytes.
            else -> {
                val lenOfLen = p - 0xF7
                Triple(true, offset + 1 + lenOfLen, readLen(buf, offset + 1, lenOfLen))
            }
        }
    }

    private fun readLen(buf: ByteArray, at: Int, lenOfLen: Int): Int {
        // The prefix allows 1..8 length bytes. More than 4 could not fit an Int, so those are
        // rejected.
        require(lenOfLen in 1..4) { "rlp: unreasonable length prefix" }
        require(at + lenOfLen <= buf.size) { "rlp: truncated length" }
        var v = 0L
        for (i in 0 until lenOfLen) v = (v shl 8) or (buf[at + i].toLong() and 0xFF)
        // Four bytes can reach 0xFFFFFFFF, which lies past Int.MAX_VALUE.
        require(v in 0..Int.MAX_VALUE.toLong()) { "rlp: length overflow" }
        return v.toInt()
    }

    /** Interpret an item's bytes as a big-endian non-negative integer (RLP's canonical integer form). */
    fun asBigInteger(item: Item): BigInteger {
        // The empty string (0x80) is zero, matching encInt.
        if (item.bytes.isEmpty()) return BigInteger.ZERO
        // Signum 1 keeps a leading byte of 0x80 or above positive.
        return BigInteger(1, item.bytes)
    }

    /**
     * Decode the list whose prefix starts at [offset] and return its direct items. A nested list is returned as
     * one item holding its raw payload. Throws [IllegalArgumentException] on any malformed encoding.
     */
    fun decodeList(buf: ByteArray, offset: Int = 0): List<Item> {
        val (list, start, len) = header(buf, offset)
        require(list) { "rlp: expected a list" }
        val end = len + start
        require(end <= buf.size) { "rlp: list overruns buffer" }
        val items = ArrayList<Item>()
        var cur = start
        while (cur < end) {
            val (itemIsList, itemStart, itemLen) = header(buf, cur)
            cur = itemLen + itemStart
            // This only checks the buffer. An item running past the list's end is caught after the
            // loop.
            require(cur <= buf.size) { "rlp: item overruns buffer" }
            // For a nested list, only its payload is kept. Its prefix is dropped.
            items.add(Item(itemIsList, buf.copyOfRange(itemStart, cur)))
        }
        // Fails when the last item overshoots the declared list length.
        require(cur == end) { "rlp: items do not fill the list" }
        return items
    }
}
