package network.minutes.hardline.crypto

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Stellar (XLM) support for the hardline signer. Security-sensitive.
 * SLIP-0010 Ed25519 m/44'/148'/<acct>'; transactions signed over the
 * network-bound hash sha256(network_id ‖ envelope-type(2=TX) ‖ tx), so a
 * signature for PUBLIC does not verify on TESTNET and vice versa. Pure CPU.
 */
object Xlm {

    /**
     * The passphrase text is hashed into every signature, so it must match the target network
     * byte-for-byte.
     */
    const val PUBLIC  = "Public Global Stellar Network ; September 2015"
    const val TESTNET = "Test SDF Network ; September 2015"

    /**
     * 2^31. A hardened index is index or this value, e.g. 44' = 0x8000002C.
     */
    private const val HARDENED_OFFSET = 2147483648L  // 0x80000000

    // --- SLIP-0010 Ed25519 ---------------------------------------------------

    /**
     * SLIP-0010 Ed25519 derivation with hardened indices. Returns the 32-byte
     * private key for the path. All Stellar indices must be ≥ HARDENED_OFFSET.
     */
    private fun slip10(seed: ByteArray, path: LongArray): ByteArray {
        // The HMAC key is the fixed string and the data is the seed. The left 32 bytes become the
        // key and the right 32 the chain code.
        val il = hmac512("ed25519 seed".toByteArray(), seed)
        var key = il.copyOfRange(0, 32)
        var chain = il.copyOfRange(32, 64)
        for (index in path) {
            // Ed25519 under SLIP-0010 defines only hardened child derivation, so any lower index
            // is rejected.
            require(index >= HARDENED_OFFSET) { "SLIP-0010 Ed25519 requires hardened indices" }
            // 37 bytes: 0x00, the 32-byte parent key, and the big-endian index.
            val data = byteArrayOf(0x00) + key + ser32(index)
            val out = hmac512(chain, data)
            key = out.copyOfRange(0, 32)
            chain = out.copyOfRange(32, 64)
        }
        return key
    }

    /** The Ed25519 signing key for m/44'/148'/accountIndex' (same path used to sign). */
    fun seedKey(seed: ByteArray, accountIndex: Long = 0): ByteArray =
        slip10(seed, longArrayOf(44L or HARDENED_OFFSET, 148L or HARDENED_OFFSET, accountIndex or HARDENED_OFFSET))

    /** Raw 32-byte Ed25519 public key (the essence of a G... address) for the given account. */
    fun pubKey(seed: ByteArray, accountIndex: Long = 0): ByteArray =
        ed25519Pub(seedKey(seed, accountIndex))

    /** Public key from an already-derived signing key (no seed/path needed) — pairs with [seedKey]→[signHash]. */
    fun pubOfSecret(secret32: ByteArray): ByteArray = ed25519Pub(secret32)

    /** Raw Ed25519 signature over an already prepared [hash]. */
    fun signHash(secret32: ByteArray, hash: ByteArray): ByteArray = ed25519Sign(secret32, hash)

    /** G... address for the given account index. */
    fun address(seed: ByteArray, accountIndex: Long = 0): String =
        addressFromPubKey(pubKey(seed, accountIndex))

    fun addressFromPubKey(pub: ByteArray): String = strkeyEncode(VERSION_PUBKEY, pub)

    /**
     * Parse a G... address to its RAW 32-byte Ed25519 public key, or null if it
     * isn't a valid StrKey pubkey. Inverse of [addressFromPubKey].
     */
    fun pubOf(address: String): ByteArray? = try {
        val a = address.trim()
        // 56 chars is 35 bytes × 8 / 5: one version byte, a 32-byte key and a 2-byte CRC.
        require(a.length == 56 && a[0] == 'G')
        val (ver, payload) = strkeyDecode(a)
        require(ver == VERSION_PUBKEY && payload.size == 32)
        payload
    } catch (e: Exception) { null }

    // --- native payment ------------------------------------------------------

