package network.minutes.hardline.crypto

import org.bouncycastle.crypto.digests.RIPEMD160Digest
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest

// Cosmos (ATOM) helpers: HD key derivation, bech32 "cosmos" addresses (bech32 of
// ripemd160(sha256(compressed pubkey))), and the protobuf encoding and signing of a
// bank MsgSend transaction. HD derivation and secp256k1 signing live in Bip32 / Secp;
// bech32, address hashing, and the protobuf wire are here.
object Atom {

    private const val HARDENED_OFFSET = 0x80000000L

    // Derivation path m/44'/118'/0'/0/index.
    fun privKey(seed: ByteArray, index: Long = 0L): BigInteger =
        Bip32.derivePath(
            seed,
            longArrayOf(44L or HARDENED_OFFSET, 118L or HARDENED_OFFSET, HARDENED_OFFSET, 0L, index),
        ).key

    fun addressFromPriv(priv: BigInteger, hrp: String = "cosmos"): String =
        bech32(hrp, ripemd160(sha256(Secp.pubCompressed(priv))))

    // Convenience: derive straight from seed + index.
    fun address(seed: ByteArray, index: Long = 0L, hrp: String = "cosmos"): String =
        addressFromPriv(privKey(seed, index), hrp)

    // The 20-byte account hash carried by a bech32 cosmos address. Returns null if
    // `address` is not a valid bech32 cosmos address.
    fun accountHash(address: String): ByteArray? {
        // Any failed require in the decoder becomes null here.
        return try { bech32pDecode(address) } catch (_: Exception) { null }
    }

    // ── THE EVALUATED FORM + SIGN ───────────────────────────────────────────

    // protobuf varint, 7 bits per byte, least significant group first
    private fun varint(value: Long): ByteArray {
        var v = value
        val out = ArrayList<Byte>()
        while (true) {
            // Example: 300 encodes as 0xAC 0x02, since the low 7 bits 0x2C get the 0x80
            // continuation flag and then 2 follows. Zero encodes as a single 0x00. A negative
            // value takes 10 bytes because ushr shifts in zeros.
            val low = (v and 0x7fL).toInt()
            v = v ushr 7
            if (v == 0L) {
                out.add(low.toByte())
                break
            }
            out.add((low or 0x80).toByte())
        }
        return out.toByteArray()
    }

    /**
     * Example: field 1 with wire type 2 gives the single byte 0x0A.
     */
    private fun tag(field: Int, wireType: Int): ByteArray = varint(((field shl 3) or wireType).toLong())

    private fun lengthDelimited(field: Int, b: ByteArray): ByteArray =
        tag(field, 2) + varint(b.size.toLong()) + b

    private fun stringField(field: Int, s: String): ByteArray =
        lengthDelimited(field, s.toByteArray(Charsets.UTF_8))

    private fun vint(field: Int, v: Long): ByteArray = tag(field, 0) + varint(v)

    private fun coin(denom: String, amount: String): ByteArray =
        stringField(1, denom) + stringField(2, amount) // Coin{denom=1, amount=2}; amount is a STRING

    private fun msgSendAny(fromAddr: String, toAddr: String, denom: String, amount: String): ByteArray {
        val value = stringField(1, fromAddr) + stringField(2, toAddr) + lengthDelimited(3, coin(denom, amount))
        return lengthDelimited(1, "/cosmos.bank.v1beta1.MsgSend".toByteArray(Charsets.UTF_8)) +
            lengthDelimited(2, value) // Any{type_url=1, value=2}
    }

    private fun pubKeyAny(pub33: ByteArray): ByteArray {
        val pubkey = lengthDelimited(1, pub33) // secp256k1.PubKey{key=1}
        return lengthDelimited(1, "/cosmos.crypto.secp256k1.PubKey".toByteArray(Charsets.UTF_8)) +
            lengthDelimited(2, pubkey)
    }

    /** The encoded parts of a signed transfer. */
    data class Signed(
        val bodyBytes: ByteArray,     // TxBody.to_bytes — the exact body inside TxRaw
        val authInfoBytes: ByteArray, // AuthInfo.to_bytes — the exact authinfo inside TxRaw
        val signDoc: ByteArray,       // SignDoc.to_bytes
        val signature: ByteArray,     // r(32)+s(32), one fixed-width blob
        val txRaw: ByteArray,         // TxRaw.to_bytes
    )

