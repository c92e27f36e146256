package network.minutes.hardline.hw.bitbox02.proto

/**
 * Minimal read-only protobuf message — just enough to get fields out of BitBox02 responses.
 *
 * Every field keeps all of its values in wire order; the scalar accessors return the last one.
 * Nested messages come back as bytes to be re-parsed on demand via [message].
 */
internal class PbMessage private constructor(
    private val fields: Map<Int, List<Any?>>, // Long=varint or fixed, ByteArray=len-delimited
) {
    fun has(field: Int) = field in fields
    /**
     * Fixed32 and fixed64 values are stored as Long too, so this also returns them; with repeated
     * values the last one wins.
     */
    fun uint(field: Int): Long? = fields[field]?.lastOrNull() as? Long
    /**
     * Any nonzero varint counts as true, not only 1.
     */
    fun bool(field: Int): Boolean? = uint(field)?.let { it != 0L }
    fun bytes(field: Int): ByteArray? = fields[field]?.lastOrNull() as? ByteArray
    fun string(field: Int): String? = bytes(field)?.toString(Charsets.UTF_8)
    fun strings(field: Int): List<String> =
        fields[field]?.mapNotNull { (it as? ByteArray)?.toString(Charsets.UTF_8) } ?: emptyList()
    fun message(field: Int): PbMessage? = bytes(field)?.let { parse(it) }

    /** First of [candidates] that is set — models a protobuf `oneof`. */
    fun oneof(vararg candidates: Int): Int? = candidates.firstOrNull { has(it) }

    companion object {
        /**
         * Unknown field numbers are kept, and empty input yields a message with no fields.
         * Malformed input throws IllegalArgumentException, and so do group wire types 3 and 4.
         */
        fun parse(b: ByteArray): PbMessage {
            val out = LinkedHashMap<Int, MutableList<Any?>>()
            var i = 0
            fun varint(): Long {
                var shift = 0; var r = 0L
                while (true) {
                    require(i < b.size) { "truncated varint" }
                    val c = b[i++].toInt() and 0xFF
                    r = r or ((c and 0x7F).toLong() shl shift)
                    if (c and 0x80 == 0) return r
                    shift += 7
                    // This allows at most 10 bytes; at the tenth byte (shift 63) only its lowest
                    // bit lands in the result.
                    require(shift < 64) { "varint too long" }
                }
            }
            // Little-endian fixed-width value of n bytes.
            fun fixed(n: Int): Long {
                require(i + n <= b.size) { "truncated fixed" }
                var r = 0L
                for (k in 0 until n) r = r or ((b[i + k].toLong() and 0xFF) shl (8 * k))
                i += n; return r
            }
            while (i < b.size) {
                val tag = varint()
                // The low 3 bits are the wire type and the rest is the field number; e.g. tag 0x12
                // is field 2, wire 2.
                val field = (tag ushr 3).toInt()
                val wire = (tag and 7).toInt()
                require(field > 0) { "bad field number" }
                val v: Any? = when (wire) {
                    0 -> varint()
                    1 -> fixed(8)
                    // A length with bit 63 set decodes as a negative Long, hence n >= 0. The i + n
                    // sum is computed in Long, so it cannot wrap.
                    2 -> { val n = varint(); require(n >= 0 && i + n <= b.size) { "truncated bytes" }
                        b.copyOfRange(i, i + n.toInt()).also { i += n.toInt() } }
                    5 -> fixed(4)
                    else -> throw IllegalArgumentException("unsupported wire type $wire")
                }
                out.getOrPut(field) { mutableListOf() }.add(v)
            }
            return PbMessage(out)
        }
    }
}
