package network.minutes.hardline.hw.ledger.util

import java.math.BigInteger

/** Byte helpers for the Ledger apps: fixed-width integers, Bitcoin varints, hex and chunking. */
object Bytes {
    fun be16(v: Int): ByteArray = byteArrayOf((v ushr 8).toByte(), v.toByte())

    fun be32(v: Long): ByteArray = ByteArray(4) { (v ushr (8 * (3 - it))).toByte() }
    fun be32(v: Int): ByteArray = be32(v.toLong())

    fun be64(v: Long): ByteArray = ByteArray(8) { (v ushr (8 * (7 - it))).toByte() }

    fun le32(v: Long): ByteArray = ByteArray(4) { (v ushr (8 * it)).toByte() }
    fun le32(v: Int): ByteArray = le32(v.toLong())

    fun le64(v: Long): ByteArray = ByteArray(8) { (v ushr (8 * it)).toByte() }

    /** Bitcoin's CompactSize: one byte below 0xFD, else a marker and 2, 4 or 8 little-endian bytes. */
    fun varint(v: Long): ByteArray = when {
        v in 0 until 0xFD -> byteArrayOf(v.toByte())
        v in 0..0xFFFF -> byteArrayOf(0xFD.toByte(), v.toByte(), (v ushr 8).toByte())
        v in 0..0xFFFFFFFFL -> byteArrayOf(0xFE.toByte()) + le32(v)
        else -> byteArrayOf(0xFF.toByte()) + le64(v)
    }
    fun varint(v: Int): ByteArray = varint(v.toLong())

    /** The CompactSize at [off] of [b]: its value and how many bytes it took. */
    fun readVarint(b: ByteArray, off: Int): Pair<Long, Int> = when (b[off].toInt() and 0xFF) {
        0xFD -> readLe(b, off + 1, 2) to 3
        0xFE -> readLe(b, off + 1, 4) to 5
        0xFF -> readLe(b, off + 1, 8) to 9
        else -> (b[off].toLong() and 0xFF) to 1
    }

    fun readLe64(b: ByteArray, off: Int): Long = readLe(b, off, 8)

    private fun readLe(b: ByteArray, off: Int, n: Int): Long =
        (n - 1 downTo 0).fold(0L) { acc, i -> (acc shl 8) or (b[off + i].toLong() and 0xFF) }

    /** [data] cut into pieces of at most [size] bytes; empty data gives one empty piece. */
    fun chunks(data: ByteArray, size: Int): List<ByteArray> =
        if (data.isEmpty()) listOf(data)
        else (data.indices step size).map { data.copyOfRange(it, minOf(it + size, data.size)) }

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    fun unhex(s: String): ByteArray {
        require(s.length % 2 == 0) { "odd hex length" }
        return ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }

    /** Unsigned big-endian [v] left-padded to [size] bytes. */
    fun toFixed(v: BigInteger, size: Int): ByteArray {
        val m = minimal(v)
        require(m.size <= size) { "value wider than $size bytes" }
        return ByteArray(size - m.size) + m
    }

    /** Unsigned big-endian bytes of [v] without leading zeros; zero gives no bytes. */
    fun minimal(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        val lead = b.indexOfFirst { it != 0.toByte() }
        return if (lead < 0) ByteArray(0) else b.copyOfRange(lead, b.size)
    }
}
