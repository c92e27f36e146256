/*
 * Derives Nano account keys and addresses, reads and writes account snapshots carried as HLS2
 * text, and turns a payment request into a chain of signed state blocks packed as a raw frame or a
 * compact frame. A State from parseHls2 or decodeState goes to plan, which checks the request and
 * links each block's previous to the hash of the block before it. sign then signs every block hash
 * and builds both encodings into one Signed, and rawFrame or compactFrame wraps those bytes for
 * HLP. Two object-wide, size-bounded caches hold the last Signed results and a frame-to-txid map,
 * which txidHexOfFrame reads before it falls back to parsing a raw frame. Amounts travel as dvars:
 * a LEB128 mantissa plus a count of trailing decimal zeros.
 */
package network.minutes.hardline.hlp

import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Base64
import java.util.Collections
import network.minutes.hardline.crypto.Ed25519Blake2b
import network.minutes.hardline.crypto.Ed25519Hd
import network.minutes.hardline.crypto.Leb128
import org.bouncycastle.crypto.digests.Blake2bDigest

/**
 * Nano (XNO) over HLP: account keys and addresses, account state snapshots,
 * block planning and signing, and the raw and compact frames of signed blocks.
 */
object Nano {
    const val NETWORK = "Nano"
    const val TAG = "xno"
    const val TICKER = "XNO"
    const val CODE = "52"
    const val DECIMALS = 30

    /**
     * With MAX_BLOCKS, a receive-and-send can list at most 7 receives plus the one send block.
     */
    const val MAX_RECEIVES = 7
    const val MAX_BLOCKS = 8
    /**
     * Caps the pending list in a State and the maxPending field of a sync request.
     */
    const val MAX_LISTED = 4
    const val COMPACT_FLAG_PRIOR = 2
    /**
     * Bit 6 of the raw header byte; the block count sits in the low bits, since it never exceeds
     * 8.
     */
    const val RAW_FLAG_PRIOR = 0x40

    val MIN_RECEIVE = BigInteger.TEN.pow(24)

    const val DEFAULT_REP =
        "nano_3chartsi6ja8ay1qq9xg3xegqnbg1qx76nouw6jedyb8wx3r4wu94rxap7hg"

    // Block hash preamble: 31 zero bytes followed by 6.
    private val PREAMBLE = ByteArray(31) + byteArrayOf(0x06)
    private val ZERO32 = ByteArray(32)
    /**
     * Exclusive upper bound, 2^128, for every amount and balance; it matches the 16-byte balance
     * field of a block.
     */
    private val U128 = BigInteger.ONE.shiftLeft(128)
    private const val ALPHA = "13456789abcdefghijkmnopqrstuwxyz"
    /**
     * 52 digits carry 260 bits, so the top 4 bits of a 256-bit key are zero and the first digit
     * can only be '1' (0) or '3' (1).
     */
    private val ADDR = Regex("^(?:nano|xrb)_([13][13456789abcdefghijkmnopqrstuwxyz]{59})$")

    enum class Kind(val code: Int) {
        // The code is the first byte of the compact encoding.
        SEND(1), RECEIVE(2), CHANGE(3), RECEIVE_SEND(4)
    }

    private fun be(value: BigInteger, width: Int): ByteArray {
        // toByteArray may add a leading sign byte, e.g. 2^127 gives 17 bytes; only the low width
        // bytes are kept, and shorter values are left-padded with zeros.
        var b = value.toByteArray()
        if (b.size > width) b = b.copyOfRange(b.size - width, b.size)
        return ByteArray(width - b.size) + b
    }

    private fun blake2b(data: ByteArray, outLen: Int): ByteArray {
        // Blake2bDigest takes the digest size in bits, so outLen bytes are multiplied by 8.
        val d = Blake2bDigest(outLen * 8)
        d.update(data, 0, data.size)
        val out = ByteArray(outLen)
        d.doFinal(out, 0)
        return out
    }

    /** Nano base-32: 5 bits per character, most significant first, with no padding. */
    private fun enc32(bs: ByteArray, bits: Int): String {
        // The digits come out least significant first and are reversed at the end; bits must be a
        // multiple of 5, e.g. 260 gives 52 key digits and 40 gives 8 checksum digits.
        var v = BigInteger(1, bs)
        val sb = StringBuilder()
        repeat(bits / 5) {
            sb.append(ALPHA[v.toInt() and 31])
            v = v.shiftRight(5)
        }
        return sb.reverse().toString()
    }

