/*
 * Packs a signed transaction that spends one key's coins to one payee, with optional change, into
 * a compact binary payload, and rebuilds the exact raw transaction from that payload. encode hands
 * the hex to parse, checks the transaction's shape, turns each DER signature into 64-byte r||s
 * with derToCompact, and writes a header byte, the own key hash, per-input txid prefixes and
 * vout/recId words, the payee, the amount, the fee and the signatures. Before returning, it calls
 * rebuild on the new payload and keeps the result only if the output matches the input hex, so
 * rebuild and decode must stay in step with the writer. rebuild needs the caller's coins in
 * payload order, holding full txids, vouts and values, plus the 33-byte public key, because the
 * payload stores only txid prefixes and a key hash. The object keeps no mutable state.
 */
package network.minutes.hardline.hlp

import network.minutes.hardline.crypto.BtcTx
import org.bouncycastle.crypto.digests.RIPEMD160Digest
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest

object CompactUtxo {
    /**
     * Frame mode passed to Hlp.frame for every coin except BITCOINCASH, which gets 8 from modeOf.
     */
    const val MODE = 6
    /**
     * Stored in the header's top two bits; decode rejects any payload whose header carries another
     * value.
     */
    const val VERSION = 1
    /**
     * Each input keeps only this many leading txid bytes, which is 12 hex characters; the
     * ambiguity check in encodeOrThrow uses the same 12 characters.
     */
    const val REF_BYTES = 6
    /**
     * The header keeps n-1 in three bits, so at most 8 inputs fit.
     */
    const val MAX_INPUTS = 8
    /**
     * A change output exists exactly when change is at least this much. Example: coins 10000, one
     * output 9000, caller fee 500: rest is 500, which is below 546, so fee 500 is kept and no
     * change output is expected.
     */
    private const val DUST = 546L
    private const val SEQ_RBF = 0xFFFFFFFDL
    private const val SEQ_FINAL = 0xFFFFFFFFL

