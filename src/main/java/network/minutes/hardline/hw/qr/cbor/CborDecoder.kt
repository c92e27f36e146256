/*
 * Decodes one CBOR item from a byte array into a Cbor tree. read dispatches on the major type in
 * the top three bits of each initial byte and the additional info in the low five, and recurses
 * for containers and tags. All helpers share the cursor pos, which only moves forward.
 * Indefinite-length items are ended by a 0xff break byte that peekBreak detects. decodeAll needs
 * the input to be exactly one item, and once it succeeds pos sits at the end, so a second call on
 * the same instance fails as truncated.
 */
package network.minutes.hardline.hw.qr.cbor

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import kotlin.math.pow

/**
 * CBOR decoder for a single top-level item.
 *
 * Fails with [CborException] on:
 *  - reserved additional-info values;
 *  - lengths that run past the end of the input;
 *  - any trailing bytes after the single top-level item;
 *  - nesting depth beyond [MAX_DEPTH];
 *  - duplicate map keys.
 */
internal class CborDecoder(private val data: ByteArray) {
    /**
     * Cursor into data shared by every helper; each step advances it past what it consumed, so
     * reads must happen in input order.
     */
    private var pos = 0

    fun decodeAll(): Cbor {
        val item = read(0)
        if (pos != data.size) throw CborException("trailing bytes after CBOR item")
        return item
    }

    private fun read(depth: Int): Cbor {
        // The top-level item is read at depth 0 and every array element, map key, map value or
        // tagged item adds one, so at most MAX_DEPTH + 1 levels are accepted.
        if (depth > MAX_DEPTH) throw CborException("CBOR nested too deeply")
        val head = readUnsignedByte()
        val major = head ushr 5
        val info = head and 0x1f
        return when (major) {
            0 -> Cbor.UInt(arg(info))
            // Major type 1 stores -1 - argument, so an argument of 9 decodes to -10.
            1 -> Cbor.NInt(arg(info).add(BigInteger.ONE).negate())
            2 -> if (info == 31) Cbor.Bytes(chunks(2)) else {
                val n = len(info)
                // len has already checked that n bytes remain, so this copy stays inside data.
                Cbor.Bytes(data.copyOfRange(pos, pos + n)).also { pos += n }
            }
            3 -> if (info == 31) Cbor.Text(chunks(3).toString(Charsets.UTF_8)) else {
                val n = len(info)
                Cbor.Text(data.decodeToString(pos, pos + n)).also { pos += n }
            }
            4 -> if (info == 31) {
                val items = ArrayList<Cbor>()
                // peekBreak throws at end of input, so a missing break byte fails instead of
                // looping.
                while (!peekBreak()) items.add(read(depth + 1))
                pos++ // break
                Cbor.Array(items)
            } else {
                val n = len(info)
                Cbor.Array(List(n) { read(depth + 1) })
            }
            5 -> {
                val entries = ArrayList<Pair<Cbor, Cbor>>()
                if (info == 31) {
                    while (!peekBreak()) entries.add(read(depth + 1) to read(depth + 1))
                    pos++ // break
                } else {
                    // Each entry needs at least one byte for its key and one for its value, so a
                    // count of 10 requires 20 remaining bytes or len throws.
                    val n = len(info, perElementBytes = 2)
                    repeat(n) { entries.add(read(depth + 1) to read(depth + 1)) }
                }
                // Two entries with equal keys make the map malformed.
                val keys = entries.map { it.first }
                if (keys.toSet().size != entries.size) throw CborException("duplicate map key")
                Cbor.Map(entries)
            }
            6 -> {
                val tag = arg(info)
                // Tags of 2^63 or more would turn negative in toLong, so they are rejected.
                if (tag.bitLength() > 63) throw CborException("tag too large")
                Cbor.Tag(tag.toLong(), read(depth + 1))
            }
            // Info 31 here is a break byte outside any indefinite container, and it falls to the
            // else branch along with the other unlisted simple values.
            7 -> when (info) {
                20 -> Cbor.Bool(false)
                21 -> Cbor.Bool(true)
                22 -> Cbor.Null
                23 -> Cbor.Undefined
                25 -> Cbor.Float(halfToDouble(readBigEndian(2).toInt()))
                26 -> Cbor.Float(Float.fromBits(readBigEndian(4).toInt()).toDouble())
                27 -> Cbor.Float(Double.fromBits(readBigEndian(8).toLong()))
                else -> throw CborException("unsupported simple value $info")
            }
            else -> error("unreachable major type")
        }
    }

    private fun peekBreak(): Boolean {
        if (pos >= data.size) throw CborException("truncated CBOR")
        return data[pos].toInt() and 0xff == 0xff
    }

    /**
     * Read the chunks of an indefinite-length byte or text string up to the
     * break byte, consuming them, and return their concatenation.
     */
    private fun chunks(major: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        while (true) {
            if (peekBreak()) { pos++; return out.toByteArray() }
            val b = readUnsignedByte()
            // Each chunk must be a definite-length string of the same major type, so a nested
            // indefinite chunk or a text chunk inside a byte string is rejected.
            if (b ushr 5 != major || b and 0x1f == 31) throw CborException("bad indefinite string chunk")
            val n = len(b and 0x1f)
            out.write(data, pos, n)
            pos += n
        }
    }

    /** Decode the argument that follows the initial byte. */
    private fun arg(info: Int): BigInteger = when (info) {
        in 0..23 -> BigInteger.valueOf(info.toLong())
        24 -> BigInteger.valueOf(readUnsignedByte().toLong())
        25 -> readBigEndian(2)
        26 -> readBigEndian(4)
        27 -> readBigEndian(8)
        else -> throw CborException("reserved additional info $info")
    }

    /** A payload length, bounded so the body can't exceed the remaining input. */
    private fun len(info: Int, perElementBytes: Int = 1): Int {
        val n = arg(info)
        val remaining = data.size - pos
        // A bitLength over 31 means the value does not fit a non-negative Int; otherwise the
        // product is computed as a Long, so it cannot overflow before being compared with the
        // bytes left.
        if (n.bitLength() > 31 || n.toInt().toLong() * perElementBytes > remaining) {
            throw CborException("CBOR length beyond input")
        }
        return n.toInt()
    }

    private fun readUnsignedByte(): Int {
        if (pos >= data.size) throw CborException("truncated CBOR")
        return (data[pos++].toInt() and 0xff)
    }

    private fun readBigEndian(width: Int): BigInteger {
        var out = BigInteger.ZERO
        // Bytes are combined big-endian as unsigned values, so 0x01 0xF4 gives 500, and an 8-byte
        // argument can reach 2^64 - 1 without going negative.
        repeat(width) { out = out.shiftLeft(8).or(BigInteger.valueOf(readUnsignedByte().toLong())) }
        return out
    }

    /** Half-precision float decode. */
    private fun halfToDouble(half: Int): Double {
        val exp = half ushr 10 and 0x1f
        val mant = half and 0x3ff
        // For example, 0x3C00 has exponent 15 and mantissa 0, giving 1024 * 2^-10 = 1.0, while
        // exponent 0 gives subnormals such as 0x0001 = 2^-24.
        val mag = when (exp) {
            0 -> mant * 2.0.pow(-24)
            0x1f -> if (mant == 0) Double.POSITIVE_INFINITY else Double.NaN
            else -> (mant + 1024) * 2.0.pow(exp - 25)
        }
        return if (half and 0x8000 != 0) -mag else mag
    }

    companion object {
        const val MAX_DEPTH = 32
    }
}
