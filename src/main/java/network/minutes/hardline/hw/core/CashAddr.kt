package network.minutes.hardline.hw.core

import java.util.Locale

/**
 * Bitcoin Cash CashAddr encoding and decoding, enough to turn a `bitcoincash:q…` address into the
 * output script a hardware wallet can pay to.
 */
object CashAddr {
    /** Mainnet prefix. */
    const val MAINNET = "bitcoincash"

    // Generator constants of the CashAddr checksum.
    private val GEN = longArrayOf(0x98f2bc8e61L, 0x79b76d99e2L, 0xf33e5fb3c4L, 0xae2eabe2a8L, 0x1e4f43e470L)
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    /** Hash sizes in bytes, indexed by the version byte's size bits. */
    private val SIZES = intArrayOf(20, 24, 28, 32, 40, 48, 56, 64)

    /** What the `type` bits encode. */
    const val T_P2PKH = 0
    const val T_P2SH = 1

    /** A decoded address: its lowercase prefix, its type and its hash. */
    class Decoded(val prefix: String, val type: Int, val hash: ByteArray) {
        /** P2SH has the low type bit set. */
        fun isScript(): Boolean = (type and 1) == 1
    }

    /**
     * Decode [address]. [defaultPrefix] is used only for a bare payload without a prefix.
     */
    fun decode(address: String, defaultPrefix: String = MAINNET): Decoded {
        val s = address.trim()
        if (s.length !in 42..120) throw IllegalArgumentException("not a Bitcoin Cash address")
        // Only single-case addresses pass; either case is then handled lowercase.
        if (s != s.lowercase(Locale.ROOT) && s != s.uppercase(Locale.ROOT)) {
            throw IllegalArgumentException("mixed-case Bitcoin Cash address")
        }
        val lower = s.lowercase(Locale.ROOT)
        val colon = lower.lastIndexOf(':')
        // The prefix is everything before the last colon.
        val prefix = if (colon >= 0) lower.substring(0, colon) else defaultPrefix
        val payload = if (colon >= 0) lower.substring(colon + 1) else lower
        // The prefix must be lowercase letters only and the payload long enough to hold a checksum.
        if (prefix.isEmpty() || !prefix.all { it in 'a'..'z' } || payload.length < 42) {
            throw IllegalArgumentException("not a Bitcoin Cash address")
        }

        val data = IntArray(payload.length) { CHARSET.indexOf(payload[it]).also { i ->
            if (i < 0) throw IllegalArgumentException("not a Bitcoin Cash address")
        } }
        if (polymod(prefixData(prefix) + data) != 0L) {
            throw IllegalArgumentException("bad Bitcoin Cash address checksum")
        }
        // 5→8 bits over the payload without its 8 checksum values, no padding allowed.
        val bytes = convertBits(data.copyOf(data.size - 8), 5, 8, pad = false)
        // A 42-character payload leaves 34 values: 170 bits, so 21 bytes (version plus 20-byte
        // hash) and 2 zero bits.
        val version = bytes[0]
        // Bit 7 of the version byte is reserved.
        if (version and 0x80 != 0) throw IllegalArgumentException("cashaddr version")
        val hash = ByteArray(bytes.size - 1) { bytes[it + 1].toByte() }
        // The low three bits index SIZES; version 8 is type 1 (P2SH) with a 20-byte hash.
        if (hash.size != SIZES[version and 7]) throw IllegalArgumentException("cashaddr size")
        val type = version ushr 3
        if (type > 3) throw IllegalArgumentException("cashaddr type $type")
        return Decoded(prefix, type, hash)
    }

    /**
     * The output script for mainnet [address] as the device expects it. Only 20-byte hashes are
     * accepted.
     */
    fun deviceScript(address: String): ByteArray {
        val a = decode(address)
        // decode accepts any prefix, so mainnet is enforced here.
        if (a.prefix != MAINNET) throw IllegalArgumentException("not a mainnet Bitcoin Cash address")
        if (a.hash.size != 20) {
            throw IllegalArgumentException("this payee (a 32-byte script address) can't be paid from a hardware wallet")
        }
        return if (a.isScript()) {
            // OP_HASH160 <20> OP_EQUAL
            byteArrayOf(0xA9.toByte(), 20) + a.hash + byteArrayOf(0x87.toByte())
        } else {
            // OP_DUP OP_HASH160 <20> OP_EQUALVERIFY OP_CHECKSIG
            byteArrayOf(0x76.toByte(), 0xA9.toByte(), 20) + a.hash + byteArrayOf(0x88.toByte(), 0xAC.toByte())
        }
    }

    /**
     * Encode [hash] of the given [type] under [prefix], with or without the `prefix:` part.
     */
    fun encode(type: Int, hash: ByteArray, prefix: String = MAINNET, withPrefix: Boolean = true): String {
        val code = SIZES.indexOf(hash.size)
        if (code < 0 || type !in 0..3) throw IllegalArgumentException("cashaddr hash size ${hash.size}")
        // Version byte is type in bits 3+ and size code in bits 0–2, e.g. type 0 with 20 bytes
        // gives 0.
        val five = convertBits(intArrayOf(type shl 3 or code) + IntArray(hash.size) { hash[it].toInt() and 0xff }, 8, 5, pad = true)
        // Eight zero placeholders stand where the checksum values go.
        val checksum = polymod(prefixData(prefix) + five + IntArray(8))
        // Splits the 40-bit checksum into eight 5-bit values, most significant first; i = 0 takes
        // bits 35–39.
        val data = five + IntArray(8) { i -> ((checksum ushr ((7 - i) * 5)) and 0x1fL).toInt() }
        val sb = StringBuilder(prefix.length + 1 + data.size)
        if (withPrefix) sb.append(prefix).append(':')
        data.forEach { sb.append(CHARSET[it]) }
        return sb.toString()
    }

    /**
     * The prefix's checksum input: the low five bits of each prefix character, then a zero.
     */
    private fun prefixData(prefix: String): IntArray =
        IntArray(prefix.length + 1) { i -> if (i < prefix.length) prefix[i].code and 31 else 0 }

    /** CashAddr checksum polymod. */
    private fun polymod(values: IntArray): Long {
        var c = 1L
        for (d in values) {
            val c0 = c ushr 35
            // Keeps c within 40 bits; c0 holds the five bits shifted out, and each set bit folds
            // in its generator.
            c = ((c and 0x07_ffff_ffffL) shl 5) xor d.toLong()
            for (i in 0..4) if ((c0 ushr i) and 1L == 1L) c = c xor GEN[i]
        }
        // The final xor with 1 makes a valid payload plus checksum reduce to exactly 0.
        return c xor 1L
    }

    /** Regroup [data]'s [from]-bit values into [toBits]-bit ones. */
    private fun convertBits(data: IntArray, from: Int, toBits: Int, pad: Boolean): IntArray {
        var acc = 0
        var bits = 0
        val out = ArrayList<Int>()
        val maxv = (1 shl toBits) - 1
        for (value in data) {
            // Each input value must fit in `from` bits.
            if (value < 0 || value ushr from != 0) throw IllegalArgumentException("cashaddr data")
            acc = (acc shl from) or value
            bits += from
            while (bits >= toBits) {
                bits -= toBits
                out += (acc ushr bits) and maxv
            }
        }
        if (pad) {
            if (bits > 0) out += (acc shl (toBits - bits)) and maxv
        } else if (bits >= from || ((acc shl (toBits - bits)) and maxv) != 0) {
            throw IllegalArgumentException("cashaddr padding")
        }
        return out.toIntArray()
    }
}