    // A signature's r must lie below this bound and its s at most at half of it.
    private val ORDER = BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16)

    /**
     * The payload bytes, plus the same payload framed by Hlp.frame and wrapped in "*" and "#".
     */
    data class Result(val payload: ByteArray, val frame: String)

    /**
     * Fields read back from a payload; refs pairs a 12-hex txid prefix with its vout, and each sig
     * is 64 bytes of r||s.
     */
    class Decoded(
        val txVersion: Long,
        val rbf: Boolean,
        val change: Boolean,
        val ownPkh: ByteArray,
        val refs: List<Pair<String, Long>>,
        val recIds: List<Int>,
        val payeeType: Int,
        val payeeHash: ByteArray,
        val amount: Long,
        val fee: Long,
        val sigs: List<ByteArray>,
    )

    fun modeOf(coin: BtcTx.Coin): Int {
        if (coin == BtcTx.Coin.BITCOINCASH) return 8
        return MODE
    }

    /**
     * SegWit way to do things
     * - 0 = P2WPKH (20-byte pubkey hash)
     * - 1 = P2WSH (32-byte hash of the witness script)
     * - 4 = P2TR (32-byte x-only output key)
     * NON-SEGWIT way:
     * - 2 = P2PKH (20-byte pubkey hash)
     * - 3 = P2SH (20-byte script hash)
     * - 5 = OP_HASH256 <32-byte script hash> OP_EQUAL
     */
    private fun payeeOf(script: ByteArray): Pair<Int, ByteArray>? {
        // Unsigned byte values, so the opcodes compare as 0..255.
        val b = IntArray(script.size) { script[it].toInt() and 0xFF }
        if (script.size == 22 && b[0] == 0x00 && b[1] == 0x14) return 0 to script.copyOfRange(2, 22)
        if (script.size == 34 && b[0] == 0x00 && b[1] == 0x20) return 1 to script.copyOfRange(2, 34)
        if (script.size == 25 && b[0] == 0x76 && b[1] == 0xa9 && b[2] == 0x14 &&
            b[23] == 0x88 && b[24] == 0xac
        ) {
            return 2 to script.copyOfRange(3, 23)
        }
        if (script.size == 23 && b[0] == 0xa9 && b[1] == 0x14 && b[22] == 0x87) {
            return 3 to script.copyOfRange(2, 22)
        }
        if (script.size == 34 && b[0] == 0x51 && b[1] == 0x20) return 4 to script.copyOfRange(2, 34)
        if (script.size == 35 && b[0] == 0xaa && b[1] == 0x20 && b[34] == 0x87) {
            return 5 to script.copyOfRange(2, 34)
        }
        // Any other output script has no payee type, and encodeOrThrow then rejects the
        // transaction.
        return null
    }

    /**
     * Inverse of payeeOf. For types 0, 1 and 4 the push length comes from h.size, so decode's 20-
     * or 32-byte hash gives back the original script.
     */
    private fun payeeScript(type: Int, h: ByteArray): ByteArray = when (type) {
        0, 1, 4 -> byteArrayOf(if (type == 4) 0x51 else 0x00, h.size.toByte()) + h
        2 -> byteArrayOf(0x76, 0xa9.toByte(), 0x14) + h + byteArrayOf(0x88.toByte(), 0xac.toByte())
        3 -> byteArrayOf(0xa9.toByte(), 0x14) + h + byteArrayOf(0x87.toByte())
        5 -> byteArrayOf(0xaa.toByte(), 0x20) + h + byteArrayOf(0x87.toByte())
        else -> throw IllegalArgumentException("payee type")
    }

    /**
     * Two-character chain code passed to Hlp.frame; the when covers all four coins without an else
     * branch.
     */
    fun chainCode(coin: BtcTx.Coin): String = when (coin) {
        BtcTx.Coin.BITCOIN -> "01"; BtcTx.Coin.LITECOIN -> "13"; BtcTx.Coin.DOGECOIN -> "14"; BtcTx.Coin.BITCOINCASH -> "15"
    }

    /**
     * Any exception thrown by encodeOrThrow (bad hex, truncated bytes, a failed require) becomes
     * null, the same as a rejection. Because known defaults to inputs, the ambiguity check then
     * sees only the coins being spent.
     */
    @JvmOverloads
    fun encode(
        coin: BtcTx.Coin,
        rawHex: String,
        inputs: List<Coin>,
        recIds: List<Int>,
        known: List<Coin> = inputs,
        fee: Long? = null,
    ): Result? =
        try { encodeOrThrow(coin, rawHex, inputs, recIds, known, fee) } catch (e: Exception) { null }

    // Parsed signed transaction; inputs keep their witness stacks.
    class In(
        val txid: String, // display order
        val vout: Long,
        val script: ByteArray,
        val sequence: Long,
        var witness: List<ByteArray> = emptyList(),
    )

    /**
     * One output: value in base units and its locking script.
     */
    class Out(val value: Long, val script: ByteArray)
    /**
     * Whole parsed transaction; segwit records whether the marker and flag bytes were present.
     */
    class Tx(
        val version: Long,
        val segwit: Boolean,
        val ins: List<In>,
        val outs: List<Out>,
        val locktime: Long,
    )

    private fun encodeOrThrow(
        coin: BtcTx.Coin,
        rawHex: String,
        coins: List<Coin>,
        recIds: List<Int>,
        known: List<Coin>,
        inFee: Long?,
    ): Result? {
        /**
         * parse throws on malformed bytes; encode turns that into null.
         */
        val tx = parse(Hlp.hex(rawHex))
        val n = tx.ins.size
        /**
         * coins and recIds are matched to the transaction inputs by index, so all three lists must
         * have the same length.
         */
        if (n !in 1..MAX_INPUTS || coins.size != n || recIds.size != n) return null
        /**
         * rebuild always writes locktime 0, so any other locktime could not round-trip.
         */
        if (tx.locktime != 0L) return null
        if (tx.version != 1L && tx.version != 2L) return null
        /**
         * The first input's sequence is the reference value for all the others.
         */
        val seq = tx.ins[0].sequence
        // Exactly 0xfffffffd or 0xffffffff, and the same on every input: one RBF bit covers the tx.
        if (seq != SEQ_RBF && seq != SEQ_FINAL) return null
        if (tx.ins.any { it.sequence != seq }) return null
        // Fork-id chains accept only final sequences.
        if (coin.forkId && seq != SEQ_FINAL) return null
        if (tx.outs.isEmpty() || tx.outs.size > 2) return null
        /**
         * A coin's segwit setting decides both how signatures are extracted and how rebuild writes
         * the transaction.
         */
        if (coin.segwit != tx.segwit) return null

        // One key must sign every input.
        val sigs = ArrayList<ByteArray>(n)
        /**
         * Set by the first input; every later input must carry the same key.
         */
        var ownPub: ByteArray? = null
        for ((i, input) in tx.ins.withIndex()) {
            // Bind each input to the caller's claimed coin: exact txid and vout.
            if (!input.txid.equals(coins[i].txid, ignoreCase = true) ||
                input.vout != coins[i].vout
            ) return null
            val sig: ByteArray
            val pub: ByteArray
            if (coin.segwit) {
                // P2WPKH spend: empty script, witness = [sig, pub].
                if (input.script.isNotEmpty() || input.witness.size != 2) return null
                sig = input.witness[0]; pub = input.witness[1]
            } else {
                // Legacy P2PKH spend: scriptSig = <sig> <pub>, empty witness.
                if (input.witness.isNotEmpty()) return null
                // pushes returns null on any non-push opcode; exactly two pushes, the signature
                // and the key, are accepted.
                val items = pushes(input.script)?.takeIf { it.size == 2 } ?: return null
                sig = items[0]; pub = items[1]
            }
            // Only 33-byte compressed keys are allowed, since rebuild writes a 33-byte key push.
            if (pub.size != 33) return null
            if (ownPub != null && !ownPub.contentEquals(pub)) return null
            ownPub = pub
            // Fork-id chains sign with 0x41; the others sign with 0x01.
            val hashtype = if (coin.forkId) 0x41 else 0x01
            // The signature must end in the chain's one accepted hashtype byte.
            if (sig.isEmpty() || sig.last().toInt() != hashtype) return null
            // The trailing hashtype byte is dropped first; a non-strict or high-s signature makes
            // encoding return null.
            sigs.add(derToCompact(sig.copyOfRange(0, sig.size - 1)) ?: return null)
            // recId must fit in the two low bits of the vout word written into the payload.
            if (recIds[i] !in 0..3) return null
        }
        /**
         * Cannot be null: n is at least 1 and every loop pass assigns ownPub.
         */
        val pub = ownPub!!
        val ownPkh = hash160(pub)
        val ownScript = if (coin.segwit) {
            byteArrayOf(0x00, 0x14) + ownPkh
        } else {
            byteArrayOf(0x76, 0xa9.toByte(), 0x14) + ownPkh + byteArrayOf(0x88.toByte(), 0xac.toByte())
        }

        // With two outputs, output 1 is change and must pay back to our own script.
        val hasChange = tx.outs.size == 2
        /**
         * rebuild regenerates change only to ownScript, so any other change script would fail the
         * round-trip.
         */
        if (hasChange && !tx.outs[1].script.contentEquals(ownScript)) return null
        // Legacy chains pay only to types 2 and 3 (type 5 also on fork-id chains);
        // segwit chains refuse type 5.
        val payee = payeeOf(tx.outs[0].script) ?: return null
        if ((!coin.segwit && payee.first != 2 && payee.first != 3 && !(coin.forkId && payee.first == 5)) ||
            (coin.segwit && payee.first == 5)
        ) return null
        /**
         * Coin values do not appear in the tx bytes; they come only from the caller, and rebuild
         * derives change from the same sum.
         */
        val sum = coins.sumOf { it.value }
        val spent = tx.outs.sumOf { it.value }
        val amount = tx.outs[0].value
        // A caller's fee is taken only when it fits the outputs; otherwise the tx's own fee stands.
        val fee: Long = inFee?.takeIf {
            val rest = sum - amount - it
            it in 0..(sum - spent) && (if (hasChange) rest == tx.outs[1].value else rest < DUST)
        } ?: (sum - spent)
        if (amount <= 0 || fee < 0) return null
        val change = sum - amount - fee
        /**
         * Both the encoder and rebuild use this dust rule, so the change flag and change >= DUST
         * must agree.
         */
        if (hasChange != (change >= DUST)) return null

        // Reject ambiguous inputs: a 12-hex prefix that matches more than one known coin
        // with the same vout.
        for (i in coins.indices) {
            // The same 12-character prefix that the payload stores for this input.
            val pfx = coins[i].txid.lowercase().take(12)
            val ambig = known.count { it.vout == coins[i].vout && it.txid.lowercase().startsWith(pfx) }
            if (ambig > 1) return null
        }

        /**
         * Header bits: 7-6 VERSION, 5-3 n-1, 2 tx version 2, 1 RBF, 0 change. Example: 2 inputs,
         * version 2, RBF, with change gives 0x40|0x08|0x04|0x02|0x01 = 0x4F.
         */
        val payload = ByteArrayOutputStream().apply {
            write((VERSION shl 6) or ((n - 1) shl 3) or
                    ((if (tx.version == 2L) 1 else 0) shl 2) or
                    ((if (seq == SEQ_RBF) 1 else 0) shl 1) or (if (hasChange) 1 else 0))
            // 20 bytes; decode reads them back from offsets 1 to 21.
            write(ownPkh)
            for (i in coins.indices) {
                // The first 6 txid bytes in display order.
                write(Hlp.hex(coins[i].txid.take(REF_BYTES * 2)))
                // vout*4+recId; for example vout 40 with recId 2 gives 162, written as A2 01.
                write(varint(coins[i].vout * 4L + recIds[i]))
            }
            write(payee.first)
            write(payee.second)
            write(varint(amount))
            write(varint(fee))
            for (s in sigs) write(s)
        }.toByteArray()

        // In-library round-trip gate: rebuild must reproduce the input bytes exactly.
        val rebuilt = rebuild(coin, payload, coins, pub) ?: return null
        if (!rebuilt.equals(rawHex, ignoreCase = true)) return null
        return Result(payload, "*" + Hlp.frame(modeOf(coin), chainCode(coin), payload) + "#")
    }

    /** Rebuild the raw signed tx. Every witness piece is regenerable from the payload. */
    fun rebuild(coin: BtcTx.Coin, payload: ByteArray, coins: List<Coin>, pub33: ByteArray): String? = try {
        // decode throws on a malformed payload; the catch below turns that into null.
        val p = decode(payload)
        if (coins.size != p.refs.size || p.amount <= 0) throw IllegalArgumentException()
        // Same formula as encodeOrThrow, using the caller's coin values and the payload's amount
        // and fee.
        val change = coins.sumOf { it.value } - p.amount - p.fee
        if (change < 0 || (change >= DUST) != p.change) throw IllegalArgumentException()
        // The supplied key must hash to the stored pkh, because the key itself is not stored.
        if (!hash160(pub33).contentEquals(p.ownPkh)) throw IllegalArgumentException()
        val ownScript = if (coin.segwit) {
            byteArrayOf(0x00, 0x14) + p.ownPkh
        } else {
            byteArrayOf(0x76, 0xa9.toByte(), 0x14) + p.ownPkh + byteArrayOf(0x88.toByte(), 0xac.toByte())
        }
        // Payee output first, then change back to our own script.
        val outs = buildList {
            add(p.amount to payeeScript(p.payeeType, p.payeeHash))
            if (p.change) add(change to ownScript)
        }
        // One sequence is written on every input, matching the single RBF header bit.
        val sequence = if (p.rbf) SEQ_RBF else SEQ_FINAL
        val o = ByteArrayOutputStream()
        o.write(le32(p.txVersion))
        // Segwit marker 0x00 and flag 0x01.
        if (coin.segwit) o.write(byteArrayOf(0, 1))
        o.write(compactSize(coins.size.toLong()))
        for ((i, c) in coins.withIndex()) {
            // The coin's txid is not checked against the payload's 6-byte ref here.
            o.write(Hlp.hex(c.txid).reversedArray()) // display order -> internal order
            o.write(le32(c.vout))
            if (coin.segwit) {
                o.write(0) // empty scriptSig
            } else {
                // scriptSig = <DER sig + hashtype> <pubkey>
                val sig = compactToDer(p.sigs[i]) + byteArrayOf((if (coin.forkId) 0x41 else 0x01).toByte())
                val scriptSig = compactSize(sig.size.toLong()) + sig +
                    compactSize(33) + pub33
                o.write(compactSize(scriptSig.size.toLong()))
                o.write(scriptSig)
            }
            o.write(le32(sequence))
        }
        o.write(compactSize(outs.size.toLong()))
        for ((value, script) in outs) {
            o.write(le64(value))
            o.write(compactSize(script.size.toLong()))
            o.write(script)
        }
        // Each input's witness holds two items: the DER signature plus 0x01, and the 33-byte key.
        if (coin.segwit) for (i in coins.indices) {
            val sp = compactToDer(p.sigs[i]) + byteArrayOf(0x01)
            o.write(2)
            o.write(compactSize(sp.size.toLong()))
            o.write(sp)
            o.write(33)
            o.write(pub33)
        }
        // Locktime is always 0, which encodeOrThrow enforces.
        o.write(le32(0))
        Hlp.toHex(o.toByteArray()).removePrefix("0x").lowercase()
    } catch (e: Exception) {
        null
    }

    /** Decode the payload's parts. Throws on a malformed payload. */
    fun decode(payload: ByteArray): Decoded {
        // Header byte plus the 20-byte pkh.
        require(payload.size >= 21) { "short" }
        val h = payload[0].toInt() and 0xFF
        require(h ushr 6 == VERSION) { "version" }
        // Three bits plus one, so n is 1..8.
        val n = ((h ushr 3) and 7) + 1
        var pos = 21
        val refs = ArrayList<Pair<String, Long>>(n)
        val recIds = ArrayList<Int>(n)
        repeat(n) {
            require(pos + REF_BYTES <= payload.size)
            val txid = Hlp.toHex(payload.copyOfRange(pos, pos + REF_BYTES)).removePrefix("0x").lowercase()
            pos += REF_BYTES
            // Returns the decoded value and the position right after it.
            val (word, after) = FlashStateCodec.varint(payload, pos)
            pos = after
            // Example: word 162 gives vout 40 (162 >>> 2) and recId 2 (162 and 3).
            refs.add(txid to (word ushr 2))
            recIds.add((word and 3).toInt())
        }
        require(pos < payload.size)
        val payeeType = payload[pos++].toInt() and 0xFF
        // Hash length per payee type, matching payeeOf.
        val plen = when (payeeType) {
            0 -> 20; 1 -> 32; 2, 3 -> 20; 4, 5 -> 32; else -> throw IllegalArgumentException("payee type")
        }
        require(pos + plen <= payload.size)
        val ph = payload.copyOfRange(pos, pos + plen)
        pos += plen
        val (amount, afterAmount) = FlashStateCodec.varint(payload, pos)
        pos = afterAmount
        val (fee, afterFee) = FlashStateCodec.varint(payload, pos)
        pos = afterFee
        val sigs = ArrayList<ByteArray>(n)
        repeat(n) {
            require(pos + 64 <= payload.size)
            sigs.add(payload.copyOfRange(pos, pos + 64))
            pos += 64
        }
        // Every byte must be used; n signatures of exactly 64 bytes end the payload.
        require(pos == payload.size) { "trailing bytes" }
        // Header bit 2 picks tx version 2 or 1, bit 1 is RBF and bit 0 is change.
        return Decoded(
            txVersion = if ((h ushr 2) and 1 == 1) 2L else 1L,
            rbf = (h ushr 1) and 1 == 1,
            change = h and 1 == 1,
            ownPkh = payload.copyOfRange(1, 21),
            refs = refs,
            recIds = recIds,
            payeeType = payeeType,
            payeeHash = ph,
            amount = amount,
            fee = fee,
            sigs = sigs,
        )
    }

    /** Parse a full signed tx: walk varints/witness, capture the script spans. */
    private fun parse(tx: ByteArray): Tx {
        val r = Reader(tx)
        val version = r.le(4)
        // A 0x00 marker followed by a 0x01 flag after the version marks a segwit tx.
        var segwit = false
        // Checks the two bytes after the version without moving the cursor unless both match.
        if (tx.size > r.o + 1 && tx[r.o] == 0.toByte() && tx[r.o + 1] == 1.toByte()) {
            r.o += 2
            segwit = true
        }
        val nin = r.cs().toInt()
        // Counts outside 1..1000 throw, which stops huge allocations from bad lengths.
        require(nin in 1..1000)
        val ins = ArrayList<In>(nin)
        repeat(nin) {
            // Wire bytes are reversed into display order, the form that coins use.
            val txid = Hlp.toHex(r.bytes(32).reversedArray()).removePrefix("0x").lowercase()
            val vout = r.le(4)
            val script = r.bytes(r.cs().toInt())
            val seq = r.le(4)
            ins.add(In(txid, vout, script, seq))
        }
        val nout = r.cs().toInt()
        require(nout in 1..1000)
        val outs = ArrayList<Out>(nout)
        repeat(nout) {
            val value = r.le(8)
            val script = r.bytes(r.cs().toInt())
            outs.add(Out(value, script))
        }
        // Witness stacks follow the outputs, one per input in input order.
        if (segwit) {
            for (inp in ins) {
                val items = r.cs().toInt()
                require(items in 0..100)
                inp.witness = List(items) { r.bytes(r.cs().toInt()) }
            }
        }
        val locktime = r.le(4)
        // Any bytes left after the locktime make the parse fail.
        require(r.o == tx.size) { "trailing bytes" }
        return Tx(version, segwit, ins, outs, locktime)
    }

    /** Direct pushes and OP_PUSHDATA1 only; any other opcode or trailing junk rejects the script. */
    private fun pushes(script: ByteArray): List<ByteArray>? {
        val out = mutableListOf<ByteArray>()
        var pos = 0
        while (pos < script.size) {
            val op = script[pos++].toInt() and 0xFF
            // Opcodes 1..75 push that many bytes and 0x4c reads a one-byte length; OP_0 or any
            // other opcode returns null.
            val len = if (op in 1..75) op
                else if (op == 0x4c && pos < script.size) script[pos++].toInt() and 0xFF
                else return null // any other opcode
            // A push running past the end of the script rejects it.
            if (pos + len > script.size) return null
            out.add(script.copyOfRange(pos, pos + len))
            pos += len
        }
        return out
    }

    /**
     * Little-endian groups of 7 bits with a continuation bit; for example 300 becomes AC 02. This
     * is a different format from compactSize.
     */
    fun varint(v: Long): ByteArray {
        require(v >= 0)
        val o = ByteArrayOutputStream()
        var value = v
        do {
            var b = (value and 0x7f).toInt()
            value = value ushr 7
            if (value != 0L) b = b or 0x80
            o.write(b)
        } while (value != 0L)
        return o.toByteArray()
    }

    /**
     * Bitcoin length prefix: below 253 one byte, up to 0xffff 0xfd plus 2 LE bytes, otherwise 0xfe
     * plus 4 LE bytes. For example 300 becomes FD 2C 01.
     */
    private fun compactSize(v: Long): ByteArray = when {
        v < 253 -> byteArrayOf(v.toByte())
        v <= 0xffff -> byteArrayOf(0xfd.toByte(), v.toByte(), (v shr 8).toByte())
        else -> byteArrayOf(0xfe.toByte()).let { val b = it; le32(v).let { x -> b + x } }
    }

    /** 64-byte r||s to a DER SEQUENCE of two INTEGERs. */
    private fun compactToDer(sig: ByteArray): ByteArray {
        // toByteArray adds a leading 0x00 when the top bit is set, so r and s stay positive DER
        // integers of up to 33 bytes.
        val r = BigInteger(1, sig.copyOfRange(0, 32)).toByteArray()
        val s = BigInteger(1, sig.copyOfRange(32, 64)).toByteArray()
        val body = byteArrayOf(0x02, r.size.toByte()) + r + byteArrayOf(0x02, s.size.toByte()) + s
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    /** Strict DER to 64-byte r||s; null unless r and s are non-zero, r is in range and s is low. */
    private fun derToCompact(der: ByteArray): ByteArray? {
        // The outer SEQUENCE length must cover exactly the rest of the bytes, and the first
        // INTEGER tag must follow.
        if (der.size < 8 || der[0] != 0x30.toByte() || (der[1].toInt() and 0xFF) != der.size - 2 ||
            der[2] != 0x02.toByte()
        ) return null
        val rLen = der[3].toInt() and 0xFF
        if (rLen + 6 > der.size || der[rLen + 4] != 0x02.toByte()) return null
        val sLen = der[rLen + 5].toInt() and 0xFF
        val sStart = rLen + 6
        // The s integer must end exactly at the last byte.
        if (sStart + sLen != der.size) return null
        val r = BigInteger(1, der.copyOfRange(4, rLen + 4))
        val s = BigInteger(1, der.copyOfRange(sStart, sStart + sLen))
        if (r.signum() == 0 || s.signum() == 0) return null
        // r below the bound and s at most half of it, as the constant's comment requires.
        if (r >= ORDER || s > ORDER.shiftRight(1)) return null
        return toFixed32(r) + toFixed32(s)
    }

    /**
     * Writes the low byte first and keeps only as many bytes as the array holds.
     */
    private fun le32(v: Long): ByteArray = ByteArray(4) { (v shr (8 * it)).toByte() }
    private fun le64(v: Long): ByteArray = ByteArray(8) { (v shr (8 * it)).toByte() }

    /**
     * SHA-256 followed by RIPEMD-160, giving the 20-byte hash used in the scripts.
     */
    private fun hash160(b: ByteArray): ByteArray {
        val s = MessageDigest.getInstance("SHA-256").digest(b)
        val r = RIPEMD160Digest().apply { update(s, 0, s.size) }
        return ByteArray(20).also { r.doFinal(it, 0) }
    }

    /** Big-endian fixed 32-byte field element (no sign byte). */
    private fun toFixed32(v: BigInteger): ByteArray {
        var bytes = v.toByteArray()
        // Drops a sign byte that pushes the length past 32, then left-pads with zeros to exactly
        // 32.
        if (bytes.size > 32) bytes = bytes.copyOfRange(bytes.size - 32, bytes.size)
        return ByteArray(32 - bytes.size) + bytes
    }

    /**
     * A spent coin: txid in display-order hex, output index and value.
     */
    data class Coin(val txid: String, val vout: Long, val value: Long)

    /**
     * Reads forward through b; o is the shared cursor that every read advances and that parse also
     * moves directly.
     */
    class Reader(val b: ByteArray) {
        var o = 0
        fun bytes(n: Int): ByteArray {
            require(n >= 0 && o + n <= b.size) { "truncated" }
            return b.copyOfRange(o, o + n).also { o += n }
        }
        fun u8(): Int = bytes(1)[0].toInt() and 0xFF
        /**
         * foldRight makes the last byte the most significant, which gives little-endian.
         */
        fun le(n: Int): Long = bytes(n).foldRight(0L) { x, acc -> (acc shl 8) or (x.toLong() and 0xff) }
        /**
         * Reads a Bitcoin compactSize: the marker bytes 0xfd, 0xfe and 0xff select 2, 4 or 8
         * following bytes.
         */
        fun cs(): Long {
            val first = u8()
            return when (first) {
                0xfd -> le(2)
                0xfe -> le(4)
                0xff -> le(8)
                else -> first.toLong()
            }
        }
    }
}