    /**
     * Build and sign a native-XLM payment, return the base64 XDR V1 envelope.
     * amountStroops: integer stroops (1 XLM = 10_000_000). Optional memo text,
     * memo id, or time bounds (minTime/maxTime).
     */
    fun signPayment(
        seed: ByteArray,
        destination: String,
        amountStroops: Long,
        feeStroops: Long,
        sequence: Long,
        network: String = PUBLIC,
        accountIndex: Long = 0,
        memoText: String? = null,
        memoId: Long? = null,
        minTime: Long? = null,
        maxTime: Long? = null
    ): String {
        val key = seedKey(seed, accountIndex)
        val pub = ed25519Pub(key)
        // strkeyDecode throws on a bad char or checksum before anything is signed.
        val (dver, ddata) = strkeyDecode(destination)
        require(dver == VERSION_PUBKEY) { "destination is not a G... address" }

        // If both memos are given, memoText wins and memoId is ignored.
        val memoXdr = when {
            memoText != null -> { val t = memoText.toByteArray(); require(t.size <= 28) { "memo text too long" }; xdrMemoText(t) }
            memoId != null   -> xdrMemoId(memoId)
            else             -> xdrMemoNone()
        }
        // A missing bound is written as 0. No bounds at all gives PRECOND_NONE.
        val precond = when {
            minTime == null && maxTime == null -> precondNone()
            else -> precondTime(minTime ?: 0L, maxTime ?: 0L)
        }
        val txXdr = transactionV1(pub, feeStroops, sequence, precond, memoXdr,
            listOf(paymentOp(ddata, amountStroops)))

        // The preimage starts with sha256 of the passphrase, so this signature verifies only under
        // the same network string.
        val payload = sha256(sha256(network.toByteArray()) + u32(ENVELOPE_TYPE_TX.toLong()) + txXdr)
        val sig = ed25519Sign(key, payload)

        // The envelope holds one decorated signature. Its hint is the last 4 public-key bytes
        // (28..31), followed by the 64-byte signature as var-opaque, which needs no padding.
        val envelope = u32(ENVELOPE_TYPE_TX.toLong()) + txXdr +
            u32(1) + pub.copyOfRange(28, 32) + opaqueVar(sig)
        return Base64.getEncoder().encodeToString(envelope)
    }

    // --- byte-level builders -------------------------------------------------

    /** signatureBase: sha256(network) ‖ ENVELOPE_TYPE_TX ‖ txXdr (the network-bound signing preimage). */
    fun signatureBase(txXdr: ByteArray, network: String = PUBLIC): ByteArray =
        sha256(network.toByteArray()) + u32(ENVELOPE_TYPE_TX.toLong()) + txXdr

    /** Transaction hash: sha256(signatureBase). */
    fun txHash(txXdr: ByteArray, network: String = PUBLIC): ByteArray = sha256(signatureBase(txXdr, network))

    /**
     * Compact Stellar signing wire: op kind, source, destination, LEB128
     * amount/fee/sequence, memo, LEB128 maxTime and the 64-byte signature.
     */
    fun compact(
        src32: ByteArray, dest32: ByteArray, opType: Int,
        amount: Long, fee: Long, seqNum: BigInteger,
        memoType: Int, memoText: String?, memoId: BigInteger?,
        maxTime: Long, sig64: ByteArray
    ): ByteArray {
        val memo = when (memoType) {
            // The text length is carried in a single byte.
            1 -> { val t = memoText!!.toByteArray(); byteArrayOf(0x01, t.size.toByte()) + t }
            2 -> byteArrayOf(0x02) + Leb128.write(memoId!!)
            0 -> byteArrayOf(0x00)
            else -> throw IllegalArgumentException("memo type")
        }
        // The first byte carries only the op kind.
        val flags = opType.toByte()  // op kind
        return byteArrayOf(flags) + src32 + dest32 +
            Leb128.write(amount) + Leb128.write(fee) + Leb128.write(seqNum) +
            memo + Leb128.write(maxTime) + sig64
    }

    /** Full signed envelope: ENVELOPE_TYPE_TX ‖ tx ‖ one decorated signature (hint = last 4 bytes of src32). */
    fun envelope(txXdr: ByteArray, src32: ByteArray, sig64: ByteArray): ByteArray =
        u32(ENVELOPE_TYPE_TX.toLong()) + txXdr + u32(1L) + src32.copyOfRange(28, 32) + opaqueVar(sig64)

