package network.minutes.hardline.hw.bitbox02.proto

import java.io.ByteArrayOutputStream

/** Minimal protobuf writer — just what the BitBox02 request messages here need. */
internal class PbWriter {
    private val out = ByteArrayOutputStream()

    private fun varint(v: Long) {
        var x = v
        while (true) {
            // Emits 7 bits per byte, low group first; e.g. 300 is written as 0xAC 0x02. Because
            // ushr shifts in zeros, negative values end after 10 bytes.
            if ((x and 0x7F.inv().toLong()) == 0L) { out.write(x.toInt()); return }
            out.write(((x and 0x7F) or 0x80).toInt())
            x = x ushr 7
        }
    }

    private fun tag(field: Int, wire: Int) = varint((field.toLong() shl 3) or wire.toLong())

    fun uint(field: Int, v: Long): PbWriter { tag(field, 0); varint(v); return this }
    /**
     * The Int is masked to unsigned 32 bits, so -1 encodes as 4294967295 (5 bytes) rather than the
     * 10 bytes int32 would use.
     */
    fun uint(field: Int, v: Int): PbWriter = uint(field, v.toLong() and 0xFFFFFFFFL)
    fun bool(field: Int, v: Boolean): PbWriter = uint(field, if (v) 1L else 0L)
    fun int32(field: Int, v: Int): PbWriter = uint(field, v.toLong()) // negative values are sign-extended

    fun bytes(field: Int, v: ByteArray): PbWriter { tag(field, 2); varint(v.size.toLong()); out.write(v); return this }
    fun string(field: Int, v: String): PbWriter = bytes(field, v.toByteArray(Charsets.UTF_8))

    /**
     * The nested message is serialized now; writes to v after this call are not included.
     */
    fun message(field: Int, v: PbWriter): PbWriter = bytes(field, v.toByteArray())

    /**
     * Packed repeated `uint32` — one length-delimited field carrying back-to-back varints.
     * A no-op for `v.isEmpty()`: an empty repeated field is omitted from the wire.
     */
    fun packedUints(field: Int, v: LongArray): PbWriter {
        if (v.isEmpty()) return this
        val payload = PbWriter()
        // Varints go back-to-back with no per-element tags; the outer bytes() call adds the single
        // tag and length.
        for (x in v) payload.varint(x)
        return bytes(field, payload.toByteArray())
    }

    fun toByteArray(): ByteArray = out.toByteArray()
}
