/*
 * Builds protobuf wire-format bytes by appending each field's tag and payload to one buffer, so
 * fields appear in the order the calls are made. Every writer returns the same instance for
 * chaining, and toByteArray returns the bytes written so far.
 */
package network.minutes.hardline.hw.trezor.proto

import java.io.ByteArrayOutputStream

/**
 * Minimal protobuf wire-format writer — the handful of field types Trezor's
 * messages use (uint32/uint64, bytes, string, bool, nested messages, and
 * packed-by-repetition `address_n`).
 */
internal class PbWriter {
    private val out = ByteArrayOutputStream()

    private fun varint(value: Long) {
        var v = value
        while (true) {
            // Stops once no bits remain above the low seven; ushr shifts in zeros, so a negative
            // Long takes ten bytes.
            if (v and 0x7fL.inv() == 0L) { out.write(v.toInt()); return }
            out.write(((v and 0x7fL) or 0x80L).toInt())
            v = v ushr 7
        }
    }

    private fun tag(field: Int, wire: Int) = varint((field.toLong() shl 3) or wire.toLong())

    fun uint(field: Int, value: Long): PbWriter { tag(field, 0); varint(value); return this }

    /**
     * Masking reads the Int as unsigned 32-bit, so -1 is written as 4294967295 in five bytes.
     */
    fun uint(field: Int, value: Int): PbWriter = uint(field, value.toLong() and 0xffffffffL)

    fun sint(field: Int, value: Long): PbWriter = uint(field, (value shl 1) xor (value shr 63))

    fun bool(field: Int, value: Boolean): PbWriter = uint(field, if (value) 1L else 0L)

    fun string(field: Int, value: String): PbWriter = bytes(field, value.toByteArray(Charsets.UTF_8))

    fun bytes(field: Int, value: ByteArray): PbWriter {
        tag(field, 2); varint(value.size.toLong()); out.write(value); return this
    }

    fun message(field: Int, value: PbWriter): PbWriter = bytes(field, value.toByteArray())

    /** Repeated uint32 — used for `address_n`, the BIP-32 path. */
    fun path(field: Int, indices: LongArray): PbWriter {
        // Each index gets its own tag, one key per element, rather than a single packed
        // length-delimited block.
        for (i in indices) uint(field, i)
        return this
    }

    fun toByteArray(): ByteArray = out.toByteArray()

    fun stringOpt(field: Int, value: String?): PbWriter = if (value != null) string(field, value) else this
    fun uintOpt(field: Int, value: Long?): PbWriter = if (value != null) uint(field, value) else this
    fun bytesOpt(field: Int, value: ByteArray?): PbWriter = if (value != null) bytes(field, value) else this
}
