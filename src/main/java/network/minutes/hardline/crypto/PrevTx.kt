package network.minutes.hardline.crypto

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * Checks a previous transaction supplied by the host.
 *
 * The value of a coin is read straight out of transaction bytes whose
 * double-SHA256 equals the coin's txid, and only from an output that pays the
 * expected script, instead of trusting a value handed over separately.
 */
object PrevTx {

    /** Upper bound on the size of a prev tx, and on any single script in it. */
    const val MAX_BYTES = 100_000

    data class Out(val value: Long, val script: ByteArray) {
        /**
         * The script is hashed by content, because an array's own hashCode follows identity.
         */
        override fun hashCode() = 31 * value.hashCode() + script.contentHashCode()

        override fun toString() = "Out(value=$value, script=${script.contentToString()})"
    }

    class Mismatch(msg: String) : Exception(msg)

    /**
     * digest() resets the instance, so it can be reused for the second round.
     */
    private fun dsha256(b: ByteArray): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256")
        return sha.digest(sha.digest(b))
    }

    private fun hexToBytes(s: String): ByteArray {
        if (s.length % 2 != 0) throw IllegalArgumentException("odd hex length")
        return ByteArray(s.length / 2) { i ->
            val hi = Character.digit(s[i * 2], 16)
            val lo = Character.digit(s[i * 2 + 1], 16)
            if (hi < 0 || lo < 0) throw IllegalArgumentException("bad hex")
            ((hi shl 4) or lo).toByte()
        }
    }

    /**
     * The mask keeps negative bytes as two digits, so -1 prints as "ff".
     */
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * The double-SHA256 of the raw transaction, printed byte-reversed as
     * transaction ids are.
     */
    fun txid(raw: ByteArray): String = dsha256(raw).reversedArray().toHex()

    /**
     * Every output of a legacy transaction, in order.
     *
     * Layout read:
     *   version:         4 bytes
     *   input_count:     varint
     *      prev_txid:    32 bytes
     *      prev_index:   4 bytes LE
     *      script_length: varint
     *      script:       script_length bytes
     *      sequence:     4 bytes LE
     *   output_count:    varint
     *      value:        8 bytes LE u64
     *      script_length: varint
     *      script_pubkey: script_length bytes
     *   locktime:        4 bytes LE
     *
     * No witness marker is expected. If one appears anyway the next byte reads
     * as an input count of zero and the parse stops with an error rather than
     * misreading.
     *
     * Strict, because this runs on bytes the host supplied, and a decoder that
     * slices what it is given can be walked off the end of the buffer.
     */
    fun outputs(raw: ByteArray): List<Out> {
        // The size cap is checked before any parsing, so the reader's work and every length are
        // bounded by MAX_BYTES.
        if (raw.size > MAX_BYTES) throw Mismatch("prev tx too large")
        val r = R(raw)
        r.take(4) // version
        val inputCount = r.varint()
        if (inputCount == 0L) throw Mismatch("no inputs (segwit marker?)")
        // An input takes at least 41 bytes, so 10,000 inputs already exceed MAX_BYTES. The cap
        // also keeps toInt() exact.
        if (inputCount > 10_000) throw Mismatch("implausible input count")
        repeat(inputCount.toInt()) {
            r.take(32 + 4) // prev txid + index
            val scriptLen = r.varint()
            // varint() never returns a negative value, so after this check toInt() cannot
            // truncate.
            if (scriptLen > MAX_BYTES) throw Mismatch("script too long")
            r.take(scriptLen.toInt())
            r.take(4) // sequence
        }
        val outputCount = r.varint()
        // Zero outputs leave no coin to value. The cap keeps the ArrayList capacity small.
        if (outputCount == 0L || outputCount > 10_000) throw Mismatch("implausible output count")
        val outs = ArrayList<Out>(outputCount.toInt())
        repeat(outputCount.toInt()) {
            // Read unsigned: le() masks every byte instead of sign-extending it.
            val value = r.le(8)
            // A value with the top bit set reads as a negative long.
            if (value < 0) throw Mismatch("negative output value")
            val scriptLen = r.varint()
            if (scriptLen > MAX_BYTES) throw Mismatch("script too long")
            outs.add(Out(value, r.take(scriptLen.toInt())))
        }
        r.take(4) // locktime
        // A legacy tx ends at its locktime. Trailing bytes are a host handing
        // us something other than the signer hashes.
        if (r.i != raw.size) throw Mismatch("trailing bytes after locktime")
        return outs
    }

    /**
     * The transaction with its segwit marker, flag and witness data removed.
     * A transaction without the marker is returned unchanged.
     */
    fun stripWitness(raw: ByteArray): ByteArray {
        if (raw.size > MAX_BYTES) throw Mismatch("prev tx too large")
        // Bytes 4 and 5 are the segwit marker 0x00 and flag 0x01. Under 10 bytes no segwit tx
        // fits, so the same array comes back.
        if (raw.size < 10 || raw[4] != 0.toByte() || raw[5] != 1.toByte()) return raw
        val r = R(raw)
        val out = ByteArrayOutputStream()
        out.write(r.take(4)) // version
        r.take(2) // marker + flag
        // The body starts at the input count, so marker and flag are left out of the copy.
        val body = r.i
        // Walk inputs and outputs to find where the witness section begins;
        // everything up to there is copied unchanged.
        val inputCount = r.varint()
        if (inputCount == 0L || inputCount > 10_000) throw Mismatch("implausible input count")
        repeat(inputCount.toInt()) {
            r.take(32 + 4)
            r.take(r.varint().toInt())
            r.take(4)
        }
        val outputCount = r.varint()
        if (outputCount == 0L || outputCount > 10_000) throw Mismatch("implausible output count")
        repeat(outputCount.toInt()) {
            r.take(8)
            r.take(r.varint().toInt())
        }
        // Copies from the input count through the last output script, byte for byte.
        out.write(raw, body, r.i - body)
        // Each input has one witness stack. Its item count and the length-prefixed items are
        // skipped, not copied.
        repeat(inputCount.toInt()) {
            val items = r.varint()
            repeat(items.toInt()) { r.take(r.varint().toInt()) }
        }
        // Locktime goes straight after the outputs, giving the legacy form that the txid hashes.
        out.write(r.take(4)) // locktime
        if (r.i != raw.size) throw Mismatch("trailing bytes after locktime")
        return out.toByteArray()
    }

    /**
     * Value of output [i] of [prevHex], the coin [txid] names.
     *
     * The transaction must hash to [txid], and output [i] must pay
     * [expectedScript]; otherwise [Mismatch] is thrown.
     */
    fun verifiedValue(prevHex: String, txid: String, i: Int, expectedScript: ByteArray): Long {
        // Any decoding failure becomes Mismatch, so callers handle a single exception type.
        // Surrounding whitespace is tolerated.
        val raw = try { hexToBytes(prevHex.trim()) } catch (e: Exception) {
            throw Mismatch("prev tx is not hex")
        }
        if (raw.isEmpty()) throw Mismatch("empty prev tx")
        // The hash is checked before parsing, so outputs() only runs on bytes bound to the coin.
        // Hex case is ignored.
        if (!txid(raw).equals(txid.trim(), ignoreCase = true)) {
            // A byte altered anywhere in the transaction moves the hash, so no
            // single field, least of all the amount, needs to be trusted.
            throw Mismatch("prev tx hash is not the coin's txid")
        }
        val outs = outputs(raw)
        // Covers a negative index too.
        if (i < 0 || i >= outs.size) throw Mismatch("prev tx has no output $i")
        val out = outs[i]
        // The value counts only if this output's script is exactly the expected one.
        if (!out.script.contentEquals(expectedScript)) {
            throw Mismatch("output $i does not pay this wallet")
        }
        if (out.value <= 0) throw Mismatch("zero-value output")
        return out.value
    }

    /** Strict little-endian reader with every read bounds-checked. */
    class R(val b: ByteArray) {
        /**
         * Read after parsing to detect trailing bytes.
         */
        var i = 0
        fun take(n: Int): ByteArray {
            if (n < 0 || i + n > b.size) throw Mismatch("prev tx truncated")
            // The returned copy cannot alias the input buffer.
            return b.copyOfRange(i, i + n).also { i += n }
        }

        fun u8() = take(1)[0].toInt() and 0xff

        /** Unsigned little-endian, [n] bytes, held in a long. */
        fun le(n: Int): Long {
            val v = take(n)
            var out = 0L
            // Bytes are folded from last to first. For example, 01 02 gives 0x0201 = 513.
            for (j in n - 1 downTo 0) out = (out shl 8) or (v[j].toLong() and 0xff)
            return out
        }

        // Canonical CompactSize, enforced: a minimal encoding is what every
        // legitimate transaction uses, so a varint that could have been
        // shorter is a host playing with our byte offsets, not a quirk to
        // tolerate.
        fun varint(): Long = when (val b0 = u8()) {
            // For example, fd fc 00 (252) is rejected because it must be the single byte fc.
            253 -> le(2).also { if (it < 253) throw Mismatch("non-canonical varint") }
            254 -> le(4).also { if (it < 0x10000) throw Mismatch("non-canonical varint") }
            // A value with the top bit set reads as negative, falls below the threshold and is
            // rejected. varint() therefore never returns a negative value.
            255 -> le(8).also { if (it < 0x100000000L) throw Mismatch("non-canonical varint") }
            else -> b0.toLong()
        }
    }
}
