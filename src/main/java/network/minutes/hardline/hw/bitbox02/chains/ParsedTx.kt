/*
 * Parses raw Bitcoin transactions, with or without the segwit marker and witnesses, into inputs,
 * outputs and lock time, and rebuilds legacy or segwit wire bytes from those parts. parse walks
 * one Reader cursor through the bytes in wire order and rejects truncated or trailing data. It
 * then hashes the legacy re-serialization for the txid, so witnesses never affect it. The
 * companion encoders varint, le32 and le64 are shared by both serializers and by the sighash code.
 */
package network.minutes.hardline.hw.bitbox02.chains

import java.io.ByteArrayOutputStream
import network.minutes.hardline.hw.bitbox02.util.Crypto
import network.minutes.hardline.hw.bitbox02.util.Hex

/**
 * Minimal transaction parsing: inputs (prevout, sequence) and
 * outputs (amount, script).
 */
class ParsedTx(
    val version: Long,
    val inputs: List<In>,
    val outputs: List<Out>,
    val lockTime: Long,
    /** Witness stacks per input (empty for non-segwit transactions). */
    val witnesses: List<List<ByteArray>>,
    /** Txid in DISPLAY order (reversed double-SHA of the legacy serialization). */
    val txid: String,
) {
    /**
     * prevHash is held reversed from wire order, in display order, and both serializers reverse it
     * back.
     */
    class In(val prevHash: ByteArray, val prevIndex: Long, val scriptSig: ByteArray, val sequence: Long)
    class Out(val amount: Long, val script: ByteArray)

    companion object {
        /**
         * This limit caps the length of the whole transaction and every varint read, so no count
         * or length can exceed it before bytes are copied.
         */
        const val MAX_BYTES = 400_000

        fun parse(raw: ByteArray): ParsedTx {
            require(raw.size in 10..MAX_BYTES) { "transaction size out of range" }
            val r = Reader(raw)
            val version = r.u32()
            // Bytes 4–5 are 0x00 0x01 only when the segwit marker is present, because a legacy
            // transaction's input count at byte 4 must be at least 1.
            val segwit = raw.size > 6 && raw[4].toInt() == 0x00 && raw[5].toInt() == 0x01
            if (segwit) r.skip(2) // marker (0x00) + flag (0x01)
            val ins = ArrayList<In>()
            val inCount = r.varint(); require(inCount in 1..10_000) { "bad input count" }
            repeat(inCount) {
                val prevHash = r.take(32).reversedArray()
                val prevIndex = r.u32()
                val scriptLen = r.varint()
                ins += In(prevHash, prevIndex, r.take(scriptLen), r.u32())
            }
            val outs = ArrayList<Out>()
            val outCount = r.varint(); require(outCount in 1..10_000) { "bad output count" }
            repeat(outCount) {
                val amount = r.u64()
                val scriptLen = r.varint()
                outs += Out(amount, r.take(scriptLen))
            }
            // Each input has one witness stack: an item count followed by length-prefixed items.
            // The stacks are read after all outputs and before the lock time.
            val witnesses: List<List<ByteArray>> = if (segwit) {
                ins.map {
                    val count = r.varint()
                    (0 until count).map { r.take(r.varint()) }
                }
            } else {
                emptyList()
            }
            val lockTime = r.u32()
            require(r.done()) { "trailing bytes after transaction" }
            // The txid hashes the serialization without marker, flag and witnesses. The digest is
            // then reversed into display order.
            val legacy = serializeLegacy(version, ins, outs, lockTime)
            return ParsedTx(version, ins, outs, lockTime, witnesses,
                Hex.enc(Crypto.dsha256(legacy).reversedArray()))
        }

        fun serializeLegacy(version: Long, ins: List<In>, outs: List<Out>, lockTime: Long): ByteArray =
            ByteArrayOutputStream().apply {
                write(le32(version))
                write(varint(ins.size.toLong()))
                ins.forEach {
                    write(it.prevHash.reversedArray())
                    write(le32(it.prevIndex))
                    write(varint(it.scriptSig.size.toLong()))
                    write(it.scriptSig)
                    write(le32(it.sequence))
                }
                write(varint(outs.size.toLong()))
                outs.forEach {
                    write(le64(it.amount))
                    write(varint(it.script.size.toLong()))
                    write(it.script)
                }
                write(le32(lockTime))
            }.toByteArray()

        /** Serializes a transaction in segwit wire format. */
        fun serializeWitness(
            version: Long, ins: List<In>, outs: List<Out>,
            wit: List<List<ByteArray>>, lockTime: Long,
        ): ByteArray {
            // Each input needs its own stack, possibly empty (written as count 0), so the two
            // sizes must match.
            require(wit.size == ins.size)
            return ByteArrayOutputStream().apply {
                write(le32(version))
                write(0x00); write(0x01) // segwit marker + flag
                write(varint(ins.size.toLong()))
                ins.forEach {
                    write(it.prevHash.reversedArray())
                    write(le32(it.prevIndex))
                    write(varint(it.scriptSig.size.toLong()))
                    write(it.scriptSig)
                    write(le32(it.sequence))
                }
                write(varint(outs.size.toLong()))
                outs.forEach {
                    write(le64(it.amount))
                    write(varint(it.script.size.toLong()))
                    write(it.script)
                }
                wit.forEach { stack ->
                    write(varint(stack.size.toLong()))
                    stack.forEach {
                        write(varint(it.size.toLong()))
                        write(it)
                    }
                }
                write(le32(lockTime))
            }.toByteArray()
        }

        /**
         * This is the CompactSize encoding. Values below 253 take one byte; larger values take a
         * 0xFD, 0xFE or 0xFF tag plus 2, 4 or 8 little-endian bytes. For example, 300 encodes as
         * FD 2C 01.
         */
        fun varint(n: Long): ByteArray = when {
            n < 253 -> byteArrayOf(n.toByte())
            n <= 0xFFFF -> byteArrayOf(0xFD.toByte(), n.toByte(), (n ushr 8).toByte())
            n <= 0xFFFFFFFFL -> byteArrayOf(0xFE.toByte()) + le32(n)
            else -> byteArrayOf(0xFF.toByte()) + le64(n)
        }

        /**
         * Only the low 32 bits are kept, least significant byte first, e.g. 1 becomes 01 00 00 00.
         */
        fun le32(v: Long): ByteArray = byteArrayOf(
            v.toByte(), (v ushr 8).toByte(), (v ushr 16).toByte(), (v ushr 24).toByte(),
        )

        fun le64(v: Long): ByteArray = ByteArray(8) { (v ushr (8 * it)).toByte() }
    }

    class Reader(val b: ByteArray) {
        /**
         * i is the read cursor into b. Every read advances it, and done() holds only once all
         * bytes are consumed.
         */
        var i = 0
        fun done() = i == b.size
        fun skip(n: Int) { take(n) }
        fun take(n: Int): ByteArray {
            // Every read passes through this bounds check, so short input fails with "transaction
            // truncated" rather than an array index error.
            require(n >= 0 && i + n <= b.size) { "transaction truncated" }
            return b.copyOfRange(i, i + n).also { i += n }
        }
        fun u32(): Long {
            val t = take(4)
            var v = 0L
            // Each byte is masked to 0..255 before shifting so sign extension cannot set high
            // bits, e.g. FF 00 00 00 reads as 255.
            for (k in 0 until 4) v = v or ((t[k].toLong() and 0xFF) shl (8 * k))
            return v
        }
        fun u64(): Long {
            val t = take(8)
            var v = 0L
            for (k in 0 until 8) v = v or ((t[k].toLong() and 0xFF) shl (8 * k))
            return v
        }
        fun varint(): Int {
            val first = take(1)[0].toInt() and 0xFF
            val n = when (first) {
                0xFD -> { val t = take(2); (t[0].toLong() and 0xFF) or ((t[1].toLong() and 0xFF) shl 8) }
                0xFE -> u32()
                0xFF -> u64()
                else -> first.toLong()
            }
            // Any value outside 0..MAX_BYTES is rejected, including 8-byte values that come back
            // negative, so the Int conversion cannot overflow.
            require(n in 0..MAX_BYTES.toLong()) { "varint out of range" }
            return n.toInt()
        }
    }
}