    /**
     * Builds and signs a MsgSend transfer: body, auth info and sign doc, the
     * signature over sha256(sign doc), and the TxRaw to broadcast.
     */
    fun signTransfer(
        priv: BigInteger,
        toAddress: String,
        amount: String,
        denom: String = "uatom",
        feeAmount: String,
        feeDenom: String = "uatom",
        feeMax: Long,
        accountNumber: Long,
        sequence: Long,
        chainId: String,
        memo: String = "",
    ): Signed {
        val from = addressFromPriv(priv)
        val pub33 = Secp.pubCompressed(priv)

        // TxBody { messages=1 (Any), memo=2 }
        var bodyBytes = lengthDelimited(1, msgSendAny(from, toAddress, denom, amount))
        /**
         * An empty memo is left out of the body, as proto3 leaves out default values. txRawOf
         * follows the same rule so that it rebuilds the same bytes.
         */
        if (memo.isNotEmpty()) bodyBytes += stringField(2, memo)

        // AuthInfo { signer_infos=1, fee=2 } — sign_mode 1 = SIGN_MODE_DIRECT
        val modeInfo = lengthDelimited(1, vint(1, 1))
        /**
         * SignerInfo{public_key=1, mode_info=2, sequence=3}. Here mode_info is
         * ModeInfo{single=1{mode=1}}.
         */
        val signerInfo = lengthDelimited(1, pubKeyAny(pub33)) + lengthDelimited(2, modeInfo) + vint(3, sequence)
        val fee = lengthDelimited(1, coin(feeDenom, feeAmount)) + vint(2, feeMax) // Fee{amount=1, gas_limit=2}
        val authInfoBytes = lengthDelimited(1, signerInfo) + lengthDelimited(2, fee)

        // SignDoc { body=1, auth_info=2, chain_id=3, account_number=4 }
        val doc = lengthDelimited(1, bodyBytes) + lengthDelimited(2, authInfoBytes) +
            stringField(3, chainId) + vint(4, accountNumber)

        /**
         * The signature covers sha256 of the whole sign doc. The bodyBytes and authInfoBytes
         * placed in txRaw must be the very same bytes used here, or the signature will not verify.
         */
        val nonce = sha256(doc) // hash of the sign doc, the message that gets signed
        val sig = Secp.sign(nonce, priv)
        /**
         * Each half is padded to exactly 32 bytes, so r + s is always 64 bytes.
         */
        val r = sig.r.toBytes32()
        val s = sig.s.toBytes32()

        /**
         * TxRaw{body_bytes=1, auth_info_bytes=2, signatures=3}. There is a single signature, r and
         * s joined into 64 bytes.
         */
        val txRaw = lengthDelimited(1, bodyBytes) + lengthDelimited(2, authInfoBytes) +
            lengthDelimited(3, r + s)
        return Signed(bodyBytes, authInfoBytes, doc, r + s, txRaw)
    }

    /**
     * Rebuilds the TxRaw of a uatom transfer from a compressed public key and an
     * existing 64-byte signature — raw protobuf framing only.
     */
    fun txRawOf(
        pub33: ByteArray, toAddress: String, amount: String,
        feeAmount: String, feeMax: Long, sequence: Long, memo: String, sig64: ByteArray,
    ): ByteArray {
        // The sender address is recomputed from pub33, so it must be the key that produced sig64.
        val fromAddr = bech32("cosmos", ripemd160(sha256(pub33)))
        var body = lengthDelimited(1, msgSendAny(fromAddr, toAddress, "uatom", amount))
        if (memo.isNotEmpty()) body += stringField(2, memo)
        // This must produce bytes identical to signTransfer's body and auth info, same field order
        // and same memo omission, or sig64 will not verify against the rebuilt TxRaw.
        val signerInfo = lengthDelimited(1, pubKeyAny(pub33)) +
            lengthDelimited(2, lengthDelimited(1, vint(1, 1))) + vint(3, sequence)
        val fee = lengthDelimited(1, coin("uatom", feeAmount)) + vint(2, feeMax)
        val authInfo = lengthDelimited(1, signerInfo) + lengthDelimited(2, fee)
        return lengthDelimited(1, body) + lengthDelimited(2, authInfo) + lengthDelimited(3, sig64)
    }

    // ── THE COMPACT BLOB LAYOUT ─────────────────────────────────────────────
    // version + pub33 + toHash20 + [amount, fee, gas, accountNumber, sequence as unsigned
    // LEB128] + memo length (1 byte) + memo (utf-8, len <= 0xff) + sig64.
    fun compact(
        pub33: ByteArray,
        toHash20: ByteArray,
        amount: BigInteger, fee: BigInteger, gas: Long, accountNumber: BigInteger, sequence: BigInteger,
        memo: String, sig64: ByteArray,
    ): ByteArray {
        val memoBytes = memo.toByteArray(Charsets.UTF_8)
        // The memo is stored after a single length byte, so its UTF-8 byte count, not its char
        // count, must fit in 255.
        require(memoBytes.size <= 0xff) { "memo longer than 255 bytes" }
        // The leading 0x01 is the layout version byte.
        return byteArrayOf(0x01) + pub33 + toHash20 +
            Leb128.write(amount) + Leb128.write(fee) + Leb128.write(gas) +
            Leb128.write(accountNumber) + Leb128.write(sequence) +
            byteArrayOf(memoBytes.size.toByte()) + memoBytes + sig64
    }

