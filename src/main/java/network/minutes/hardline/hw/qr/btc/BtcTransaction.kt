package network.minutes.hardline.hw.qr.btc

import java.io.ByteArrayOutputStream
import network.minutes.hardline.hw.qr.util.Crypto
import network.minutes.hardline.hw.qr.util.Hex

class BtcTransaction(
    val version: Long,
    val inputs: List<TxIn>,
    val outputs: List<TxOut>,
    val lockTime: Long,
    /** Per-input witness stack (BIP-141 SegWit). Empty for legacy txs.
     * Index-aligned with [inputs]; non-witness inputs have an empty list. */
    val witnesses: List<List<ByteArray>> = emptyList()
) {
    /** Legacy serialization (no SegWit marker/flag, no witness section).
     * Canonical txid is the dsha256 of THIS form. */
    fun serializeLegacy(): ByteArray = ByteArrayOutputStream().apply {
        write(le32(version))
        write(varint(inputs.size.toLong()))
        for (i in inputs) {
            write(i.prevHash.reversedArray())
            write(le32(i.prevIndex))
            write(varint(i.scriptSig.size.toLong()))
            write(i.scriptSig)
            write(le32(i.sequence))
        }
        write(varint(outputs.size.toLong()))
        for (o in outputs) {
            write(le64(o.amount))
            write(varint(o.script.size.toLong()))
            write(o.script)
        }
        write(le32(lockTime))
    }.toByteArray()

    /** Wire serialization. Includes SegWit marker (0x00) + flag (0x01) and the
     * witness section IF any input has a non-empty witness stack. Falls back to
     * the legacy form otherwise. */
    fun serialize(): ByteArray {
        // With no non-empty stack the marker and flag are left out, because a segwit form with no
        // witness data is not emitted.
        if (witnesses.none { it.isNotEmpty() }) return serializeLegacy()
        return ByteArrayOutputStream().apply {
            write(le32(version))
            write(0x00); write(0x01)                       // segwit marker + flag
            write(varint(inputs.size.toLong()))
            for (i in inputs) {
                write(i.prevHash.reversedArray())
                write(le32(i.prevIndex))
                write(varint(i.scriptSig.size.toLong()))
                write(i.scriptSig)
                write(le32(i.sequence))
            }
            write(varint(outputs.size.toLong()))
            for (o in outputs) {
                write(le64(o.amount))
                write(varint(o.script.size.toLong()))
                write(o.script)
            }
            // One stack per input in input order with no overall count, so witnesses must be
            // index-aligned with inputs.
            for (inputWitness in witnesses) {
                write(varint(inputWitness.size.toLong()))
                for (item in inputWitness) {
                    write(varint(item.size.toLong()))
                    write(item)
                }
            }
            write(le32(lockTime))
        }.toByteArray()
    }

    /**
     * Hashed over the legacy form, so witness data never changes the txid. Reversed for display.
     */
    val txid: String get() = Hex.enc(Crypto.dsha256(serializeLegacy()).reversedArray())

    /**
     * Virtual byte count per BIP-141. weight = 3 × legacy_size + full_size;
     * vbytes = ceil(weight / 4). For legacy txs (no witness), this equals the
     * legacy size. For SegWit txs, witness data is discounted 75%.
     */
    val vbytes: Int get() {
        val legacy = serializeLegacy().size
        val full = serialize().size
        // Example: legacy 200 and full 300 give weight 900, which is 225 vbytes.
        val weight = legacy * 3 + full
        return (weight + 3) / 4
    }

    class Reader(val b: ByteArray, var i: Int = 0) {
        fun take(n: Int): ByteArray {
            require(n >= 0 && i + n <= b.size) { "data truncated" }
            return b.copyOfRange(i, i + n).also { i += n }
        }
        fun u8(): Int = take(1)[0].toInt() and 0xFF
        /**
         * Little-endian: bytes 01 00 00 00 read as 1.
         */
        fun u32(): Long = take(4).foldRight(0L) { b, acc -> (acc shl 8) or (b.toLong() and 0xFF) }
        fun u64(): Long = take(8).foldRight(0L) { b, acc -> (acc shl 8) or (b.toLong() and 0xFF) }
        fun varint(): Int {
            val first = u8()
            val v = when (first) {
                0xFD -> take(2).foldRight(0L) { b, acc -> (acc shl 8) or (b.toLong() and 0xFF) }
                0xFE -> u32()
                0xFF -> u64()
                else -> first.toLong()
            }
            // The cap keeps toInt lossless and bounds every length prefix by the largest accepted
            // input.
            require(v in 0..MAX_BYTES) { "varint out of range" }
            return v.toInt()
        }
        fun done(): Boolean = i == b.size
        fun skip(n: Int) { take(n) }
    }

    companion object {
        /**
         * Parses a raw transaction (legacy or BIP-141 SegWit), including the
         * per-input witness items, and rejects trailing bytes.
         */
        fun parse(raw: ByteArray): BtcTransaction {
            require(raw.size in 10..MAX_BYTES) { "transaction size out of range" }
            val r = Reader(raw)
            val version = r.u32()
            // Optional SegWit marker: next byte 0x00 followed by 0x01 → segwit form.
            val hasSegwit = raw.size > 6 && raw[4].toInt() == 0x00 && raw[5].toInt() == 0x01
            if (hasSegwit) r.skip(2)
            val txInCount = r.varint()
            require(txInCount in 1..10_000) { "bad input count" }
            val ins = ArrayList<TxIn>(txInCount)
            repeat(txInCount) {
                // Stored in display order, and reversed back on serialization.
                val prevHash = r.take(32).reversedArray()
                val prevIndex = r.u32()
                val scriptLen = r.varint()
                val scriptSig = r.take(scriptLen)
                val sequence = r.u32()
                ins += TxIn(prevHash, prevIndex, scriptSig, sequence)
            }
            val txOutCount = r.varint()
            require(txOutCount in 1..10_000) { "bad output count" }
            val outs = ArrayList<TxOut>(txOutCount)
            repeat(txOutCount) {
                val amount = r.u64()
                val scriptLen = r.varint()
                val script = r.take(scriptLen)
                outs += TxOut(amount, script)
            }
            val witnesses: List<List<ByteArray>> = if (hasSegwit) {
                // Read only for segwit, one stack per parsed input.
                List(ins.size) {
                    val stackItems = r.varint()
                    List(stackItems) {
                        val itemLen = r.varint()
                        r.take(itemLen)
                    }
                }
            } else emptyList()
            val lockTime = r.u32()
            // Trailing bytes are rejected.
            require(r.done()) { "trailing bytes after transaction" }
            return BtcTransaction(version, ins, outs, lockTime, witnesses)
        }

        /** Encode a length prefix per Bitcoin's CompactSize. */
        fun varint(n: Long): ByteArray = when {
            n < 0xFD -> byteArrayOf(n.toByte())
            // Example: 300 encodes as FD 2C 01.
            n <= 0xFFFF -> byteArrayOf(0xFD.toByte(), (n and 0xFF).toByte(), ((n ushr 8) and 0xFF).toByte())
            n <= 0xFFFF_FFFFL -> byteArrayOf(0xFE.toByte()) + le32(n)
            else -> byteArrayOf(0xFF.toByte()) + le64(n)
        }
        fun varint(n: Int): ByteArray = varint(n.toLong())
        /** Little-endian Long → 4 bytes (for sequence / locktime). */
        fun le32(n: Long): ByteArray = ByteArray(4) { i -> (n ushr (8 * i)).toByte() }
        /** Little-endian Long → 8 bytes (for amounts). */
        fun le64(n: Long): ByteArray = ByteArray(8) { i -> (n ushr (8 * i)).toByte() }
        const val MAX_BYTES = 400_000      // sanity cap on tx size
    }
}