    /**
     * Build a Stellar TransactionV1.
     *  - dest32: raw 32-byte destination pubkey
     *  - opType: 1=PAYMENT_NATIVE 2=CREATE_ACCOUNT
     *  - maxTime: upper time bound (0=none); lower time bound = 0
     */
    fun buildTx(
        src32: ByteArray, dest32: ByteArray, opType: Int, amount: Long,
        fee: Long, seqNum: BigInteger, memoType: Int, memoText: String?,
        memoId: BigInteger?, maxTime: Long
    ): ByteArray {
        // The fee must fit XDR uint32, and amount must be positive.
        require(src32.size == 32 && dest32.size == 32 && amount > 0 && fee in 1L..0xFFFFFFFFL) { "stellar fields" }

        val memo = when (memoType) {
            // The limit is on UTF-8 bytes, not characters.
            1    -> { val t = memoText!!.toByteArray(); require(t.size <= 28) { "memo text too long" }; xdrMemoText(t) }
            2    -> u32(2L) + u64(memoId!!)
            0    -> xdrMemoNone()
            else -> throw IllegalArgumentException("memo type")
        }

        // Discriminant 1 means time bounds. minTime is fixed at 0. A maxTime ≤ 0 sends no
        // preconditions.
        val cond = if (maxTime > 0L) u32(1L) + u64(BigInteger.ZERO) + u64(BigInteger.valueOf(maxTime))
                   else precondNone()

        val op = when (opType) {
            1    -> paymentOp(dest32, amount)
            // The three zeros are no op source, op type CREATE_ACCOUNT, and account key type
            // ed25519. They are followed by the key and the starting balance.
            2    -> u32(0) + u32(0) + u32(0) + dest32 + i64(amount)   // CREATE_ACCOUNT
            else -> throw IllegalArgumentException("op kind")
        }

        // u32(1) is the operation count (always one). The trailing u32(0) is the ext.
        return muxedEd25519(src32) + u32(fee) + i64big(seqNum) + cond + memo + u32(1L) + op + u32(0)
    }

    // --- XDR / crypto primitives --------------------------------------------

    // MuxedAccount.KEY_TYPE_ED25519 (non-muxed)
    private fun muxedEd25519(key32: ByteArray): ByteArray = u32(0) + key32

    // XDR int64: 8 bytes big-endian
    private fun i64(v: Long): ByteArray {
        val out = ByteArray(8); var x = v
        // Negative values come out as two's complement.
        for (i in 7 downTo 0) { out[i] = x.toByte(); x = x ushr 8 }
        return out
    }

    // XDR uint64 from BigInteger → right-aligned 8-byte big-endian
    private fun u64(v: BigInteger): ByteArray {
        require(v.signum() >= 0 && v.bitLength() <= 64) { "u64 range" }
        var b = v.toByteArray()
        // toByteArray adds a sign byte when bit 63 is set, e.g. 2^64−1 yields 9 bytes. That byte
        // is dropped here and shorter arrays are left-padded to 8.
        if (b.size > 8) b = b.copyOfRange(b.size - 8, b.size)
        return ByteArray(8 - b.size) + b
    }

    // XDR int64 from BigInteger (must fit in 63 bits)
    private fun i64big(v: BigInteger): ByteArray {
        // Any value within 63 bits, plus sign, fits a Long, so toLong is exact.
        require(v.bitLength() <= 63) { "i64 range" }
        return i64(v.toLong())
    }

    // AssetType.ASSET_TYPE_NATIVE
    private fun assetNative(): ByteArray = u32(0)

    private const val ENVELOPE_TYPE_TX = 2

    // STRKEY version bytes for the two kinds of Stellar address
    private const val VERSION_SEED: Int    = 18 shl 3   // 144 - S...
    /**
     * 48 = 0b00110000. Its top five bits are 6, so the first base32 char is 'G'. 144 gives 18,
     * which is 'S'.
     */
    private const val VERSION_PUBKEY: Int  = 6  shl 3   // 48  - G...

    // --- shared primitives ---------------------------------------------------

    private fun ed25519Pub(secret32: ByteArray): ByteArray {
        // 32 bytes are read from offset 0 of secret32.
        val priv = Ed25519PrivateKeyParameters(secret32, 0)
        return priv.generatePublicKey().encoded
    }