    // ── BECH32 (BIP-173 constant), the "cosmos" HRP ─────────────────────────
    // Not bech32m: the 6 checksum values are polymod(...) ^ 1, emitted MSB-first as
    // 5-bit groups.

    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    // 8-bit -> 5-bit grouping, big-endian bit accumulate, pad the final group (noPad=false).
    private fun convertBits(data: ByteArray): IntArray {
        val out = ArrayList<Int>()
        var acc = 0
        var bits = 0
        for (b in data) {
            acc = (acc shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) { bits -= 5; out.add((acc shr bits) and 31) }
        }
        // A 20-byte hash is 160 bits, exactly 32 groups, so address payloads never need this
        // padding group.
        if (bits > 0) out.add((acc shl (5 - bits)) and 31)
        return out.toIntArray()
    }

    private fun hrpExpand(hrp: String): IntArray {
        // High 3 bits of each hrp char, then a 0 separator, then the low 5 bits of each char.
        val h = IntArray(hrp.length) { hrp[it].code ushr 5 }
        val l = IntArray(hrp.length) { hrp[it].code and 31 }
        return h + intArrayOf(0) + l
    }

    // BIP-173 bech32 checksum over 5-bit groups.
    private fun polymod(values: IntArray): Int {
        val gen = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
        var chk = 1
        for (v in values) {
            // The top 5 bits of the 30-bit checksum choose which generator values are xored in.
            val top = chk ushr 25
            chk = ((chk and 0x01ffffff) shl 5) xor v
            for (i in 0 until 5) if (((top ushr i) and 1) == 1) chk = chk xor gen[i]
        }
        return chk
    }

    // bech32 of a payload with a chosen hrp.
    fun bech32(hrp: String, payload: ByteArray): String {
        val data = convertBits(payload)
        // Six zero groups hold the places of the checksum. The final xor 1 is the bech32 constant,
        // not bech32m.
        val chk = polymod(hrpExpand(hrp) + data + IntArray(6)) xor 0x01
        // Emits chk as six 5-bit groups, shifting by 25, 20, 15, 10, 5 and 0.
        val sum = IntArray(6) { (chk ushr (5 * (5 - it))) and 31 }
        val sb = StringBuilder(hrp).append('1')
        for (v in data + sum) sb.append(CHARSET[v])
        return sb.toString()
    }

    // Decode a cosmos bech32 address to its 20-byte payload, verifying the checksum.
    // The inverse of bech32: strip the 6-char checksum, expand 5-bit groups -> bytes
    // (MSB-first), drop the trailing sub-byte padding. Throws on a malformed address.
    private fun bech32pDecode(address: String): ByteArray? {
        val addr = address.trim()
        require(addr == addr.lowercase()) { "mixed case" }       // BIP-173: no mixed case
        require(addr.length in 8..90) { "bad length" }
        val sep = addr.lastIndexOf('1')
        // The last '1' is the separator, since CHARSET has no '1'. At least 6 checksum chars must
        // follow it.
        require(sep >= 1 && sep + 7 <= addr.length) { "bad separator" }
        val hrp = addr.substring(0, sep)
        require(hrp == "cosmos") { "not a cosmos address" }
        val dataPart = addr.substring(sep + 1).map {
            val v = CHARSET.indexOf(it)
            require(v >= 0) { "invalid charset" }
            v
        }.toIntArray()
        require(polymod(hrpExpand(hrp) + dataPart) == 0x01) { "invalid checksum" }
        // A 20-byte account gives 32 data groups plus 6 checksum groups, 38 chars after the
        // separator.
        val values = dataPart.copyOfRange(0, dataPart.size - 6)  // 5-bit groups, sans checksum
        var acc = 0; var bits = 0
        val out = ByteArrayOutputStream()
        for (v in values) {
            acc = (acc shl 5) or v; bits += 5
            while (bits >= 8) { bits -= 8; out.write((acc shr bits) and 0xff) }
            // Only the bits not yet emitted are kept, so acc stays small.
            acc = acc and ((1 shl bits) - 1)                     // keep only the leftover bits
        }
        // Leftover padding must be fewer than 5 bits and all zero, matching what convertBits
        // writes.
        require(bits < 5 && acc == 0) { "bad padding" }          // leftover must be < 5 bits, all zero
        val payload = out.toByteArray()
        require(payload.size == 20) { "not a 20-byte account" }
        return payload
    }

    // ── hash primitives ─────────────────────────────────────────────────────

    private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    private fun ripemd160(b: ByteArray): ByteArray =
        RIPEMD160Digest().apply { update(b, 0, b.size) }.let { ByteArray(20).also { out -> it.doFinal(out, 0) } }

    // left-pad a BigInteger to exactly 32 bytes (keep only the last 32 bytes if longer)
    private fun BigInteger.toBytes32(): ByteArray {
        // toByteArray can add a leading zero sign byte, giving 33 bytes. Only the low 32 are kept.
        var b = toByteArray()
        if (b.size > 32) b = b.copyOfRange(b.size - 32, b.size)
        return ByteArray(32 - b.size) + b
    }
}