    private fun hex(bs: ByteArray): String = bs.joinToString("") { "%02x".format(it) }

    /**
     * Strips trailing decimal zeros into a count, e.g. 1500 becomes mantissa 15 and count 2; zero
     * skips the loop and is written as mantissa 0, count 0.
     */
    fun dvar(v: BigInteger): ByteArray {
        require(v.signum() >= 0 && v < U128) { "amount out of range" }
        var big = v
        var decades = 0
        while (big.signum() > 0 && decades < 39) {
            val qr = big.divideAndRemainder(BigInteger.TEN)
            if (qr[1].signum() != 0) break
            big = qr[0]; decades++
        }
        return Leb128.write(big) + byteArrayOf(decades.toByte())
    }

    fun readDvar(r: Leb128.Reader): BigInteger {
        // Rejects every form that dvar would not write, so each amount has exactly one encoding:
        // zero must have count 0, and a nonzero mantissa may not end in 0 unless the count is
        // already 39.
        val mant = r.varint()
        val decades = r.u8()
        require(decades <= 39) { "non-canonical amount" }
        require(!(mant.signum() == 0 && decades != 0)) { "non-canonical amount" }
        require(!(mant.signum() != 0 && mant.mod(BigInteger.TEN).signum() == 0 &&
                    decades < 39)) { "non-canonical amount" }
        val v = mant.multiply(BigInteger.TEN.pow(decades))
        require(v < U128) { "amount out of range" }
        return v
    }

    fun secretKey(seed: ByteArray, index: Long): ByteArray {
        // The index must fit in 31 bits before it is placed in the derivation path.
        require(index in 0..0x7FFFFFFFL) { "account index" }
        return Ed25519Hd.derive(seed, intArrayOf(44, 165, index.toInt()))
    }

    fun publicKey(secret32: ByteArray): ByteArray = Ed25519Blake2b.publicKey(secret32)

    fun addressOf(pub32: ByteArray): String {
        require(pub32.size == 32) { "nano key length" }
        // The checksum is the reversed 5 byte BLAKE2b of the public key
        val csum = enc32(blake2b(pub32, 5).reversedArray(), 40)
        // 52 key digits followed by 8 checksum digits give a 65-character address.
        return "nano_" + enc32(pub32, 260) + csum
    }

    fun address(seed: ByteArray, index: Long): String = addressOf(publicKey(secretKey(seed, index)))

    /** @return the 32 public key bytes, or null on a bad address. */
    fun pubOf(address: String): ByteArray? = try {
        // A failed match makes !! throw, which the catch turns into null; both nano_ and xrb_
        // prefixes are accepted, and the 5-byte checksum is recomputed and compared.
        val body = ADDR.matchEntire(address.trim())!!.groupValues[1]
        val value = pubOfDigits(body.substring(0, 52))
        val stored = pubOfDigits(body.substring(52))
        require(value.bitLength() <= 256)
        val pub = be(value, 32)
        require(BigInteger(1, blake2b(pub, 5).reversedArray()) == stored)
        pub
    } catch (e: Exception) { null }

    /** Decodes base-32 digits into a number. */
    private fun pubOfDigits(s: String): BigInteger {
        var v = BigInteger.ZERO
        // indexOf never returns -1 here, because the address regex admits only alphabet
        // characters.
        for (c in s) v = v.shiftLeft(5).or(BigInteger.valueOf(ALPHA.indexOf(c).toLong()))
        return v
    }

    /** The normalised nano_ form of an address, or null if it is invalid. */
    fun canonical(address: String): String? = pubOf(address)?.let { addressOf(it) }

    /** Parses a decimal XNO amount into raw units (30 decimals), or null. */
    fun parseAmount(text: String): BigInteger? = try {
        // Only digits and at most one dot are allowed, so BigDecimal never sees a sign or an
        // exponent; e.g. "1.5" yields 1.5 × 10^30 raw, and "0" is rejected by the positive check.
        val t = text.trim()
        require(t.isNotEmpty() && t.all { it.isDigit() || it == '.' } &&
                t.count { it == '.' } <= 1 && t != ".")
        val dec = BigDecimal(t)
        // Trailing zeros do not count against the 30 decimals: "0.10" has scale 1.
        require(dec.stripTrailingZeros().scale() <= DECIMALS)
        val raw = dec.movePointRight(DECIMALS).setScale(0).toBigIntegerExact()
        require(raw.signum() > 0 && raw < U128)
        raw
    } catch (e: Exception) { null }

