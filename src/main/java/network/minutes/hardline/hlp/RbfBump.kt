package network.minutes.hardline.hlp

import kotlin.math.max
import network.minutes.hardline.crypto.BtcTx

/**
 * Bump the fee on a Bitcoin transaction that has not confirmed.
 *
 * This file decides what a replacement looks like and whether it is safe, and
 * builds and signs it through BtcTx. It broadcasts nothing.
 *
 * Safety is enforced structurally: the replacement is compared to the original
 * field by field, and anything that is not a pure change-for-fee move is refused.
 */
object RbfBump {

    /** BIP-125 requires feerate >= original + this, per replaced byte. */
    const val INCREMENTAL = 1L

    /** The fields that define what an old transaction does. */
    data class Original(
        val coin: BtcTx.Coin,
        val inputs: List<Triple<String, Int, Long>>,   // txid, vout, value
        val payments: List<Pair<String, Long>>,        // destination, sats
        val changeAddress: String,
        val fee: Long,
        val vbytes: Int,
    ) {
        /** Sats currently locked inside the transaction as change. */
        val change: Long get() = totalIn - totalOut - fee
        /**
         * Input values as recorded in the triple; these are what the signed inputs are expected to
         * be worth.
         */
        val totalIn: Long get() = inputs.sumOf { it.third }
        /**
         * Payments only, so totalIn minus totalOut is fee plus change.
         */
        val totalOut: Long get() = payments.sumOf { it.second }
        /** Sats per virtual byte actually paid, rounded up. */
        val rate: Long get() = if (vbytes > 0) (fee + vbytes - 1) / vbytes else 0L
    }

    /**
     * Only Ready carries a signed transaction. Every other outcome means nothing should be
     * broadcast.
     */
    sealed class Plan {
        /** Ready to sign. [extra] is the fee now going to the network. */
        class Ready(val signed: BtcTx.SignedTx, val fee: Long, val extra: Long, val rate: Long) : Plan()
        /** The change cannot cover a higher fee. */
        class NoRoom(val maxFee: Long) : Plan()
        /** Something about the rebuild did not match the original. Do not sign. */
        class Unsafe(val why: String) : Plan()
        /** The requested rate is not above the one already paid. */
        object NotHigher : Plan()
    }

    /**
     * Build a replacement at [targetSatPerVb].
     *
     * The payments are repaid exactly. Everything the increase costs comes out
     * of change, because change is the only amount that is ours to reduce.
     */
    fun plan(o: Original, targetSatPerVb: Long, utxo: (Triple<String, Int, Long>) -> BtcTx.Utxo): Plan {
        // A replacement must pay a higher rate than the original, whose rate is rounded up. For
        // example, 1000 sats over 141 vB counts as 8, so 8 sat/vB is refused.
        if (targetSatPerVb <= o.rate) return Plan.NotHigher
        // The most the fee can reach is the whole change plus the old fee. For example, 100000 in
        // and 60000 paid gives 40000.
        val maxFee = o.totalIn - o.totalOut
        // With no change there is nothing to take from, so the current fee is already the ceiling.
        if (o.change <= 0) return Plan.NoRoom(o.fee)

        // Every original input is spent again, so the replacement conflicts with all of the
        // original.
        val used = o.inputs.map { t -> utxo(t) }

        // Fee for the transaction we would build. The size of the rebuilt
        // transaction can differ from the original, so the fee is recomputed
        // from the signed size for up to three passes.
        var fee = feeFor(o, targetSatPerVb, o.vbytes)
        // Each pass signs at the last computed fee and rechecks against the signed size. If three
        // passes do not settle, the result is NoRoom.
        repeat(3) {
            // Checked before signing, so no transaction is built that would spend into the
            // payments.
            if (fee > maxFee) return Plan.NoRoom(maxFee)
            val t = BtcTx.buildAndSignMulti(
                coin = o.coin, utxos = used, outputs = o.payments, fee = fee,
                changeAddress = o.changeAddress,
                // Sequence below 0xFFFFFFFE keeps the replacement itself replaceable.
                sequence = 0xFFFFFFFDL,
            )
            // This is the fee the signed transaction pays: inputs minus payments minus its change.
            // For example, 100000 - 60000 - 38500 = 1500.
            val change = o.totalIn - o.totalOut - t.changeSats
            val need = feeFor(o, targetSatPerVb, t.vbytes)
            if (change >= need) {
                // Even a transaction built here is parsed back and compared before it is returned.
                val why = verifySame(o, t.rawHex, t.changeSats)
                if (why != null) return Plan.Unsafe(why)
                return Plan.Ready(t, change, change - o.fee, targetSatPerVb)
            }
            // The next pass signs at the fee the last signed size required.
            fee = need
        }
        return Plan.NoRoom(maxFee)
    }

    /** Conservative: at least the BIP-125 minimum, at the requested rate. */
    fun feeFor(o: Original, rate: Long, vbytes: Int): Long =
        max(rate * vbytes, o.fee + vbytes * INCREMENTAL).coerceAtLeast(o.fee + INCREMENTAL)

