/*
 * Derives per-chain keys and addresses from a seed and index for five chains, decodes versioned
 * account-state blobs into typed state records, builds sync-request frames, signs transfers, and
 * recovers txids from received signature frames. State arrives as a blob or as HLS2 text and goes
 * through decodeState. Payee text goes through parsePayee. A state, a payee and a key go to a
 * sign*WithKey method, or to unsignedXlm/unsignedXtz followed by withSignature when the signature
 * is made elsewhere. Each path yields a Signed, which rawFrame and compactFrame turn into frame
 * text. Two caches are shared: lastSigned holds recent Signed values, and recent maps emitted
 * frames to txids so txidHexOfFrame can answer without recomputing.
 */
package network.minutes.hardline.hlp

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import network.minutes.hardline.crypto.Atom
import network.minutes.hardline.crypto.Base58
import network.minutes.hardline.crypto.Ed25519Hd
import network.minutes.hardline.crypto.Leb128
import network.minutes.hardline.crypto.Near
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.crypto.Ton
import network.minutes.hardline.crypto.TonWallet
import network.minutes.hardline.crypto.Xlm
import network.minutes.hardline.crypto.Xtz
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.digests.RIPEMD160Digest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object AcctChains {

    /**
     * code is the numeric chain code written into sync requests and frames and looked up by
     * ofCode. tag is the lowercase name used in HLS2 text.
     */
    enum class Chain(
        val code: String, val tag: String, val ticker: String,
        val network: String, val decimals: Int,
    ) {
        ATOM("18", "atom", "ATOM", "Cosmos Hub", 6),
        XLM("19", "xlm", "XLM", "Stellar", 7),
        TON("20", "ton", "TON", "The Open Network", 9),
        XTZ("21", "xtz", "XTZ", "Tezos", 6),
        NEAR("22", "near", "NEAR", "NEAR", 24);

        companion object {
            /**
             * Each lookup returns null when nothing matches. ofCode and ofTag compare exactly,
             * while ofTicker ignores case, so "xlm" and "XLM" both give XLM.
             */
            @JvmStatic fun ofCode(c: String) = entries.firstOrNull { it.code == c }
            @JvmStatic fun ofTag(t: String) = entries.firstOrNull { it.tag == t }
            @JvmStatic fun ofTicker(t: String) = entries.firstOrNull { it.ticker.equals(t, ignoreCase = true) }
        }
    }

    // -- State records --

    sealed class State { abstract val chain: Chain; abstract val address: String }

    /**
     * exists and pubOnChain come from flag bits 0 and 1. fee and gas must pass FeeCaps.atomOk when
     * the state is decoded.
     */
    data class AtomState(
        override val address: String, val exists: Boolean, val pubOnChain: Boolean,
        val accountNumber: BigInteger, val sequence: BigInteger,
        val balance: BigInteger,
        val gas: Long, val fee: BigInteger, val chainId: String,
    ) : State() { override val chain = Chain.ATOM }

    /**
     * The eight booleans map to flag bits 0 through 7 in declaration order. When deployed is
     * false, signing adds the wallet init.
     */
    data class TonState(
        override val address: String, val deployed: Boolean, val hasBalance: Boolean,
        val frozen: Boolean, val unsupported: Boolean,
        val destChecked: Boolean, val destActive: Boolean, val destUninit: Boolean,
        val destNeverUsed: Boolean,
        val seqno: Long, val balance: BigInteger, val feeReserve: BigInteger, val now: Long,
    ) : State() { override val chain = Chain.TON }

    data class XlmState(
        override val address: String, val exists: Boolean,
        val destChecked: Boolean, val destExists: Boolean, val destMemoRequired: Boolean,
        val seq: BigInteger, val feeBid: Long, val balance: BigInteger, val minBalance: BigInteger,
        val baseReserve: BigInteger, val now: Long,
    ) : State() { override val chain = Chain.XLM }

    /**
     * revealFee and revealGas are non-null only when revealed is false. unsignedXtz needs them to
     * build the reveal operation.
     */
    data class XtzState(
        override val address: String, val revealed: Boolean, val allocated: Boolean,
        val destChecked: Boolean, val destAllocated: Boolean,
        val counter: BigInteger, val branch: ByteArray,
        val level: Long, val balance: BigInteger,
        val fee: Long, val gas: Long, val storage: Long,
        val revealFee: Long?, val revealGas: Long?,
    ) : State() { override val chain = Chain.XTZ }

    data class NearState(
        override val address: String, val exists: Boolean, val fullAccess: Boolean,
        val destChecked: Boolean, val destExists: Boolean,
        val nonce: BigInteger, val blockHash: ByteArray, val height: BigInteger,
        val balance: BigInteger, val storageUsage: BigInteger, val gasPrice: BigInteger,
    ) : State() { override val chain = Chain.NEAR }

    /**
     * Example: with flags 0b0101, bit 2 tests mask 4, and 4 and 5 equals 4, so the result is true;
     * bit 1 gives false.
     */
    private fun decodeStateBit(flags: Int, bit: Int) = (flags and (1 shl bit)) != 0

    // Throws on anything off-spec: unknown version, set reserved flag bits, trailing
    // bytes, over-cap fee figures, a chain id that isn't printable ASCII.
    fun decodeState(chain: Chain, address: String, blob: ByteArray): State {
        // Layout: version byte, flags byte, then the chain's fields in the order its record
        // declares them, each read as a LEB128 varint unless a fixed length is given.
        val r = Leb128.Reader(blob)
        require(r.u8() == 1) { "state version" }
        val f = r.u8()
        val s = when (chain) {
            Chain.ATOM -> {
                // ATOM defines only bits 0 and 1, so any flags value of 4 or more is rejected.
                require((f ushr 2) == 0) { "flags" }
                AtomState(address, decodeStateBit(f, 0), decodeStateBit(f, 1),
                    r.varint(), r.varint(), r.varint(), r.varintLong(), r.varint(),
                    r.bytes(r.u8()).toString(Charsets.US_ASCII).also {
                        require(it.isNotEmpty() && it.all { c -> c.code in 0x21..0x7e }) { "chain id" }
                    })
            }
            // TON defines all eight flag bits, so this branch has no reserved-bit check.
            Chain.TON -> TonState(address, decodeStateBit(f, 0), decodeStateBit(f, 1),
                decodeStateBit(f, 2), decodeStateBit(f, 3), decodeStateBit(f, 4),
                decodeStateBit(f, 5), decodeStateBit(f, 6), decodeStateBit(f, 7), r.varintLong(),
                r.varint(), r.varint(), r.varintLong())
            Chain.XLM -> {
                require((f ushr 4) == 0) { "flags" }
                XlmState(address, decodeStateBit(f, 0), decodeStateBit(f, 1), decodeStateBit(f, 2), decodeStateBit(f, 3),
                    r.varint(), r.varintLong(), r.varint(), r.varint(),
                    r.varint(), r.varintLong())
            }
            Chain.NEAR -> {
                require((f ushr 4) == 0) { "flags" }
                NearState(address, decodeStateBit(f, 0), decodeStateBit(f, 1), decodeStateBit(f, 2), decodeStateBit(f, 3),
                    r.varint(), r.bytes(32), r.varint(), r.varint(),
                    r.varint(), r.varint())
            }
            Chain.XTZ -> {
                require((f ushr 4) == 0) { "flags" }
                // XTZ reads its fixed fields before the reveal pair, so the pair's presence is
                // known from bit 0 before it is read.
                val counter = r.varint(); val branch = r.bytes(32); val level = r.varintLong()
                val balance = r.varint()
                val fee = r.varintLong(); val gas = r.varintLong(); val storage = r.varintLong()
                // The reveal fee and gas are present only when bit 0 (revealed) is clear. A
                // revealed account's blob stops after storage.
                val reveal = decodeStateBit(f, 0); val revealFee = if (reveal) null else r.varintLong()
                val revealGas = if (reveal) null else r.varintLong()
                XtzState(address, reveal, decodeStateBit(f, 1), decodeStateBit(f, 2), decodeStateBit(f, 3),
                    counter, branch, level, balance, fee, gas, storage, revealFee, revealGas)
            }
        }
        // Fails the whole decode when bytes remain after the last field; the chain tag labels the
        // error.
        r.end("${chain.tag} state")
        // The hard fee caps hold for every decoded state.
        when (s) {
            is XlmState -> require(FeeCaps.xlmFeeOk(s.feeBid)) { "fee" }
            is AtomState -> require(FeeCaps.atomOk(s.fee, s.gas)) { "fee" }
            is XtzState -> require(FeeCaps.xtzOk(s.fee, s.gas, s.storage, s.revealFee, s.revealGas)) { "fee" }
            else -> {}
        }
        return s
    }

    // "HLS2:<tag>:<address>:v1:<base64url state>", or null when the state does not decode.
    fun hls2(chain: Chain, address: String, blob: ByteArray): String? = try {
        // The decoded value is discarded. The decode only validates the blob, which is then
        // encoded unchanged. Any exception, including a fee-cap failure, makes the result null.
        decodeState(chain, address, blob)
        "HLS2:" + chain.tag + ":" + address + ":v1:" +
            Base64.getUrlEncoder().withoutPadding().encodeToString(blob)
    } catch (e: Exception) {
        null
    }

    fun isAcctHls2(text: String): Boolean {
        val s = text.trim()
        // This checks only the prefix and a known tag, so "HLS2:ton:" returns true even though
        // parseHls2 returns null for it.
        return s.startsWith("HLS2:") && Chain.ofTag(s.substring(5).substringBefore(':')) != null
    }

    fun parseHls2(text: String): State? = try {
        val s = text.trim()
        require(s.startsWith("HLS2:"))
        // An unknown tag makes !! throw, and the catch turns that into null.
        val chain = Chain.ofTag(s.substring(5).substringBefore(':'))!!
        // The offset skips "HLS2:" (5 characters), the tag, and one colon. For
        // "HLS2:xlm:GABC:v1:AQ" the rest is "GABC:v1:AQ".
        val rest = s.substring(chain.tag.length + 6)
        // The last ":v1:" marks the split because the base64url part never contains a colon. at >
        // 0 requires a non-empty address.
        val at = rest.lastIndexOf(":v1:")
        require(at > 0)
        val address = rest.substring(0, at)
        val encoded = rest.substring(at + 4)
        // This check limits the payload to the base64url alphabet. Any decode or state error below
        // also ends in null.
        require(encoded.isNotEmpty() && encoded.all { it.isLetterOrDigit() || it == '-' || it == '_' })
        decodeState(chain, address, Base64.getUrlDecoder().decode(encoded))
    } catch (e: Exception) {
        null
    }

    /**
     * syncBytes are the bytes placed in a sync request. When they are null, syncRequest writes
     * "00". kind holds a per-chain subtype: the NEAR receiver kind, the XTZ prefix byte, or the
     * TON workchain.
     */
    data class Payee(val chain: Chain, val text: String, val syncBytes: ByteArray?, val kind: Int)

    /**
     * Blank text and any address the chain helper rejects both give null.
     */
    fun parsePayee(chain: Chain, text: String): Payee? {
        val s = text.trim()
        if (s.isEmpty()) return null
        return when (chain) {
            // An ATOM payee carries no syncBytes.
            Chain.ATOM -> if (Atom.accountHash(s) != null) Payee(chain, s, null, 0) else null
            Chain.XLM -> Xlm.pubOf(s)?.let { Payee(chain, s, it, 0) }
            Chain.NEAR -> {
                val k = Near.receiverKind(s)
                // A negative receiverKind rejects the name. The encoded receiver is kept only when
                // it is at most 39 bytes; otherwise the payee is still valid but has null
                // syncBytes.
                if (k < 0) null
                else Payee(chain, s, Near.encodeReceiver(s).let { if (it.size <= 39) it else null }, k)
            }
            // The first byte of the 21-byte form must be 0, 1 or 2, and that byte becomes kind.
            Chain.XTZ -> Xtz.addr21(s)?.let { if (it[0] in 0..2) Payee(chain, s, it, it[0].toInt()) else null }
            Chain.TON -> {
                val a = TonWallet.parseAddress(s) ?: return null
                // Testnet addresses are rejected. syncBytes is one workchain byte (0xff for
                // workchain -1, 0 for any other) followed by the hash.
                if (a.testnet) null else Payee(chain, s, byteArrayOf((if (a.wc == -1) 0xff else 0).toByte()) + a.hash, a.wc)
            }
        }
    }

    /**
     * ATOM yields a compressed secp256k1 key. All other chains yield an ed25519 public key from
     * edKey, which is why edKey never sees ATOM from here.
     */
    fun publicKey(chain: Chain, seed: ByteArray, index: Long) = when (chain) {
        Chain.ATOM -> Secp.pubCompressed(Atom.privKey(seed, index))
        else -> Ed25519Hd.publicKey(edKey(chain, seed, index))
    }
    fun address(chain: Chain, seed: ByteArray, index: Long) = when (chain) {
        Chain.ATOM -> Atom.address(seed, index)
        Chain.XLM -> Xlm.address(seed, index)
        // A NEAR address is the hex form of the public key (an implicit account).
        Chain.NEAR -> Near.hexOf(publicKey(chain, seed, index))
        Chain.XTZ -> Xtz.addressOfPub(publicKey(chain, seed, index))
        // The TON address is the wallet hash on workchain 0 in friendly form, with the last flag
        // false.
        Chain.TON -> TonWallet.friendly(0, TonWallet.walletHash(publicKey(chain, seed, index)), false)
    }

    // Proves control of `address` by signing `message` with its key; null when the
    // address is not derived from this seed and index, or on any failure.
    fun linkProof(chain: Chain, seed: ByteArray, index: Long, address: String, message: String): String? = try {
        val bytes = message.toByteArray(Charsets.UTF_8)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val owns = when (chain) {
            // TON ownership compares only workchain 0 and the wallet hash, so any friendly
            // spelling of the same wallet matches. Other chains need exact string equality with
            // the derived address.
            Chain.TON -> TonWallet.parseAddress(address).let { a ->
                a != null && a.wc == 0 &&
                    a.hash.contentEquals(TonWallet.walletHash(publicKey(chain, seed, index)))
            }
            else -> address == this.address(chain, seed, index)
        }
        if (!owns) null
        else when (chain) {
            Chain.ATOM -> {
                // The ATOM proof signs the SHA-256 of the message and encodes r, s (32 bytes each)
                // and the recovery id: 65 bytes.
                val sig = Secp.sign(sha256(bytes), Atom.privKey(seed, index))
                encoder.encodeToString(be32(sig.r) + be32(sig.s) + byteArrayOf(sig.recId.toByte()))
            }
            // A bare 64-byte ed25519 signature.
            Chain.XLM, Chain.NEAR -> encoder.encodeToString(Ed25519Hd.sign(edKey(chain, seed, index), bytes))
            Chain.TON, Chain.XTZ -> {
                val key = edKey(chain, seed, index)
                // The 32-byte public key comes first, so the proof is 96 bytes.
                encoder.encodeToString(Ed25519Hd.publicKey(key) + Ed25519Hd.sign(key, bytes))
            }
        }
    } catch (e: Exception) {
        null
    }

    // The address reduced to its sync-code bytes.
    fun syncAddressBytes(chain: Chain, seed: ByteArray, index: Long): ByteArray = when (chain) {
        // ripemd160(sha256(pub)) gives the 20-byte account hash.
        Chain.ATOM -> ripemd160(sha256(publicKey(chain, seed, index)))   // 20-byte account hash
        Chain.XLM, Chain.TON, Chain.NEAR ->
            publicKey(chain, seed, index)                                // 32-byte ed25519 public key
        // This gives 21 bytes: a zero byte followed by the 20 hash bytes of the derived address,
        // with its own prefix byte dropped.
        Chain.XTZ -> byteArrayOf(0) + Xtz.addr21(address(chain, seed, index))!!.copyOfRange(1, 21)
    }

    private fun ripemd160(data: ByteArray): ByteArray {
        val d = RIPEMD160Digest()
        d.update(data, 0, data.size)
        return ByteArray(20).also { d.doFinal(it, 0) }
    }

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    private fun blake2b256(data: ByteArray): ByteArray {
        val d = Blake2bDigest(256)
        d.update(data, 0, data.size)
        return ByteArray(32).also { d.doFinal(it, 0) }
    }

    private fun hex(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }

    // Unsigned big-endian, left-padded or cut to 32 bytes.
    private fun be32(v: BigInteger): ByteArray {
        // toByteArray can add a leading zero sign byte, giving 33 bytes. Keeping the last 32 drops
        // it. A value of 1 becomes 31 zero bytes followed by 01.
        var b = v.toByteArray()
        if (b.size > 32) b = b.copyOfRange(b.size - 32, b.size)
        return ByteArray(32 - b.size) + b
    }

    /**
     * Any exception, such as a public key of the wrong length, is reported as a failed
     * verification.
     */
    private fun edVerify(pub: ByteArray, message: ByteArray, sig: ByteArray): Boolean = try {
        val signer = Ed25519Signer()
        signer.init(false, Ed25519PublicKeyParameters(pub, 0))
        signer.update(message, 0, message.size)
        signer.verifySignature(sig)
    } catch (e: Exception) {
        false
    }

    private fun edKey(chain: Chain, seed: ByteArray, index: Long) = when (chain) {
        Chain.XLM -> Xlm.seedKey(seed, index)
        Chain.NEAR -> Near.privateKey(seed, index)
        Chain.XTZ -> Xtz.privateKey(seed, index)
        Chain.TON -> Ton.keyPairFromSeed(seed, index).privateKey
        // ATOM uses secp256k1 keys, so callers branch on ATOM before asking for an ed25519 key.
        Chain.ATOM -> throw IllegalArgumentException("Cosmos Hub is secp256k1")
    }

    // Sync request frame: "*98", chain code, kind, optional number, "00", payee,
    // own address digits, then a five-digit crc16 and "#".
    fun syncRequest(chain: Chain, ownSyncBytes: ByteArray, number: String, payee: Payee?): String {
        // A payee built for another chain is rejected before any digits are produced.
        require(payee == null || payee.chain == chain) { "payee for another chain" }
        val ownDigits = Hlp.bytesToDigits(ownSyncBytes)
        // The kind digit is 2 with neither number nor payee, 3 with a number only, 4 with a payee
        // only, and 5 with both.
        val kind = when {
            payee != null && number.isEmpty() -> "4"
            payee != null -> "5"
            number.isEmpty() -> "2"
            else -> "3"
        }
        // The number has a two-digit length prefix: "12345" becomes "0512345". An empty number
        // adds nothing.
        val num = if (number.isEmpty()) "" else "%02d".format(number.length) + number
        // With no payee this part is empty. A payee with null syncBytes writes "00". Otherwise it
        // is a two-digit length followed by the digits.
        val payment = if (payee == null) ""
        else payee.syncBytes?.let {
            val d = Hlp.bytesToDigits(it)
            // The length prefix has two digits, so more than 99 digits cannot be written.
            require(d.length <= 99) { "payee too long" }
            "%02d".format(d.length) + d
        } ?: "00"
        // Example: XLM (code 19), no number, no payee gives body "19200" followed by the own
        // digits.
        val body = "${chain.code}$kind${num}00$payment$ownDigits"
        // The CRC covers "98" plus the body, and it is printed as five zero-padded digits.
        val check = Hlp.crc16("98$body")
        return "*98$body${"%05d".format(check)}#"
    }

    // The last eight signed transactions, oldest first.
    private val lastSigned: MutableList<Signed> =
        Collections.synchronizedList(ArrayList())
    /**
     * Appends, then drops from the head until eight remain, so the oldest entry goes first.
     */
    private fun remember(s: Signed) {
        lastSigned.add(s)
        while (lastSigned.size > 8) lastSigned.removeAt(0)
    }
    // Recently emitted frames keyed by their wire text without delimiters, mapped to
    // their txid; access-ordered, at most 16 entries.
    private val recent = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, String>) = size > 16
    }
    @Synchronized private fun remember(frame: String, txidHex: String) {
        // The key is normalized the same way txidHexOfFrame normalizes its input, so the two
        // match.
        recent[frame.trim().removePrefix("*").removeSuffix("#")] = txidHex
    }

    @Synchronized fun clearFrameCache() {
        recent.clear()
    }

    // The txid for a received signature frame: the cached one when this frame was
    // emitted here, else recomputed from the frame itself. Null for any frame that
    // carries no recoverable hash.
    fun txidHexOfFrame(frame: String): String? {
        // Needs at least 12 characters, all digits, with '1' first. The second digit selects the
        // body type: '8' is compact, '0' is raw, and anything else returns null.
        val s = frame.trim().removePrefix("*").removeSuffix("#")
        if (s.length < 12 || s[0] != '1' || s.any { !it.isDigit() }) return null
        val ctrl = s[1]
        // The payload decode uses the original frame text.
        val (chainCode, bytes) = TxIds.payloadOf(frame) ?: return null
        val chain = Chain.ofCode(chainCode) ?: return null
        // A cached txid is returned before the body is parsed. The lock is the same monitor the
        // @Synchronized methods use.
        synchronized(this) { recent[s] }?.let { return it }
        // Compact body: recompute from the body.
        if (ctrl == '8') return try {
            when (chain) {
                Chain.ATOM -> atomCompactTxid(bytes)
                Chain.XLM -> xlmCompactTxid(bytes)
                Chain.TON -> tonCompactTxid(bytes)
                else -> null
            }
        } catch (e: Exception) {
            null
        }
        if (ctrl != '0') return null                               // only raw and compact
        return try {
            when (chain) {
                Chain.ATOM -> hex(sha256(bytes))
                Chain.XLM -> {
                    // Envelope: four-byte type, transaction, 76 bytes of signature.
                    require(bytes.size > 80)
                    // Drops the 4-byte type prefix and the last 76 bytes. For a 200-byte envelope
                    // that keeps bytes 4 to 123, whose signature base is then hashed.
                    hex(sha256(Xlm.signatureBase(bytes.copyOfRange(4, bytes.size - 76))))
                }
                Chain.TON -> hex(TonWallet.fromBoc(bytes).hash)
                Chain.XTZ -> hex(Xtz.opHashBytes(bytes))
                // The txid is the SHA-256 of everything except the trailing 65 bytes.
                Chain.NEAR -> hex(sha256(bytes.copyOfRange(0, bytes.size - 65)))
            }
        } catch (e: Exception) {
            null
        }
    }

    // -- Signing: one per-chain pass that returns the raw token and the compact
    // body from one field set. --

    class Signed(
        val chain: Chain, val raw: ByteArray, val compact: ByteArray,
        val txid: String, val ref: String, val txidHex: String,
    )

    // Signing seam: Atom.
    fun signAtom(
        seed: ByteArray, index: Long, state: AtomState, payee: Payee,
        uatom: BigInteger, memo: String, sequence: BigInteger = state.sequence,
    ): Signed = signAtomWithKey(Atom.privKey(seed, index), state, payee, uatom, memo, sequence)

    fun signAtomWithKey(
        priv: BigInteger, state: AtomState, payee: Payee,
        uatom: BigInteger, memo: String, sequence: BigInteger,
    ): Signed {
        val to = Atom.accountHash(payee.text) ?: throw IllegalArgumentException("payee")
        /**
         * The memo is measured in UTF-8 bytes. The 255 cap matches the one-byte memo length that
         * atomCompactTxid reads.
         */
        val memoLen = memo.toByteArray().size
        require(memoLen <= 255) {
            "memo longer than 255 bytes"
        }
        require(uatom.signum() > 0) { "amount" }
        val pub = Secp.pubCompressed(priv)
        /**
         * accountNumber and sequence are narrowed to Long here.
         */
        val unsigned = Atom.signTransfer(priv, payee.text, uatom.toString(), feeAmount = state.fee.toString(),
            feeMax = state.gas, accountNumber = state.accountNumber.toLong(), sequence = sequence.toLong(),
            chainId = state.chainId, memo = memo)
        /**
         * The txid is the SHA-256 of the TxRaw bytes. It is shown uppercase as txid and lowercase
         * as txidHex.
         */
        val hash = sha256(unsigned.txRaw)
        /**
         * The compact body fields follow the order atomCompactTxid reads: key, recipient hash,
         * amount, fee, gas, account number, sequence, memo, signature.
         */
        return Signed(Chain.ATOM, unsigned.txRaw, Atom.compact(pub, to, uatom, state.fee,
            state.gas, state.accountNumber, sequence, memo, unsigned.signature),
            hex(hash).uppercase(), ref(hash), hex(hash)).also {
            remember(it)
        }
    }

    // Signing seam: Xlm.
    fun signXlm(
        seed: ByteArray, index: Long, state: XlmState, payee: Payee,
        amount: Long, muxed: Boolean, fee: Long, memo: XlmMemo, maxTime: Long,
    ): Signed = signXlmWithKey(Xlm.seedKey(seed, index), state, payee, amount, muxed, fee, memo, maxTime)

    fun signXlmWithKey(
        secret32: ByteArray, state: XlmState, payee: Payee,
        amount: Long, muxed: Boolean, fee: Long, memo: XlmMemo, maxTime: Long,
    ): Signed {
        // The secret builds the unsigned form and signs its message, so this shares the
        // withSignature path with external signers.
        val unsigned = unsignedXlm(Xlm.pubOfSecret(secret32), state, payee, amount, muxed, fee, memo, maxTime)
        val signature = Xlm.signHash(secret32, unsigned.message)
        return withSignature(unsigned, signature)
    }

    // Signing seam: Near.
    fun signNear(
        seed: ByteArray, index: Long, state: NearState, payee: Payee, yocto: BigInteger,
    ): Signed = signNearWithKey(Near.privateKey(seed, index), state, payee, yocto)

    fun signNearWithKey(
        priv32: ByteArray, state: NearState, payee: Payee, yocto: BigInteger,
    ): Signed {
        // The NEAR amount must be strictly positive.
        require(payee.chain == Chain.NEAR && yocto.signum() > 0) { "payee / amount" }
        // The transaction uses the state's nonce plus one.
        val nonce = state.nonce.add(BigInteger.ONE)
        val signed = Near.signWithKey(priv32, nonce, payee.text, state.blockHash, yocto)
        // The compact body carries the block height, while the raw transaction uses the block
        // hash.
        return Signed(Chain.NEAR, signed.signedTransaction,
            Near.compact(Ed25519Hd.publicKey(priv32), nonce, payee.text,
                state.height, yocto, signed.signature),
            Base58.encode(signed.hash), ref(signed.hash), hex(signed.hash)).also { remember(it) }
    }

    // Signing seam: Ton.
    fun signTon(
        seed: ByteArray, index: Long, state: TonState, payee: Payee, nanoton: BigInteger,
        bounce: Boolean, sendAll: Boolean, comment: String, now: Long,
    ): Signed = signTonWithKey(Ton.keyPairFromSeed(seed, index).privateKey, state, payee,
        nanoton, bounce, sendAll, comment, now)

    fun signTonWithKey(
        priv32: ByteArray, state: TonState, payee: Payee, nanoton: BigInteger,
        bounce: Boolean, sendAll: Boolean, comment: String, now: Long,
    ): Signed {
        val dest = TonWallet.parseAddress(payee.text) ?: throw IllegalArgumentException("payee")
        // The TON amount may be zero, unlike the other chains.
        require(!dest.testnet && nanoton.signum() >= 0) { "payee / amount" }
        // Mode 130 is used when sendAll is set, otherwise 3. The wallet init is added only while
        // the wallet is undeployed.
        val signed = TonWallet.sign(priv32, TonWallet.Fields(Ed25519Hd.publicKey(priv32),
            state.seqno, now, if (sendAll) 130 else 3, withInit = !state.deployed,
            bounce = bounce, destWc = dest.wc, destHash = dest.hash, amount = nanoton,
            memo = comment))
        return Signed(Chain.TON, signed.boc, signed.compact, hex(signed.hash),
            ref(signed.hash), hex(signed.hash)).also { remember(it) }
    }

    // Signing seam: Xtz.
    fun signXtz(
        seed: ByteArray, index: Long, state: XtzState, payee: Payee, amount: Long,
    ): Signed = signXtzWithKey(Xtz.privateKey(seed, index), state, payee, amount)

    fun signXtzWithKey(priv32: ByteArray, state: XtzState, payee: Payee, amount: Long): Signed {
        // The ed25519 signature covers blake2b256 of 0x03 followed by the forged group.
        val unsigned = unsignedXtz(Ed25519Hd.publicKey(priv32), state, payee, amount)
        return withSignature(unsigned, Ed25519Hd.sign(priv32, unsigned.message))
    }

    // An unsigned transaction: `message` is what gets signed. A signature produced
    // elsewhere is verified against the public key in withSignature.
    class Unsigned(
        val chain: Chain, val pub: ByteArray, val body: ByteArray, val message: ByteArray,
        val xlm: XlmFields?, val xtz: XtzFields?,
    ) { var level = 0L }

    sealed class XlmMemo {
        object None : XlmMemo()
        data class Text(val text: String) : XlmMemo()
        data class Id(val id: BigInteger) : XlmMemo()
    }

    /**
     * kind is 2 for a muxed destination and 1 otherwise.
     */
    data class XlmFields(val src: ByteArray, val dest: ByteArray, val kind: Int,
        val amount: Long, val fee: Long, val seqNum: BigInteger,
        val memo: XlmMemo, val maxTime: Long)

    // The unsigned Stellar payment: body is the signature base, message its sha256.
    fun unsignedXlm(
        pub32: ByteArray, state: XlmState, payee: Payee, amount: Long, muxed: Boolean,
        fee: Long, memo: XlmMemo, maxTime: Long,
    ): Unsigned {
        /**
         * The payee must be a Stellar payee, and its syncBytes become the destination.
         */
        require(payee.chain == Chain.XLM && pub32.size == 32) { "payee / key" }
        val dest = payee.syncBytes ?: throw IllegalArgumentException("payee")
        /**
         * Memo codes are 0 for none, 1 for text and 2 for id. The same mapping appears in
         * withSignature and xlmCompactTxid.
         */
        val (mk, mt, mi) = when (memo) {
            XlmMemo.None -> Triple(0, null, null)
            is XlmMemo.Text -> Triple(1, memo.text, null)
            is XlmMemo.Id -> Triple(2, null, memo.id)
        }
        /**
         * The transaction uses the state's sequence plus one.
         */
        val seq = state.seq.add(BigInteger.ONE)
        val kind = if (muxed) 2 else 1
        val body = Xlm.signatureBase(Xlm.buildTx(pub32, dest, kind, amount, fee, seq,
            mk, mt, mi, maxTime))
        /**
         * This hash is what gets signed and becomes the txid.
         */
        val message = sha256(body)
        return Unsigned(Chain.XLM, pub32, body, message,
            XlmFields(pub32, dest, kind, amount, fee, seq, memo,
                maxTime), null)
    }

    // The unsigned Tezos transaction group (reveal on first spend). `reveal` is
    // (fee, gas, 0), null when the account is already revealed.
    data class XtzFields(val pub: ByteArray, val branch: ByteArray,
        val reveal: Triple<Long, Long, Long>?, val counter: BigInteger,
        val fee: Long, val gas: Long, val storage: Long,
        val amount: Long, val dest21: ByteArray)

    fun unsignedXtz(pub32: ByteArray, state: XtzState, payee: Payee, amount: Long): Unsigned {
        /**
         * The amount must be positive, and the destination must start with prefix byte 0, 1 or 2.
         */
        require(payee.chain == Chain.XTZ && pub32.size == 32 && amount > 0) { "payee / key / amount" }
        val dest = payee.syncBytes ?: throw IllegalArgumentException("payee")
        // tz1/tz2/tz3 destinations only
        require(dest[0] in 0..2) { "tz1, tz2 or tz3 only" }
        /**
         * An unrevealed account requires both reveal figures in the state; a missing one throws.
         */
        val reveal = if (state.revealed) null
            else Triple(state.revealFee ?: throw IllegalArgumentException("reveal fee"),
                state.revealGas ?: throw IllegalArgumentException("reveal gas"), 0L)
        val counter = state.counter.add(BigInteger.ONE)
        val body = Xtz.forgeGroup(pub32, state.branch, reveal, counter, state.fee,
            state.gas, state.storage, amount, dest)
        /**
         * The body field holds the 0x03-prefixed bytes, and message holds their blake2b256.
         */
        val message = byteArrayOf(0x03) + body
        return Unsigned(Chain.XTZ, pub32, message, blake2b256(message), null,
            XtzFields(pub32, state.branch, reveal, counter, state.fee,
                state.gas, state.storage, amount, dest)).also { it.level = state.level }
    }

    fun withSignature(u: Unsigned, sig64: ByteArray): Signed {
        // The signature must be 64 bytes and verify against the unsigned form's key and message;
        // otherwise this throws.
        require(sig64.size == 64 && edVerify(u.pub, u.message, sig64)) {
            "the signature does not verify"
        }
        return when (u.chain) {
            Chain.XLM -> {
                val f = u.xlm!!
                // Drops the first 36 bytes of the signature base (the 32-byte network id and the
                // 4-byte envelope type) to get the transaction bytes.
                val txb = u.body.copyOfRange(36, u.body.size)
                val (mk, mt, mi) = when (val m = f.memo) {
                    XlmMemo.None -> Triple(0, null, null)
                    is XlmMemo.Text -> Triple(1, m.text, null)
                    is XlmMemo.Id -> Triple(2, null, m.id)
                }
                val signed = Signed(Chain.XLM, Xlm.envelope(txb, f.src, sig64),
                    Xlm.compact(f.src, f.dest, f.kind, f.amount, f.fee,
                        f.seqNum, mk, mt, mi, f.maxTime, sig64),
                    hex(u.message), ref(u.message), hex(u.message))
                remember(signed); signed
            }
            Chain.XTZ -> {
                val f = u.xtz!!
                // Strips the 0x03 prefix and appends the signature to give the raw operation
                // bytes.
                val raw = u.body.copyOfRange(1, u.body.size) + sig64
                val oh = Xtz.opHashBytes(raw)
                val signed = Signed(Chain.XTZ, raw,
                    Xtz.compact(f.pub, u.level, f.reveal,
                        f.counter, f.fee, f.gas, f.storage, f.amount, f.dest21, sig64),
                    Xtz.opHash(raw), ref(oh), hex(oh))
                remember(signed); signed
            }
            else -> throw IllegalArgumentException("hardware signing is Stellar and Tezos only")
        }
    }

    // -- Frame assembly --

    // Six-digit short reference: the hash reduced mod 10^6.
    fun ref(bytes32: ByteArray): String {
        // The hash is read as an unsigned integer and reduced mod 10^6. A value of 1234567 gives
        // 234567, and 42 prints as "000042".
        val v = BigInteger(1, bytes32).mod(1_000_000L.toBigInteger())
        return "%06d".format(v.toInt())
    }

    // Raw frame, or null when the TON compact marks it raw-forbidden or the raw
    // token exceeds 999 bytes.
    fun rawFrame(s: Signed): String? {
        // Byte 33 of a TON compact body is the flags byte, after the version byte and the 32-byte
        // key. Bit value 2 means the wallet init is included, and such a transaction has no raw
        // frame.
        if (s.chain == Chain.TON && s.compact.size > 33 &&
            (s.compact[33].toInt() and 2) != 0) return null
        // Tokens over 999 bytes give null. Every emitted frame is cached with its txid.
        if (s.raw.size > 999) return null
        return "*${Hlp.frame(0, s.chain.code, s.raw)}#"
            .also { remember(it, s.txidHex) }
    }

    // Compact frame of the signed transaction's compact body.
    fun compactFrame(s: Signed): String {
        // Unlike rawFrame, an oversized body throws here instead of returning null.
        if (s.compact.size > 999) throw IllegalArgumentException("compact frame too large")
        return "*${Hlp.frame(8, s.chain.code, s.compact)}#"
            .also { remember(it, s.txidHex) }
    }

    // Recomputes the Cosmos txid from a compact body.
    private fun atomCompactTxid(compact: ByteArray): String {
        // Version 1 is followed by a 33-byte key and a 20-byte recipient hash, which is rebuilt as
        // a "cosmos" bech32 address.
        val r = Leb128.Reader(compact); require(r.u8() == 1)
        val internal = r.bytes(33); val toHash = r.bytes(20)
        val toAddr = Atom.bech32("cosmos", toHash)
        val uatom = r.varint(); val fee = r.varint(); val gas = r.varintLong()
        r.varintLong()  // account number, not part of the raw transaction
        val sequence = r.varintLong()
        val memo = r.bytes(r.u8()).toString(Charsets.UTF_8)
        val signature = r.bytes(64); r.end("compact")
        return hex(sha256(Atom.txRawOf(internal, toAddr, uatom.toString(), fee.toString(),
            gas, sequence, memo, signature)))
    }

    /**
     * The protocol byte is the destination kind (1 plain, 2 muxed) and is passed back to buildTx.
     */
    private fun xlmCompactTxid(compact: ByteArray): String {
        val r = Leb128.Reader(compact)
        val protocol = r.u8(); require(protocol == 1 || protocol == 2)
        val source = r.bytes(32); val dest = r.bytes(32)
        val amount = r.varintLong(); val fee = r.varintLong(); val seq = r.varint()
        val memo = when (r.u8()) {
            0 -> Triple(0, null, null)
            1 -> Triple(1, r.bytes(r.u8()).toString(Charsets.UTF_8), null)
            2 -> Triple(2, null, r.varint())
            else -> throw IllegalArgumentException("memo")
        }
        // The signature is read only to consume it, so that end() can check nothing trails it.
        val maxTime = r.varintLong(); r.bytes(64); r.end("compact")
        return hex(Xlm.txHash(Xlm.buildTx(source, dest, protocol, amount, fee, seq,
            memo.first, memo.second, memo.third, maxTime)))
    }

    private fun tonCompactTxid(compact: ByteArray): String {
        val r = Leb128.Reader(compact)
        require(r.u8() == 1)
        // Only the low four flag bits may be set: 1 bounce, 2 with init, 4 destination workchain
        // -1, 8 send-all mode 130.
        val pub = r.bytes(32); val flags = r.u8(); require((flags and 0xf.inv()) == 0)
        val destHash = r.bytes(32); val nanotons = r.varint()
        val seqno = r.varintLong(); val now = r.varintLong()
        val comment = r.bytes(r.u8()).toString(Charsets.UTF_8)
        val signature = r.bytes(64); r.end("compact")
        val fields = TonWallet.Fields(pub, seqno, now, if ((flags and 8) != 0) 130 else 3,
            withInit = (flags and 2) != 0, bounce = (flags and 1) != 0,
            destWc = if ((flags and 4) != 0) -1 else 0,
            destHash = destHash, amount = nanotons, memo = comment)
        // The txid is the hash of the rebuilt external message.
        return hex(TonWallet.externalMsg(fields, signature).hash)
    }
}