    /** Raw units as a plain XNO decimal without trailing zeros. */
    fun fmt(raw: BigInteger): String =
        if (raw.signum() == 0) "0"
        else BigDecimal(raw).movePointLeft(DECIMALS).stripTrailingZeros().toPlainString()

    /** True for the all zero burn key. */
    fun isBurn(pub32: ByteArray): Boolean = pub32.size == 32 && pub32.all { it.toInt() == 0 }

    /**
     * The hash of the block to receive and the amount it carries.
     */
    class Pending(val hash: ByteArray, val amount: BigInteger)

    class State(
        val address: String,
        /** False for an account that has not received yet. */
        val opened: Boolean,
        /** The account held more listed payments than fit. */
        val more: Boolean,
        /** Zeros for an unopened account, which is also the signing previous. */
        val frontier: ByteArray,
        val balance: BigInteger,
        val rep: ByteArray,
        val pending: List<Pending>,
    )

    fun parseHls2(text: String): State? = try {
        /**
         * Expected form is HLS2:xno:<address>:v1:<unpadded base64url>; the address must pass pubOf
         * but is kept exactly as written.
         */
        val t = text.trim()
        require(t.startsWith("HLS2:$TAG:"))
        val rest = t.substring("HLS2:$TAG:".length)
        val cut = rest.lastIndexOf(":v1:")
        require(cut > 0)
        val address = rest.substring(0, cut)
        val b64 = rest.substring(cut + 4)
        val pub = pubOf(address)
        require(pub != null)
        require(b64.isNotEmpty() && b64.all { it.isLetterOrDigit() || it == '-' || it == '_' })
        decodeState(address, Base64.getUrlDecoder().decode(b64))
    } catch (e: Exception) { null }

    fun hls2(address: String, blob: ByteArray): String? = try {
        // Decoding first means malformed bytes give null instead of a string.
        decodeState(address, blob)
        "HLS2:$TAG:$address:v1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(blob)
    } catch (e: Exception) { null }

    fun isHls2(text: String): Boolean = text.trim().startsWith("HLS2:$TAG:")

    /** Version 1, flags (bit 0 opened, bit 1 more), frontier if opened, balance, rep,
     * pending count, then hash and amount for each. Amounts are dvars. */
    fun encodeState(s: State): ByteArray {
        // The pending count is written as a single byte, which MAX_LISTED keeps small.
        require(s.pending.size <= MAX_LISTED) { "too many listed" }
        val out = ByteArrayOutputStream()
        out.write(0x01)
        out.write((if (s.opened) 1 else 0) or (if (s.more) 2 else 0))
        if (s.opened) out.write(s.frontier)
        out.write(dvar(s.balance))
        out.write(s.rep)
        out.write(s.pending.size)
        for (p in s.pending) { out.write(p.hash); out.write(dvar(p.amount)) }
        return out.toByteArray()
    }

    fun decodeState(address: String, blob: ByteArray): State {
        val r = Leb128.Reader(blob)
        require(r.u8() == 0x01) { "nano state version" }
        val flags = r.u8()
        // Only bits 0 and 1 may be set; an unopened account reads no frontier and gets 32 zero
        // bytes.
        require((flags and 0xFC) == 0) { "nano state flags" }
        val opened = (flags and 1) != 0
        val frontier = if (opened) r.bytes(32) else ZERO32.copyOf()
        val balance = readDvar(r)
        val rep = r.bytes(32)
        val n = r.u8()
        require(n <= MAX_LISTED) { "nano state: too many pending" }
        // Each entry is a 32-byte hash followed by a dvar amount, read in order.
        val pending = (0 until n).map { Pending(r.bytes(32), readDvar(r)) }
        r.end("nano state")
        return State(address, opened, (flags and 2) != 0, frontier, balance, rep, pending)
    }

