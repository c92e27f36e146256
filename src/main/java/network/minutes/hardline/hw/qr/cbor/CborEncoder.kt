/*
 * Serializes a Cbor tree to bytes in one deterministic form. write recurses over the tree, and
 * head emits each initial byte with the shortest argument that fits. Map keys are encoded on their
 * own first, so their bytes can be sorted and checked for duplicates before being written.
 * Strings, arrays and maps always get a definite length, and floats always take the 8-byte form.
 */
package network.minutes.hardline.hw.qr.cbor

import java.io.ByteArrayOutputStream
import java.math.BigInteger

/** CBOR encoder: shortest-form arguments, map keys sorted by their encoded
 *  bytes, and no indefinite-length items. */
internal object CborEncoder {

    fun encode(c: Cbor): ByteArray {
        val out = ByteArrayOutputStream()
        write(out, c)
        return out.toByteArray()
    }

    private fun write(out: ByteArrayOutputStream, c: Cbor) {
        when (c) {
            is Cbor.UInt -> head(out, 0, c.value)
            is Cbor.NInt -> {
                // a = -1 - n  =>  n = -1 - a
                val a = c.value.negate().subtract(BigInteger.ONE)
                head(out, 1, a)
            }
            is Cbor.Bytes -> {
                head(out, 2, c.value.size.toLong()); out.write(c.value)
            }
            is Cbor.Text -> {
                // The header counts UTF-8 bytes rather than characters, so "é" gets length 2.
                val b = c.value.toByteArray(Charsets.UTF_8)
                head(out, 3, b.size.toLong()); out.write(b)
            }
            is Cbor.Array -> {
                head(out, 4, c.items.size.toLong())
                c.items.forEach { write(out, it) }
            }
            is Cbor.Map -> {
                head(out, 5, c.entries.size.toLong())
                // Sort by encoded key bytes, encoding each key once.
                val encoded = c.entries.map { (k, v) -> encode(k) to v }
                // Keys are ordered by unsigned bytewise comparison of their encodings, so 0x0a
                // (integer 10) sorts before 0x18 0x64 (integer 100).
                val sorted = encoded.sortedWith { a, b -> compareBytes(a.first, b.first) }
                // After sorting, equal encodings are adjacent, so comparing neighbours finds every
                // duplicate key.
                for (i in 1 until sorted.size) {
                    if (sorted[i - 1].first.contentEquals(sorted[i].first)) {
                        throw CborException("duplicate map key")
                    }
                }
                sorted.forEach { (k, v) ->
                    out.write(k)
                    write(out, v)
                }
            }
            is Cbor.Tag -> {
                head(out, 6, c.tag); write(out, c.item)
            }
            is Cbor.Bool -> out.write(if (c.value) 0xf5 else 0xf4)
            Cbor.Null -> out.write(0xf6)
            Cbor.Undefined -> out.write(0xf7)
            is Cbor.Float -> { // always written as 64-bit
                out.write(0xfb)
                // The mask turns the signed bit pattern from toBits into its unsigned 64-bit
                // value, so writeBigEndian emits the raw IEEE 754 bits.
                writeBigEndian(out, BigInteger.valueOf(c.value.toBits()).and(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE)), 8)
            }
        }
    }

    private fun head(out: ByteArrayOutputStream, major: Int, arg: Long) =
        head(out, major, BigInteger.valueOf(arg))

    private fun head(out: ByteArrayOutputStream, major: Int, arg: BigInteger) {
        val major = major shl 5
        when {
            // For example, 23 fits in the initial byte as 0x17, while 500 has bitLength 9 and
            // becomes 0x19 followed by 0x01 0xF4 under major 0.
            arg < BigInteger.valueOf(24) -> out.write(major or arg.toInt())
            arg.bitLength() <= 8 -> { out.write(major or 24); out.write(arg.toInt()) }
            arg.bitLength() <= 16 -> { out.write(major or 25); writeBigEndian(out, arg, 2) }
            arg.bitLength() <= 32 -> { out.write(major or 26); writeBigEndian(out, arg, 4) }
            else -> { out.write(major or 27); writeBigEndian(out, arg, 8) }
        }
    }

    private fun writeBigEndian(out: ByteArrayOutputStream, v: BigInteger, width: Int) {
        for (i in width - 1 downTo 0) {
            // Only the low width bytes of v are written, most significant first.
            out.write(v.shiftRight(i * 8).toInt() and 0xff)
        }
    }

    /** Lexicographic comparison of two encoded keys (shorter-prefix first). */
    private fun compareBytes(a: ByteArray, b: ByteArray): Int {
        val n = minOf(a.size, b.size)
        for (i in 0 until n) {
            val diff = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
            if (diff != 0) return diff
        }
        // When one key is a prefix of the other, the shorter one sorts first.
        return a.size - b.size
    }
}