    private fun ed25519Sign(secret32: ByteArray, msg: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(secret32, 0))
        signer.update(msg, 0, msg.size)
        return signer.generateSignature()
    }

    private fun precondNone(): ByteArray = u32(0)

    private fun xdrMemoNone(): ByteArray = u32(0)

    private fun ser32(i: Long): ByteArray = byteArrayOf(
        (i ushr 24).toByte(), (i ushr 16).toByte(), (i ushr 8).toByte(), i.toByte()
    )

    private fun sha256(b: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(b)

    private fun hmac512(key: ByteArray, data: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA512")
        m.init(SecretKeySpec(key, "HmacSHA512"))
        return m.doFinal(data)
    }

    // --- XDR pieces ----------------------------------------------------------

    private fun u32(v: Long): ByteArray = byteArrayOf(
        (v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte()
    )

    private fun opaqueVar(d: ByteArray): ByteArray {
        // A size of 5 pads 3 zero bytes. A size of 64 pads none.
        val pad = (4 - d.size % 4) % 4
        return u32(d.size.toLong()) + d + ByteArray(pad)
    }

    private fun xdrMemoText(t: ByteArray): ByteArray = u32(1) + opaqueVar(t)

    private fun xdrMemoId(id: Long): ByteArray = u32(2) + i64(id)

    private fun precondTime(minT: Long, maxT: Long): ByteArray =
        u32(1) + i64(minT) + i64(maxT)

    private fun paymentOp(dest32: ByteArray, amount: Long): ByteArray =
        u32(0) +                               // Operation.sourceAccount = None
            u32(1) +                           // body: PAYMENT
            muxedEd25519(dest32) +             // destination
            assetNative() +                    // asset: XLM
            i64(amount)                        // amount (stroops)

    /** TransactionV1: source, fee, sequence, preconditions, memo and operations. */
    private fun transactionV1(
        src: ByteArray, fee: Long, seq: Long, cond: ByteArray,
        memo: ByteArray, ops: List<ByteArray>
    ): ByteArray {
        // The operation count comes before the operations themselves.
        var tx = muxedEd25519(src) + u32(fee) + i64(seq) + cond + memo + u32(ops.size.toLong())
        for (op in ops) tx = tx + op
        return tx + u32(0)                     // TransactionV1 ext
    }

    // --- STRKEY --------------------------------------------------------------

    private fun strkeyEncode(version: Int, payload: ByteArray): String {
        val withHeader = byteArrayOf(version.toByte()) + payload
        val crc = crc16(withHeader)
        return base32Encode(withHeader + byteArrayOf(
            (crc and 0xFF).toByte(), ((crc ushr 8) and 0xFF).toByte()
        ))
    }

    private fun strkeyDecode(s: String): Pair<Int, ByteArray> {
        val raw = base32Decode(s)
        // Input shorter than 2 bytes throws here. pubOf turns that into null.
        val body = raw.copyOfRange(0, raw.size - 2)
        val sum  = raw.copyOfRange(raw.size - 2, raw.size)
        val crc  = crc16(body)
        // The CRC is stored low byte first.
        require((crc and 0xFF).toByte() == sum[0] && ((crc ushr 8) and 0xFF).toByte() == sum[1]) {
            "bad strkey checksum"
        }
        // The first byte is the version. The rest is the payload without the CRC.
        return body[0].toInt() and 0xFF to body.copyOfRange(1, body.size)
    }

    private fun crc16(data: ByteArray): Int {
        var crc = 0
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                // Polynomial 0x1021 with initial 0 and no reflection: CRC-16/XModem.
                crc = if ((crc and 0x8000) != 0) ((crc shl 1) xor 0x1021) and 0xFFFF
                      else (crc shl 1) and 0xFFFF
            }
        }
        return crc
    }

    private const val BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    private fun base32Encode(bytes: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0; var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xFF); bits += 8
            // Each full group of 5 bits becomes one char. 35 bytes = 280 bits gives exactly 56
            // chars with none left over.
            while (bits >= 5) { bits -= 5; out.append(BASE32_ALPHABET[(buffer ushr bits) and 31]) }
        }
        // Leftover bits are left-aligned into one last char. No '=' padding is written.
        if (bits > 0) out.append(BASE32_ALPHABET[(buffer shl (5 - bits)) and 31])
        return out.toString()
    }

    private fun base32Decode(s: String): ByteArray {
        val out = ArrayList<Byte>()
        var buffer = 0; var bits = 0
        for (c in s) {
            val v = BASE32_ALPHABET.indexOf(c)
            require(v >= 0) { "bad base32 char" }
            buffer = (buffer shl 5) or v; bits += 5
            // Fewer than 8 trailing bits are dropped.
            if (bits >= 8) { bits -= 8; out.add(((buffer ushr bits) and 0xFF).toByte()) }
        }
        return out.toByteArray()
    }
}