    /** Builds the sync request frame for an account, with its own CRC. */
    fun syncRequest(pub32: ByteArray, number: String, maxPending: Int?): String {
        // The type digit covers four cases: 2 has neither field, 3 only the number, 4 only the
        // limit, 5 both. Each present field is prefixed by its length as two decimal digits.
        require(pub32.size == 32) { "nano key length" }
        require(maxPending == null || (maxPending in 0..MAX_LISTED)) { "maxPending 0..4" }
        val noNumber = number.isEmpty()
        val type = when {
            maxPending == null -> if (noNumber) "2" else "3"
            else -> if (noNumber) "4" else "5"
        }
        val numField = if (noNumber) "" else "%02d".format(number.length) + number
        val limField = if (maxPending == null) ""
        else {
            val d = Hlp.bytesToDigits(byteArrayOf(maxPending.toByte()))
            "%02d".format(d.length) + d
        }
        val compactBody = CODE + type + numField + "00" + limField + Hlp.bytesToDigits(pub32)
        // The CRC covers "98" plus the body and is appended as five decimal digits.
        val crc = Hlp.crc16("98$compactBody")
        return "*98$compactBody" + "%05d".format(crc) + "#"
    }

    /** The prior balance a raw payload carries, or null when its flag is unset. */
    fun rawPrior(p: ByteArray): BigInteger? {
        // Skips the header byte, then reads the dvar that follows it.
        if (p.isEmpty() || (p[0].toInt() and RAW_FLAG_PRIOR) == 0) return null
        val r = Leb128.Reader(p); r.u8()
        return readDvar(r)
    }

    fun rawFrame(s: Signed): String? {
        // Each block takes 208 bytes (32+32+32+16+32+64), so any payload of five or more blocks
        // exceeds 999 and gives null.
        if (s.raw.size > 999) return null
        val frame = "*" + Hlp.frame(0, CODE, s.raw) + "#"
        remember(frame, s.txidHex)
        return frame
    }

    class Signed(
        val raw: ByteArray, val compact: ByteArray, val blocks: List<Block>,
        val txid: String, val ref: String, val txidHex: String, val kind: Kind,
        /** The prior balance carried by the frames, or null. */
        val prior: BigInteger? = null,
    )

    /**
     * The first block of an unopened account has a zero previous, so its root is the account key.
     */
    fun rootOf(b: Block): ByteArray = if (b.previous.contentEquals(ZERO32)) b.account else b.previous

    /**
     * The kind is a label held only in memory: it is not encoded, and parseRaw leaves it empty.
     */
    class Block(
        val account: ByteArray, val previous: ByteArray, val rep: ByteArray,
        val balance: BigInteger, val link: ByteArray, val kind: String,
        var sig: ByteArray? = null,
    )

    /** The header byte (block count, prior flag), the prior if any, then each signed block. */
    @JvmOverloads
    fun encodeRaw(blocks: List<Block>, prior: BigInteger? = null): ByteArray {
        /**
         * Every block must already carry its signature, or the encoding throws.
         */
        require(blocks.size in 1..MAX_BLOCKS) { "1..8 blocks" }
        val out = ByteArrayOutputStream()
        out.write(blocks.size or (if (prior != null) RAW_FLAG_PRIOR else 0))
        if (prior != null) out.write(dvar(prior))
        for (b in blocks) {
            out.write(b.account); out.write(b.previous); out.write(b.rep)
            out.write(u128(b.balance)); out.write(b.link)
            out.write(b.sig ?: throw IllegalArgumentException("unsigned block"))
        }
        return out.toByteArray()
    }

    fun parseRaw(p: ByteArray): List<Block> {
        val r = Leb128.Reader(p)
        val hdr = r.u8()
        // The prior dvar is read and dropped so that the reader lands on the first block.
        if ((hdr and RAW_FLAG_PRIOR) != 0) readDvar(r) // the prior balance is not part of the blocks
        // Only bit 6 is cleared, so any other stray bit leaves n out of range and is rejected.
        val n = hdr and RAW_FLAG_PRIOR.inv()
        require(n in 1..MAX_BLOCKS) { "1..8 blocks" }
        val out = (0 until n).map {
            Block(r.bytes(32), r.bytes(32), r.bytes(32),
                BigInteger(1, r.bytes(16)), r.bytes(32), "", r.bytes(64))
        }
        r.end("nano blocks")
        // Every later block must belong to the first block's account and must name the previous
        // block's hash.
        for (i in 1 until n) {
            require(out[i].account.contentEquals(out[0].account)) { "blocks of two accounts" }
            require(out[i].previous.contentEquals(blockHash(out[i - 1]))) { "blocks are not chained" }
        }
        return out
    }

