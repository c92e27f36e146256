/*
 * Parses a raw Bitcoin-family transaction, legacy or segwit, into inputs, outputs, witness stacks
 * and a txid, and rebuilds its witness-free bytes. parse moves a bounds-checked Reader cursor
 * through the buffer in wire order and rejects counts or lengths above MAX_BYTES, as well as any
 * trailing bytes. serializeLegacy, le32, le64 and varint produce the legacy layout that the txid
 * is hashed from. Input prevHash values are kept in reversed byte order and are reversed back
 * whenever they are written.
 */
package network.minutes.hardline.hw.trezor.chains

import java.io.ByteArrayOutputStream

import network.minutes.hardline.hw.trezor.util.Crypto
import network.minutes.hardline.hw.trezor.util.Hex

/**
 * A parsed raw transaction (legacy or segwit): inputs, outputs, witness data and txid.
 */
internal class ParsedTx(
    val version: Long,
    val inputs: List<In>,
    val outputs: List<Out>,
    val lockTime: Long,
    val witnesses: List<List<ByteArray>>,
    val txid: String, // txid hex: double-SHA256 of the witness-free serialization
) {
    /**
     * prevHash is held in reversed (display) order, and every writer must reverse it back to wire
     * order.
     */
    class In(val prevHash: ByteArray, val prevIndex: Long, val scriptSig: ByteArray, val sequence: Long)
    class Out(val amount: Long, val script: ByteArray)

    /** Sanity bound: a raw transaction larger than MAX_BYTES is rejected. */
    companion object {
        const val MAX_BYTES = 400_000

        /** Parse + validate a raw transaction. Rejects empty/oversize/truncated structures. */
        fun parse(raw: ByteArray): ParsedTx {
            require(raw.size in 10..MAX_BYTES) { "transaction size out of range" }
            val r = Reader(raw)
            val version = r.u32()
            var segwit = false
            // A 0x00 marker followed by a 0x01 flag right after the 4-byte version means segwit. A
            // legacy transaction cannot pass here with a zero input count, because nIn must be at
            // least 1.
            if (raw.size > 6 && raw[4].toInt() == 0 && raw[5].toInt() == 1) { r.skip(2); segwit = true }

            val nIn = r.varint(); require(nIn in 1..10_000) { "bad input count" }
            val inputs = (0 until nIn).map {
                // Constructor arguments are evaluated left to right, so the reads follow wire
                // order: hash, index, script length and bytes, then sequence.
                In(r.take(32).reversedArray(), r.u32(), r.take(r.varint()), r.u32())
            }
            val nOut = r.varint(); require(nOut in 1..10_000) { "bad output count" }
            val outputs = (0 until nOut).map { Out(r.u64(), r.take(r.varint())) }

            val witnesses: List<List<ByteArray>>
            if (segwit) {
                // Each input gets one witness stack, which is a varint item count followed by that
                // many varint-length items.
                witnesses = inputs.map { (0 until r.varint()).map { _ -> r.take(r.varint()) } }
            } else witnesses = emptyList()

            val lockTime = r.u32()
            require(r.done()) { "trailing bytes after transaction" }

            // The txid hashes only the witness-free bytes, so witness data does not change it. The
            // digest is reversed before hex encoding.
            val nakedTxid = serializeLegacy(version, inputs, outputs, lockTime) // witness-free
            return ParsedTx(version, inputs, outputs, lockTime, witnesses, Hex.enc(Crypto.dsha256(nakedTxid).reversedArray()))
        }

        /** The witness-free legacy serialization. */
        fun serializeLegacy(version: Long, ins: List<In>, outs: List<Out>, lockTime: Long): ByteArray {
            val b = ByteArrayOutputStream()
            b.write(le32(version))
            b.write(varint(ins.size.toLong()))
            for (t in ins) { b.write(t.prevHash.reversedArray()); b.write(le32(t.prevIndex)); b.write(varint(t.scriptSig.size.toLong())); b.write(t.scriptSig); b.write(le32(t.sequence)) }
            b.write(varint(outs.size.toLong()))
            for (o in outs) { b.write(le64(o.amount)); b.write(varint(o.script.size.toLong())); b.write(o.script) }
            b.write(le32(lockTime))
            return b.toByteArray()
        }

        fun le32(v: Long) = byteArrayOf((v ushr 0).toByte(), (v ushr 8).toByte(), (v ushr 16).toByte(), (v ushr 24).toByte())
        fun le64(v: Long) = ByteArray(8) { (v ushr (8 * it)).toByte() }
        /**
         * For example, 300 encodes as fd 2c 01, while 252 (0xfc) still fits in one byte.
         */
        fun varint(n: Long): ByteArray = when {
            n < 0xfd -> byteArrayOf(n.toByte())
            n <= 0xffff -> byteArrayOf(0xfd.toByte(), n.toByte(), (n ushr 8).toByte())
            n <= 0xffffffffL -> byteArrayOf(0xfe.toByte()) + le32(n)
            else -> byteArrayOf(0xff.toByte()) + le64(n)
        }
    }

    /**
     * The cursor i advances on every take, so reads must happen strictly in serialization order.
     */
    class Reader(val b: ByteArray) {
        var i = 0
        // Bounds-checked: a truncated/malformed buffer must fail cleanly (not an
        // opaque ArrayIndexOutOfBounds).
        fun take(n: Int): ByteArray {
            require(n >= 0 && i + n <= b.size) { "transaction truncated" }
            return b.copyOfRange(i, i + n).also { i += n }
        }
        // Validate the length BEFORE converting to Int, so a varint like 2^40
        // can't narrow to a small/negative Int and panic take()/copyOfRange.
        fun take(n: Long): ByteArray {
            require(n in 0..MAX_BYTES.toLong()) { "length out of range" }
            return take(n.toInt())
        }
        fun done() = i == b.size
        fun skip(n: Int) { take(n) }
        /**
         * Bytes are read little-endian, so 01 00 00 00 gives 1.
         */
        fun u32(): Long { val x = take(4); var v = 0L; for (i in 0 until 4) v = v or ((x[i].toLong() and 0xff) shl (8 * i)); return v }
        fun u64(): Long { val x = take(8); var v = 0L; for (i in 0 until 8) v = v or ((x[i].toLong() and 0xff) shl (8 * i)); return v }
        fun varint(): Int {
            val f = take(1)[0].toInt() and 0xff
            val r = when (f) { 0xfd -> { val x = take(2); (x[0].toLong() and 0xff) or ((x[1].toLong() and 0xff) shl 8) }
                               0xfe -> u32()
                               0xff -> u64()
                               else -> f.toLong() }
            // A 0xff varint whose top bit is set becomes a negative Long and fails this check,
            // just as any value above 400000 does.
            require(r in 0..MAX_BYTES.toLong()) { "varint out of range" } // bound before Int conversion
            return r.toInt()
        }
    }
}
