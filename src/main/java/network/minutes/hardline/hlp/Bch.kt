package network.minutes.hardline.hlp

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.security.MessageDigest
import java.util.Base64
import kotlin.math.max

import network.minutes.hardline.crypto.Bip32
import network.minutes.hardline.crypto.BtcCoinSelect
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.crypto.CashAddr
import network.minutes.hardline.crypto.Leb128
import network.minutes.hardline.crypto.PrevTx
import network.minutes.hardline.crypto.Secp

import org.bouncycastle.crypto.digests.RIPEMD160Digest

/** Bitcoin Cash builder. */
object Bch {

    const val TAG = "bch"
    const val TICKER = "BCH"
    const val CODE = "15"
    const val NETWORK = "Bitcoin Cash"
    const val DECIMALS = 8

    const val DUST = 546L // dust limit for a p2pkh output
    private const val HARDENED_OFFSET = 0x80000000L
    const val OPT_PREV = 1

    /** Highest fee rate a state may carry, in sats per kB. */
    const val MAX_FEE_PER_KB = 100_000L

    /** Past this many inputs no compact frame is built. */
    const val MAX_COMPACT_INPUTS = 8

    /** m/44'/145'/0'/0/n (BIP44, coin type 145). */
    fun privKey(seed: ByteArray, n: Long): BigInteger =
        Bip32.derivePath(seed, longArrayOf(44L or HARDENED_OFFSET, 145L or HARDENED_OFFSET, 0L or HARDENED_OFFSET, 0L, n.toLong())).key

    fun pkhOfPub(pub33: ByteArray): ByteArray = hash160(pub33)