    /** The chained blocks a payment would be, with nothing signed. */
    fun plan(
        st: State, kind: Kind, receive: List<ByteArray>, payee: ByteArray?,
        amount: BigInteger?, rep: ByteArray?, pub32: ByteArray,
    ): List<Block> {
        // Receives come first, in list order, then the send or the change, and one rep is applied
        // to every block. E.g. balance 5, receive 3, send 2 yields balances 8 then 6.
        require(pub32.size == 32) { "nano key length" }
        val sends = kind == Kind.SEND || kind == Kind.RECEIVE_SEND
        val recv = kind == Kind.RECEIVE || kind == Kind.RECEIVE_SEND
        if (recv) require(receive.size in 1..MAX_RECEIVES) { "receive 1 to 7 payments in one call" }
        else require(receive.isEmpty()) { "this kind receives nothing" }
        require(receive.size + (if (kind == Kind.RECEIVE) 0 else 1) <= MAX_BLOCKS) { "too many blocks for one call" }
        require(kind != Kind.CHANGE || rep != null) { "a representative change needs the representative" }
        require(rep == null || (rep.size == 32 && !isBurn(rep))) { "representative" }
        // An unopened account can only receive.
        require(st.opened || recv) { "this account is not opened yet: receive a payment first" }
        val repToUse = rep ?: st.rep
        // An unopened account's first block uses zero as its previous.
        var prev = if (st.opened) st.frontier else ZERO32
        var bal = st.balance
        val out = ArrayList<Block>()
        val seenRecv = HashSet<String>()
        for (want in receive) {
            // Looked up by the full hash, never the 4 byte reference.
            val hit = st.pending.firstOrNull { it.hash.contentEquals(want) }
                ?: throw IllegalArgumentException("that payment is not in the last sync")
            require(seenRecv.add(hex(want))) { "the same payment is received twice" }
            // The compact frame names each receive by its first 4 bytes, so those bytes must pick
            // out exactly one listed payment.
            require(st.pending.count {
                        it.hash.copyOfRange(0, 4).contentEquals(want.copyOfRange(0, 4)) } == 1) {
                "two listed payments share a reference"
            }
            bal = bal.add(hit.amount)
            require(bal < U128) { "balance out of range" }
            val b = Block(pub32, prev, repToUse, bal, hit.hash.copyOf(), "receive")
            // The next block's previous is this block's hash.
            out.add(b); prev = blockHash(b)
        }
        if (sends) {
            require(payee != null && payee.size == 32) { "payee" }
            require(!isBurn(payee)) { "the payee is the burn address" }
            require(amount != null && amount.signum() > 0) { "a send of 0" }
            require(amount <= bal) { "the send is larger than the balance" }
            bal = bal.subtract(amount)
            out.add(Block(pub32, prev, repToUse, bal, payee.copyOf(), "send"))
        }
        if (kind == Kind.CHANGE) {
            // A representative change links to zero.
            out.add(Block(pub32, prev, repToUse, bal, ZERO32.copyOf(), "change"))
        }
        return out
    }

    fun linkProof(seed: ByteArray, index: Long, address: String, message: String): String? {
        return try {
            val secret = secretKey(seed, index)
            val pub = pubOf(address)
            // Null unless the address belongs to the key derived from this seed and index.
            if (pub == null || !pub.contentEquals(publicKey(secret))) null
            else linkProofWithKey(secret, message)
        } catch (e: Exception) { null }
    }

    fun linkProofWithKey(secret32: ByteArray, message: String): String {
        // Signs the 32-byte BLAKE2b of the UTF-8 message; the 64-byte signature encodes to 86
        // characters.
        val sig = Ed25519Blake2b.sign(
            secret32, blake2b(message.toByteArray(Charsets.UTF_8), 32))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(sig)
    }

    /** The balance before signing: zero for an unopened account. */
    fun priorOf(st: State): BigInteger = if (st.opened) st.balance else BigInteger.ZERO

    fun compactFrame(s: Signed): String {
        if (s.compact.size > 999) throw IllegalArgumentException("compact frame too large")
        // Unlike rawFrame, an oversized payload throws instead of returning null.
        val frame = "*" + Hlp.frame(8, CODE, s.compact) + "#"
        remember(frame, s.txidHex)
        return frame
    }