    /**
     * Check that the new transaction spends the same inputs to the same people,
     * with [changeSats] returned as change. Returns null when it does, or the
     * reason when it does not.
     */
    fun verifySame(o: Original, rawHex: String, changeSats: Long): String? {
        val parsed = try { decode(rawHex) } catch (e: Exception) { return "undecodable" }

        // Inputs: exactly the same set. Not a superset, not a reorder-and-swap.
        if (parsed.inputs.size != o.inputs.size) return "input count"
        // Inputs are compared by position, so a reorder fails here as well as a swap.
        for ((i, a) in parsed.inputs.withIndex()) {
            val b = o.inputs[i]
            // The txid is compared case-insensitively, since the decoder always produces lowercase
            // hex.
            if (!a.first.equals(b.first, true) || a.second != b.second) return "input $i differs"
            // A sequence of 0xFFFFFFFE or above does not signal replacement.
            if (a.third >= 0xFFFFFFFEL) return "input $i does not signal replacement"
        }

        // Outputs: the payments, in order, to the same scripts, plus one change.
        val expected = o.payments.size + (if (changeSats > 0) 1 else 0)
        // A change output is expected only when change is positive. A zero-change build has
        // payments only.
        if (parsed.outputs.size != expected) return "output count"
        var k = 0
        // Payments must sit first, in their original order. Change, if any, is the last output.
        for ((addr, sats) in o.payments) {
            val out = parsed.outputs[k]
            if (out.first != sats) return "amount $k differs"
            if (!out.second.contentEquals(BtcTx.addressToScriptPubKey(o.coin, addr))) return "payee $k differs"
            k++
        }
        if (changeSats > 0) {
            val out = parsed.outputs.last()
            if (out.first != changeSats) return "change value"
            if (!out.second.contentEquals(BtcTx.addressToScriptPubKey(o.coin, o.changeAddress)))
                return "change does not return here"
            // The fee must come out of change, and only out of change.
            if (changeSats >= o.change) return "change did not shrink"
        }
        return null
    }

    // --- minimal parser ------------------------------------------------------

    data class Decoded(
        val inputs: List<Triple<String, Int, Long>>,
        val outputs: List<Pair<Long, ByteArray>>,
    )

    fun decode(rawHex: String): Decoded {
        /**
         * Every byte needs two hex digits.
         */
        require(rawHex.length % 2 == 0) { "odd hex" }
        val b = ByteArray(rawHex.length / 2) { i ->
            val hi = Character.digit(rawHex[i * 2], 16)
            val lo = Character.digit(rawHex[i * 2 + 1], 16)
            // Character.digit returns -1 for a non-hex character.
            require(hi >= 0 && lo >= 0) { "bad hex" }
            ((hi shl 4) or lo).toByte()
        }
        var p = 0
        /**
         * This advances p. A negative length, which a huge varint passed through toInt can give,
         * fails as truncated.
         */
        fun take(n: Int): ByteArray { require(n >= 0 && p + n <= b.size) { "truncated" }; return b.copyOfRange(p, p + n).also { p += n } }
        /**
         * Reads little-endian. For example, bytes 34 12 give 0x1234.
         */
        fun u(n: Int): Long { val r = take(n); var v = 0L; for (i in n - 1 downTo 0) v = (v shl 8) or (r[i].toLong() and 0xFF); return v }
        fun varint(): Long {
            val f = u(1).toInt() and 0xFF
            // This is the Bitcoin CompactSize prefix: 0xFD, 0xFE and 0xFF announce 2, 4 and 8 more
            // bytes.
            return when (f) { 0xFD -> u(2); 0xFE -> u(4); 0xFF -> u(8); else -> f.toLong() }
        }
        take(4)                                                   // version
        /**
         * A marker of 0x00 followed by flag 0x01 after the version means the witness form.
         */
        val segwit = b[p] == 0.toByte() && b[p + 1] == 1.toByte()
        if (segwit) p += 2
        val nin = varint().toInt()
        val inputs = ArrayList<Triple<String, Int, Long>>()
        repeat(nin) {
            // The txid is stored byte-reversed and shown reversed back.
            val txid = take(32).reversedArray()
                .joinToString("") { "%02x".format(it.toInt() and 0xFF) } // display order
            val vout = u(4).toInt()
            take(varint().toInt())                                // script
            val seq = u(4)
            inputs.add(Triple(txid, vout, seq))
        }
        val nout = varint().toInt()
        val outputs = ArrayList<Pair<Long, ByteArray>>()
        repeat(nout) {
            val v = u(8)
            val s = take(varint().toInt())
            outputs.add(v to s)
        }
        /**
         * Each input has a count of witness items, each item length-prefixed. They are skipped,
         * not checked.
         */
        if (segwit) repeat(nin) { repeat(varint().toInt()) { take(varint().toInt()) } }
        u(4)                                                      // locktime
        /**
         * Any bytes after locktime mean this is not a single transaction.
         */
        require(p == b.size) { "trailing bytes" }
        return Decoded(inputs, outputs)
    }
}
