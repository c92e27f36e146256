/*
 * Decodes protobuf wire-format bytes into field numbers mapped to every value read for them, in
 * arrival order, and then answers typed lookups. Varints and fixed values are stored as Long, and
 * length-delimited payloads are stored as ByteArray. Singular getters take a field's last value,
 * and a nested message is parsed only when message() asks for it.
 */
package network.minutes.hardline.hw.trezor.proto

/** Parsed protobuf message: field number to the values read for it. */
internal class PbMessage private constructor(private val fields: Map<Int, MutableList<Any>>) {

    fun has(field: Int): Boolean = field in fields

    /**
     * A value of the other kind yields null rather than an error, so a field sent as bytes reads
     * as absent here; fixed32 and fixed64 values also come back through this getter.
     */
    fun uint(field: Int): Long? = fields[field]?.lastOrNull() as? Long

    fun uints(field: Int): List<Long> = fields[field]?.mapNotNull { it as? Long } ?: emptyList()

    fun bool(field: Int): Boolean? = uint(field)?.let { it != 0L }

    fun bytes(field: Int): ByteArray? = fields[field]?.lastOrNull() as? ByteArray

    fun bytesList(field: Int): List<ByteArray> =
        fields[field]?.mapNotNull { it as? ByteArray } ?: emptyList()

    fun string(field: Int): String? = bytes(field)?.toString(Charsets.UTF_8)

    fun message(field: Int): PbMessage? = bytes(field)?.let(::parse)

    companion object {
        fun parse(b: ByteArray): PbMessage {
            val fields = LinkedHashMap<Int, MutableList<Any>>()
            var pos = 0
            fun varint(): Long {
                var r = 0L
                var shift = 0
                while (true) {
                    if (pos >= b.size) throw IllegalArgumentException("truncated varint")
                    val c = b[pos++].toLong() and 0xff
                    // Each byte adds seven bits, least significant group first: 0x96 0x01 gives
                    // 0x16 or (1 shl 7) = 150.
                    r = r or ((c and 0x7f) shl shift)
                    if (c and 0x80 == 0L) return r
                    shift += 7
                    // At most ten bytes are accepted; a continuation bit on the tenth byte raises
                    // the shift to 70 and fails.
                    if (shift >= 64) throw IllegalArgumentException("varint too long")
                }
            }
            fun fixed(n: Int): Long {
                if (pos + n > b.size) throw IllegalArgumentException("truncated fixed")
                var r = 0L
                for (i in 0 until n) r = r or ((b[pos + i].toLong() and 0xff) shl (8 * i))
                pos += n
                return r
            }
            while (pos < b.size) {
                val tag = varint()
                val field = (tag ushr 3).toInt()
                val value: Any = when (val wire = (tag and 7).toInt()) {
                    0 -> varint()
                    1 -> fixed(8)
                    5 -> fixed(4)
                    2 -> {
                        val len = varint()
                        if (len < 0 || pos + len > b.size) throw IllegalArgumentException("truncated bytes")
                        b.copyOfRange(pos, pos + len.toInt()).also { pos += len.toInt() }
                    }
                    else -> throw IllegalArgumentException("unsupported wire type $wire")
                }
                fields.getOrPut(field) { mutableListOf() }.add(value)
            }
            return PbMessage(fields)
        }
    }
}