    private fun hash160(data: ByteArray): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256").digest(data)
        val ripemd = RIPEMD160Digest()
        ripemd.update(sha, 0, sha.size)
        val out = ByteArray(20)
        ripemd.doFinal(out, 0)
        return out
    }

    /**
     * The standard 25-byte P2PKH script: OP_DUP OP_HASH160, a push of 20 bytes, the key hash,
     * OP_EQUALVERIFY OP_CHECKSIG.
     */
    fun p2pkh(pkh: ByteArray): ByteArray = byteArrayOf(0x76.toByte(), 0xA9.toByte(), 0x14) + pkh +
            byteArrayOf(0x88.toByte(), 0xAC.toByte())

    /** The wallet's own CashAddr at index [n]. */
    fun address(seed: ByteArray, n: Long): String = addressOfPkh(pkhOfPub(Secp.pubCompressed(privKey(seed, n))))

    fun addressOfPkh(pkh: ByteArray): String = CashAddr.encode("bitcoincash", 0, pkh, true)

    /** The own-form [address] re-encoded as a bare `bitcoincash:q…` (for identity comparison), or `null`. */
    fun bare(address: String): String? = ownPkh(address)?.let { CashAddr.encode("bitcoincash", 0, it, false) }

    /** Own form only: a `bitcoincash:q…` P2PKH address with a 20-byte key hash. */
    fun ownPkh(address: String): ByteArray? {
        val d = CashAddr.decode(address) ?: return null
        if (d.prefix != "bitcoincash" || !d.isKeyHash || d.hash.size != 20) return null
        return d.hash
    }

    /** A payee in canonical form, or `null` when [text] is not a usable Bitcoin Cash address. */
    fun canonicalPayee(text: String): String? {
        val d = CashAddr.decode(text.trim()) ?: return null
        if (d.prefix != "bitcoincash" || CashAddr.scriptOf(text) == null) return null
        return CashAddr.encode("bitcoincash", d.type, d.hash, true) // preserve q/p + 20/32
    }

    /** True for a P2SH32 CashAddr (a 32-byte script hash). */
    fun isP2sh32(text: String): Boolean = CashAddr.decode(text.trim())?.let { !it.isKeyHash && it.hash.size == 32 } == true

    /** True when [t] reads as a Bitcoin (BTC) address. */
    fun looksBitcoin(t: String): Boolean {
        val s = t.trim()
        // A "bc1" prefix counts as Bitcoin without further checks.
        if (s.lowercase().startsWith("bc1")) return true
        return try { BtcTx.addressToScriptPubKey(BtcTx.Coin.BITCOIN, s); true } catch (_: Exception) { false }
    }

    /** Why [text] cannot be paid to: `null` when it can, else "prefix", "btc" or "invalid". */
    fun payeeProblem(text: String): String? {
        val raw = text.trim()
        if (raw.isEmpty()) return "invalid"
        val d = CashAddr.decode(raw)
        if (d != null) {
            // A decodable address with a foreign prefix is reported as "prefix" before its script
            // is checked.
            if (d.prefix != "bitcoincash") return "prefix"
            return if (CashAddr.scriptOf(raw) != null) null else "invalid"
        }
        if (looksBitcoin(raw)) return "btc"
        return "invalid"
    }

    /** True when two BCH wallet strings name the same account, compared by key hash. */
    fun sameWallet(a: String, b: String): Boolean {
        val pa = ownPkh(a)
        // If either side is not an own-form address the result is false.
        val pb = ownPkh(b) ?: return false
        return pa != null && pa.contentEquals(pb)
    }

    /** Signs [message] with the key at index [n], but only when [address] is that key's bare address. */
    fun linkProof(seed: ByteArray, n: Long, address: String, message: String): String? = try {
        val key = privKey(seed, n)
        // [address] must match the bare encoding exactly; any other spelling gives null, as does
        // any exception.
        if (bare(this.address(seed, n)) == address) linkProofWithKey(key, message) else null
    } catch (_: Exception) { null }

    /** r || s || recId over SHA-256 of [message], URL-safe Base64 without padding. */
    fun linkProofWithKey(key: BigInteger, message: String): String {
        val h = MessageDigest.getInstance("SHA-256").digest(message.toByteArray(Charsets.UTF_8))
        val sig = Secp.sign(h, key)
        val rs = u32(sig.r) + u32(sig.s)
        // 32 + 32 + 1 = 65 bytes, which is 87 Base64 characters without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(rs + byteArrayOf(sig.recId.toByte()))
    }

    private fun u32(v: BigInteger): ByteArray {
        var a = v.toByteArray()
        // toByteArray may add a sign byte and give 33 bytes, so only the low 32 are kept; shorter
        // values get leading zeros, giving exactly 32.
        if (a.size > 32) a = a.copyOfRange(a.size - 32, a.size)
        return ByteArray(32 - a.size) + a
    }

    fun fmt(sats: Long): String = BigDecimal(sats).movePointLeft(DECIMALS).stripTrailingZeros().toPlainString()

    fun toSats(text: String): Long? = try {
        // More than 8 decimals throws under UNNECESSARY and gives null; "0.1" gives 10000000.
        // Zero, negatives and values of 2^62 or more are rejected.
        val v = BigDecimal(text.trim()).movePointRight(DECIMALS).setScale(0, RoundingMode.UNNECESSARY).toBigIntegerExact()
        if (v.signum() > 0 && v.bitLength() <= 62) v.toLong() else null
    } catch (_: Exception) { null }

    // ---- HLS2 ----

    class Coin(val txid: String, val vout: Int, val value: Long, val prevHex: String?)
    /**
     * perByte rounds up, so 1500 sats/kB charges 2 sats per byte; the accepted range 1000..100000
     * gives 1..100.
     */
    class State(
        val address: String,
        val feePerKb: Long,
        val coins: List<Coin>,
        val more: Boolean,
        val tokensSkipped: Boolean,
        val hasPrevTxs: Boolean,
    ) { val total: Long get() = coins.sumOf { it.value }; val perByte: Long get() = (feePerKb + 999) / 1000 }

    /**
     * The blob is decoded first, so only a readable state is emitted; the address written is the
     * bare form from the decoded state, not [address].
     */
    fun hls2(address: String, blob: ByteArray): String? = try {
        // never emit an unreadable state
        "HLS2:bch:${decodeState(address, blob).address}:v1:${Base64.getUrlEncoder().withoutPadding().encodeToString(blob)}"
    } catch (_: Exception) { null }

    fun parseHls2(text: String): State? = try {
        val s = text.trim()
        require(isHls2(s))
        // Nine characters is the length of "HLS2:bch:". Using the last ":v1:" lets the payload be
        // split off, and `v > 0` requires a non-empty address.
        val body = s.substring(9)
        val v = body.lastIndexOf(":v1:"); require(v > 0)
        val payload = body.substring(v + 4)
        require(payload.isNotEmpty() && payload.all { it.isLetterOrDigit() || it == '-' || it == '_' })
        decodeState(body.substring(0, v), Base64.getUrlDecoder().decode(payload))
    } catch (_: Exception) { null }

    fun isHls2(text: String): Boolean = text.trim().startsWith("HLS2:$TAG:")

    /** Decodes a state blob for [address]; the prev-tx section is present only when the [OPT_PREV] flag is set. */
    fun decodeState(address: String, blob: ByteArray): State {
        val pkh = ownPkh(address) ?: throw IllegalArgumentException("own address")
        val r = Leb128.Reader(blob)
        require(r.u8() == 1) { "state version" }
        val flags = r.u8()
        // Only the low three bits may be set: bit 0 is OPT_PREV, bit 1 becomes `more`, bit 2
        // becomes `tokensSkipped`.
        require(flags and 0b111.inv() == 0) { "flags" }
        val feePerKb = r.varintLong()
        // Between 1000 and 100000 sats per kB inclusive.
        require(feePerKb in 1000..MAX_FEE_PER_KB) { "fee rate" }
        val count = r.varintLong().toInt()
        require(count in 0..20) { "too many coins" }
        val coins = ArrayList<Triple<String, Int, Long>>(count)
        repeat(count) {
            val txid = hex(r.bytes(32))
            val vout = r.varintLong(); val value = r.varintLong()
            // vout must fit in 16 bits and each value must be positive.
            require(vout in 0..0xFFFF && value > 0) { "coin" }
            coins.add(Triple(txid, vout.toInt(), value))
        }
        val prevs: List<String>? = if (flags and OPT_PREV != 0) {
            val mode = r.u8()
            // The prev section runs to the end of the blob, so it must come last and the outer end
            // check that follows can only pass.
            val packed = r.bytes(blob.size - r.pos)
            val section = when (mode) {
                0 -> packed
                1 -> FlashStateCodec.inflateRaw(packed)
                else -> throw IllegalArgumentException("prev mode")
            }
            val pr = Leb128.Reader(section)
            // One prev transaction per coin, in coin order; any bytes left over in the section are
            // rejected.
            List(count) {
                val len = pr.varintLong().toInt()
                // Each prev transaction is between 10 and 100000 bytes.
                require(len in 10..100_000) { "prev length" }
                hex(pr.bytes(len))
            }.also { pr.end("prev section") }
        } else null
        r.end("bitcoincash state")
        val ownP2pkh = p2pkh(pkh)
        val utxos = coins.mapIndexed { i, (txid, vout, value) ->
            val prev = prevs?.get(i)
            // A present prev transaction must pay [value] at [vout] to our own script.
            if (prev != null) require(PrevTx.verifiedValue(prev, txid, vout, ownP2pkh) == value) {
                "previous transaction does not prove the coin"
            }
            Coin(txid, vout, value, prev)
        }
        return State(
            CashAddr.encode("bitcoincash", 0, pkh, false),
            feePerKb,
            utxos,
            flags and 2 != 0,
            flags and 4 != 0,
            flags and OPT_PREV != 0,
        )
    }

    // ---- Selection ----

    fun maxSend(st: State): Long = max(0L, st.total - feeFor(st.coins.size, 1, st.perByte))

    fun select(st: State, amount: Long, ownScript: ByteArray, key: BigInteger): BtcCoinSelect.Selection =
        BtcCoinSelect.select(st.coins.map { BtcTx.Utxo(it.txid, it.vout, it.value, ownScript, key) },
            amount, st.perByte, BtcCoinSelect.LEGACY)

    fun feeFor(ins: Int, outs: Int, perByte: Long): Long = BtcCoinSelect.estimateVsize(ins, outs, BtcCoinSelect.LEGACY) * perByte

    // ---- Build + sign: the LEGACY path ----

    /** A fully signed BCH spend with its frames. */
    class Signed(
        val tx: BtcTx.SignedTx,
        val rawFrame: String?,
        val compactFrame: String?,
        val inputs: List<BtcTx.Utxo>, // the spent coins, in input order
        val fee: Long,
    ) { val txid: String get() = tx.txid; val ref: String get() = AcctChains.ref(tx.txid.hexBytes()) }

    fun sign(
        key: BigInteger,
        inputs: List<BtcTx.Utxo>,
        payee: String,
        amount: Long,
        fee: Long,
        ownAddress: String,
        known: List<BtcTx.Utxo> = inputs,
    ): Signed {
        // Payments below the 546-sat dust limit are refused before signing.
        require(amount >= DUST) { "dust" }
        return frames(BtcTx.buildAndSign(BtcTx.Coin.BITCOINCASH, inputs, payee, amount, fee, ownAddress,
            2, 0, 0xFFFFFFFFu.toLong()), inputs, fee, known)
    }

    /** Signs, raising the fee to the floor for [minFeePerKb] and re-signing, at most three times;
     * `null` when the inputs cannot cover amount and fee or the floor is not reached. */
    fun signFitted(
        key: BigInteger,
        inputs: List<BtcTx.Utxo>,
        payee: String,
        amount: Long,
        fee: Long,
        ownAddress: String,
        minFeePerKb: Long,
        known: List<BtcTx.Utxo> = inputs,
    ): Signed? {
        var feeNow = fee
        repeat(3) {
            val total = inputs.sumOf { it.valueSats }
            // Rechecked each round, because a raised fee may no longer be covered by the inputs.
            if (total < amount + feeNow) return null
            val signed = sign(key, inputs, payee, amount, feeNow, ownAddress, known)
            // Size in bytes is half the hex length. At 226 bytes and 1500 sats/kB the floor is
            // (226*1500+999)/1000 = 339. Re-signing at a higher fee can change the size, hence the
            // loop.
            val floor = minFee(signed.tx.rawHex.length / 2, minFeePerKb)
            if (feeNow >= floor) return signed
            feeNow = floor
        }
        // Reached when the fee raised in the third round is never signed, or the floor keeps
        // moving.
        return null
    }

    /** Fee floor for a tx of [size] bytes at [minFeePerKb], rounded up. */
    fun minFee(size: Int, minFeePerKb: Long): Long = (size * minFeePerKb + 999) / 1000

    fun frames(
        tx: BtcTx.SignedTx,
        inputs: List<BtcTx.Utxo>,
        fee: Long,
        known: List<BtcTx.Utxo> = inputs,
    ): Signed {
        val bytes = Hlp.hex(tx.rawHex)
        // The raw form is framed only while it stays within 999 bytes.
        val raw = if (bytes.size <= 999) "*${Hlp.frame(0, CODE, bytes)}#" else null
        // A compact frame exists only for at most MAX_COMPACT_INPUTS inputs, and only when the
        // encoder returns one.
        val compact = if (inputs.size <= MAX_COMPACT_INPUTS) CompactUtxo.encode(
            BtcTx.Coin.BITCOINCASH,
            tx.rawHex,
            inputs.map { CompactUtxo.Coin(it.txid, it.vout.toLong(), it.valueSats) },
            tx.recIds,
            known.map { CompactUtxo.Coin(it.txid, it.vout.toLong(), it.valueSats) },
            fee,
        )?.frame else null
        // Only compact frames are cached; a raw frame's txid is recomputed from its payload
        // instead.
        if (compact != null) remember(compact, tx.txid)
        return Signed(tx, raw, compact, inputs, fee)
    }

    // ---- Sync request: the `*98` envelope with chain code 15 ----

    fun syncRequest(pkh: ByteArray, number: String, lastIndex: Long, extra: Boolean): String {
        require(pkh.size == 20) { "key hash" }
        // The digit is 2 or 3 without the extra key field and 4 or 5 with it; the odd value marks
        // a number being present.
        val tickers = when {
            extra -> if (number.isEmpty()) "4" else "5"
            else -> if (number.isEmpty()) "2" else "3"
        }
        // The number carries a two-digit length prefix, so "5551234" becomes "075551234".
        val numberField = if (number.isEmpty()) "" else "%02d".format(number.length) + number
        // A lastIndex of zero or less leaves the value empty, giving field "00"; 12 gives "0212".
        val iVal = if (lastIndex > 0) lastIndex.toString() else ""
        val iField = "%02d".format(iVal.length) + iVal
        val keyField = if (extra) {
            val dg = Hlp.bytesToDigits(byteArrayOf(1))
            "%02d".format(dg.length) + dg
        } else ""
        val keyDg = Hlp.bytesToDigits(pkh)
        val payload = CODE + tickers + numberField + iField + keyField + keyDg
        // The CRC covers "98" plus the payload, without '*' and '#', and is zero-padded to five
        // digits, which fits any 16-bit value.
        return "*98$payload${"%05d".format(Hlp.crc16("98$payload"))}#"
    }

    // ---- Frame-to-txid cache ----

    // The 16 most recently used frames we emitted, keyed by frame body.
    private val recent = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean = size > 16
    }

    /** Remembers a [frame] we emitted under the same key the scanner will compute. */
    fun remember(frame: String, txid: String) = synchronized(recent) {
        // The key is trimmed and stripped of '*' and '#' in the same way as in txidHexOfFrame, so
        // lookups match.
        recent[frame.trim().removePrefix("*").removeSuffix("#")] = txid.lowercase()
    }

    /** The txid of a frame's transaction — cache first, payload second. */
    fun txidHexOfFrame(frame: String): String? {
        val body = frame.trim().removePrefix("*").removeSuffix("#")
        // The map is in access order, so even this read reorders entries; that is why reads lock
        // as well as writes.
        synchronized(recent) { recent[body] }?.let { return it }
        val (code, payload) = TxIds.payloadOf(frame) ?: return null
        // Only frames with this chain code whose body has '0' as its second character have their
        // payload read as a whole transaction; any other uncached frame gives null.
        if (!(code == CODE && body.length >= 2 && body[1] == '0')) return null
        return try { PrevTx.txid(payload) } catch (_: Exception) { null }
    }

    private fun hex(b: ByteArray): String = buildString { b.forEach { append("%02x".format(it)) } }
    /**
     * Two hex characters per byte; an odd trailing character is ignored.
     */
    private fun String.hexBytes(): ByteArray = ByteArray(length / 2) { ((Character.digit(this[it * 2], 16) shl 4) or
        Character.digit(this[it * 2 + 1], 16)).toByte() }
}