    /** Signs with an account secret key. */
    @JvmOverloads
    fun sign(
        secret32: ByteArray, st: State, kind: Kind, receive: List<ByteArray>, payee: ByteArray?,
        amount: BigInteger?, rep: ByteArray?, withPrior: Boolean = false,
    ): Signed {
        // Layout of the compact encoding: kind code, flags (bit 0 rep given, bit 1 prior), public
        // key, first 4 frontier bytes (zeros when unopened), optional prior dvar, receive count
        // and 4-byte refs, payee and amount dvar, rep, then every signature in block order.
        val pubKey = publicKey(secret32)
        val blocks = plan(st, kind, receive, payee, amount, rep, pubKey)

        // The block hash leaves out the signature, so blocks can be signed after plan has chained
        // them.
        for (b in blocks) b.sig = Ed25519Blake2b.sign(secret32, blockHash(b))

        val prior = if (withPrior) priorOf(st) else null
        val cfh = ByteArrayOutputStream()
        cfh.write(kind.code)
        cfh.write((if (rep == null) 0 else 1) or (if (prior == null) 0 else COMPACT_FLAG_PRIOR))
        cfh.write(pubKey)
        cfh.write(if (st.opened) st.frontier.copyOfRange(0, 4) else ByteArray(4))
        if (prior != null) cfh.write(dvar(prior))
        if (kind == Kind.RECEIVE || kind == Kind.RECEIVE_SEND) {
            cfh.write(receive.size)
            for (want in receive) cfh.write(want.copyOfRange(0, 4))
        }
        if (kind == Kind.SEND || kind == Kind.RECEIVE_SEND) {
            cfh.write(payee!!); cfh.write(dvar(amount!!))
        }
        if (rep != null) cfh.write(rep)
        for (b in blocks) cfh.write(b.sig!!)

        val last = blocks.last()
        // The txid is the hash of the last block; txid is its uppercase hex, txidHex the lowercase
        // form, and ref its six-digit reference.
        val txid = blockHash(last)
        return Signed(encodeRaw(blocks, prior), cfh.toByteArray(), blocks,
            hex(txid).uppercase(), ref(txid), hex(txid), kind, prior).also { remember(it) }
    }

    /** Derives the account key from the seed, then signs. */
    @JvmOverloads
    fun sign(
        seed: ByteArray, index: Long, st: State, kind: Kind, receive: List<ByteArray>,
        payee: ByteArray?, amount: BigInteger?, rep: ByteArray?, withPrior: Boolean = false,
    ): Signed = sign(secretKey(seed, index), st, kind, receive, payee, amount, rep, withPrior)

    // The last signed results, in memory only and bounded.
    private val lastSigned: MutableList<Signed> = Collections.synchronizedList(ArrayList())

    private fun remember(s: Signed) {
        lastSigned.add(s)
        // Keeps the 8 most recent results, dropping the oldest first.
        while (lastSigned.size > 8) lastSigned.removeAt(0)
    }

    /** Maps a frame's digits to the txid it was built from. */
    @Synchronized
    private fun remember(frame: String, txidHex: String) {
        // The key is the frame with its outer * and # removed.
        recent[frame.trim().removePrefix("*").removeSuffix("#")] = txidHex
    }

    /**
     * Access order plus the eviction rule keep the 16 most recently used frames.
     */
    private val recent = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, String>?) = size > 16
    }

    @Synchronized
    fun clearFrameCache() { recent.clear() }

    fun txidHexOfFrame(frame: String): String? {
        val bare = frame.trim().removePrefix("*").removeSuffix("#")
        // Only bare digit frames that start with '1' are considered.
        if (bare.length < 12 || bare[0] != '1' || bare.any { !it.isDigit() }) return null
        val parsed = TxIds.payloadOf(frame) ?: return null
        val (code, payload) = parsed
        if (code != CODE) return null
        // Frames built here are looked up first.
        synchronized(this) { recent[bare] }?.let { return it }
        return try {
            // Frames not in the cache are rebuilt only when the second digit is '0', which reads
            // the payload as raw blocks and hashes the last one; other frames give null.
            if (bare[1] == '0') hex(blockHash(parseRaw(payload).last())) else null
        } catch (e: Exception) { null }
    }

    /**
     * 32-byte BLAKE2b over the preamble and the block fields; the signature is not part of the
     * hash.
     */
    fun blockHash(b: Block): ByteArray =
        blake2b(PREAMBLE + b.account + b.previous + b.rep + u128(b.balance) + b.link, 32)

    private fun u128(v: BigInteger): ByteArray {
        // Range-checks before be, so no high bytes are ever dropped.
        require(v.signum() >= 0 && v < U128) { "balance out of range" }
        return be(v, 16)
    }

    /** A six digit reference: the value of the bytes modulo one million. */
    fun ref(bytes32: ByteArray): String =
        "%06d".format(BigInteger(1, bytes32).mod(BigInteger.valueOf(1_000_000)).toInt())
}
