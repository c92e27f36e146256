package network.minutes.hardline.crypto

import java.math.BigInteger
import java.security.MessageDigest
import org.bouncycastle.crypto.digests.RIPEMD160Digest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator

/**
 * XRP Ledger primitives on secp256k1: BIP-32 derived keys and r-addresses, base58 with the
 * XRP alphabet, XRP's binary field serialization, and building, signing and assembling
 * Payment transactions.
 */
object Xrp {
    /**
     * Setting bit 31 selects a hardened BIP-32 child.
     */
    private const val HARDENED = 0x80000000L

    private val TX_SIGN_PREFIX = byteArrayOf(0x53, 0x54, 0x58, 0x00) // "STX\0": single-signing hash
    private const val ACCOUNT_VERSION = 0x00                         // r-address version byte
    private const val ALPHABET = "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz"

    /** One serialized field: type code, field code and the already encoded value. */
    data class Field(val type: Int, val field: Int, val value: ByteArray)

    /**
     * A Payment's signing fields, not yet signed: the blob they serialize to, the digest to
     * sign, and the values the fields were built from.
     */
    class UnsignedPayment(
        val signingBlob: ByteArray,    // 53545800 || serialized common fields
        val digest: ByteArray,        // sha512Half(signingBlob) - what gets signed
        internal val common: List<Any>,
        val pub33: ByteArray,
        // the payment's values by name; the destination tag is null when not set
        val fieldsForDevice: Map<String, Long?>,
        val destination: String,
    )

    fun address(seed: ByteArray, index: Long = 0): String = addressFromPubKey(pubKey(seed, index))
    // m/44'/144'/0'/0/index
    fun privKey(seed: ByteArray, index: Long = 0): BigInteger =
        Bip32.derivePath(seed, longArrayOf(44L or HARDENED, 144L or HARDENED, HARDENED, 0, index)).key
    fun pubKey(seed: ByteArray, index: Long = 0): ByteArray = Secp.pubCompressed(privKey(seed, index))

    fun addressFromPubKey(pubCompressed: ByteArray): String =
        base58Check(ACCOUNT_VERSION, ripemd160(sha256(pubCompressed)))

    /**
     * Build a Payment's unsigned fields and the digest that must be signed; the signature is
     * then added with [assemblePayment].
     */
    fun unsignedPayment(
        pub33: ByteArray,
        destination: String,
        amountDrops: Long,
        feeDrops: Long,
        sequence: Long,
        lastLedger: Long,
        destinationTag: Long? = null,
        flags: Long = 0,
    ): UnsignedPayment {
        // Account is derived from pub33 in the same way as the address, so it always matches
        // SigningPubKey.
        val account = accountIdFromAddress(addressFromPubKey(pub33))
        val dest = accountIdFromAddress(destination)
        val common = mutableListOf(
            Field(1, 2, u16(0)),                   // TransactionType: Payment
            Field(2, 2, u32(flags)),               // Flags
            Field(2, 4, u32(sequence)),            // Sequence
            Field(2, 27, u32(lastLedger)),         // LastLedgerSequence
            Field(6, 1, xrpAmount(amountDrops)),   // Amount
            Field(6, 8, xrpAmount(feeDrops)),      // Fee
            Field(7, 3, vl(pub33)),                // SigningPubKey
            Field(8, 1, vl(account)),              // Account
            Field(8, 3, vl(dest)),                 // Destination
        )
        destinationTag?.let { common.add(Field(2, 14, u32(it))) } // DestinationTag - only when set
        // The STX\0 prefix only goes into the signing hash. It never appears in a submitted blob.
        val signingBlob = TX_SIGN_PREFIX + serialize(common)
        val digest = sha512Half(signingBlob)
        // Account, Destination and the public key are not in this map; destination is passed
        // separately.
        val fieldsForDevice = mapOf<String, Long?>(
            "fee" to feeDrops, "flags" to flags, "sequence" to sequence,
            "lastLedgerSequence" to lastLedger, "amount" to amountDrops,
            "destinationTag" to destinationTag,
        )
        return UnsignedPayment(signingBlob, digest, common, pub33, fieldsForDevice, destination)
    }

    /**
     * Extract the DER signature from a signed blob of [u]'s fields: the blob must be the
     * fields before the signature, a `74<len><DER sig>` TxnSignature, then the fields after it.
     */
    fun derFromSigned(u: UnsignedPayment, signedBlob: ByteArray): ByteArray {
        // common only ever holds Field values built in unsignedPayment.
        @Suppress("UNCHECKED_CAST")
        val common = (u.common as List<Field>).sortedWith(compareBy({ it.type }, { it.field }))
        // SigningPubKey (7,3) and everything in types 1–6 come before TxnSignature (7,4); Account
        // and Destination (type 8) come after it.
        val before = serialize(common.filter { it.type < 7 || (it.type == 7 && it.field < 4) })
        val after = serialize(common.filter { it.type > 7 || (it.type == 7 && it.field > 4) })
        // Beyond the surrounding fields, the blob must hold the 0x74 field id, a length byte and
        // at least one signature byte.
        require(signedBlob.size > before.size + after.size + 2) { "blob too short" }
        require(signedBlob.copyOfRange(0, before.size).contentEquals(before)) {
            "fields before the signature differ"
        }
        require(signedBlob.copyOfRange(signedBlob.size - after.size, signedBlob.size).contentEquals(after)) {
            "fields after the signature differ"
        }
        val middle = signedBlob.copyOfRange(before.size, signedBlob.size - after.size)
        // 0x74 is fieldId(7, 4). Only the one-byte VL length is accepted, and it must cover
        // exactly the rest of the middle section.
        require(middle[0] == 0x74.toByte() && (middle[1].toInt() and 0xff) == middle.size - 2) {
            "no TxnSignature"
        }
        return middle.copyOfRange(2, middle.size)
    }

    /**
     * Insert an externally produced DER signature into a built transaction and return the
     * submittable blob hex. Refuses a high-S signature or one not made by [UnsignedPayment.pub33].
     */
    fun assemblePayment(u: UnsignedPayment, derSig: ByteArray): String {
        val (r, s) = Secp.parseDer(derSig) ?: throw IllegalArgumentException("not a DER signature")
        require(Secp.isLowS(s)) { "high-S signature" }
        // A negative result means no recovery id yields pub33 from this digest and (r, s).
        require(Secp.recIdFor(u.digest, r, s, u.pub33) >= 0) { "signature is not by this wallet's key" }
        @Suppress("UNCHECKED_CAST")
        val signed = (u.common as List<Field>) + Field(7, 4, vl(der(r, s))) // TxnSignature, serialized in order
        return hex(serialize(signed))
    }

    /**
     * Build a Payment and sign it locally with the key derived from [seed]; returns the
     * signed blob hex.
     */
    fun signPayment(
        seed: ByteArray,
        index: Long,
        destination: String,
        amountDrops: Long,
        feeDrops: Long,
        sequence: Long,
        lastLedger: Long,
        destinationTag: Long? = null,
        flags: Long = 0,
    ): String {
        val priv = privKey(seed, index)
        val pub = Secp.pubCompressed(priv)
        val account = accountIdFromAddress(address(seed, index))
        val dest = accountIdFromAddress(destination)
        // This list mirrors unsignedPayment. Both paths must sign the same fields, so a change to
        // one belongs in both.
        val common = mutableListOf(
            Field(1, 2, u16(0)),                   // TransactionType: Payment
            Field(2, 2, u32(flags)),               // Flags
            Field(2, 4, u32(sequence)),            // Sequence
            Field(2, 27, u32(lastLedger)),         // LastLedgerSequence
            Field(6, 1, xrpAmount(amountDrops)),   // Amount
            Field(6, 8, xrpAmount(feeDrops)),      // Fee
            Field(7, 3, vl(pub)),                  // SigningPubKey
            Field(8, 1, vl(account)),              // Account
            Field(8, 3, vl(dest)),                 // Destination
        )
        destinationTag?.let { common.add(Field(2, 14, u32(it))) } // DestinationTag - only when set
        // The signed digest covers the prefix and the fields, without TxnSignature.
        val sig = signDer(sha512Half(TX_SIGN_PREFIX + serialize(common)), priv)
        val signed = common.toMutableList()
        signed.add(Field(7, 4, vl(sig))) // TxnSignature
        return hex(serialize(signed))
    }

    /** Decode an r-address back to the 20-byte account id, verifying version+checksum. */
    fun accountIdFromAddress(address: String): ByteArray {
        val decoded = base58Decode(address)
        require(decoded.isNotEmpty() && decoded[0] == ACCOUNT_VERSION.toByte()) {
            "bad XRP address version"
        }
        // The last 4 bytes are the checksum: the first 4 bytes of SHA-256 applied twice to the
        // version and payload.
        val payload = decoded.copyOfRange(0, decoded.size - 4)
        val check = decoded.copyOfRange(decoded.size - 4, decoded.size)
        require(sha256(sha256(payload)).copyOfRange(0, 4).contentEquals(check)) {
            "bad XRP address checksum"
        }
        return payload.copyOfRange(1, payload.size) // drop the version byte
    }

    // --- serialization: fields in (type, field) order ---
    private fun serialize(fields: List<Field>): ByteArray {
        // Canonical order comes from sorting, so list order never matters. A DestinationTag added
        // last still lands among the type-2 fields.
        val ordered = fields.sortedWith(compareBy({ it.type }, { it.field }))
        var out = ByteArray(0)
        for (f in ordered) out += fieldId(f.type, f.field) + f.value
        return out
    }

    private fun fieldId(type: Int, field: Int): ByteArray = when {
        // Examples: (1,2) gives 0x12, (2,27) gives 0x20 0x1B, and (7,4) gives 0x74.
        type < 16 && field < 16 -> byteArrayOf(((type shl 4) or field).toByte())
        type < 16 -> byteArrayOf((type shl 4).toByte(), field.toByte())
        field < 16 -> byteArrayOf(field.toByte(), type.toByte())
        else -> byteArrayOf(0, type.toByte(), field.toByte())
    }

    /** XRPL VL length prefix - single byte up to 192, two bytes up to 12480. */
    private fun vl(data: ByteArray): ByteArray {
        val n = data.size
        return when {
            // For n = 200, the prefix is 0xC1 0x07. At the limit n = 12480, it is 0xF0 0xFF.
            n <= 192 -> byteArrayOf(n.toByte()) + data
            n <= 12480 -> byteArrayOf(
                (193 + ((n - 193) ushr 8)).toByte(), ((n - 193) and 0xff).toByte()
            ) + data
            else -> throw IllegalArgumentException("VL too long")
        }
    }

    // Native XRP amount: bit 62 marks it positive, the rest is the drops.
    private fun xrpAmount(drops: Long): ByteArray = i64be(drops or 0x4000000000000000L)

    /**
     * Only the low 32 bits are kept; any higher bits of v are dropped.
     */
    private fun u32(v: Long): ByteArray =
        byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    private fun u16(v: Int): ByteArray = byteArrayOf((v ushr 8).toByte(), v.toByte())
    private fun i64be(v: Long): ByteArray = ByteArray(8) { (v ushr (8 * (7 - it))).toByte() }

    // --- DER ---
    // RFC 6979 deterministic ECDSA, normalized to low S
    private fun signDer(digest: ByteArray, priv: BigInteger): ByteArray {
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, ECPrivateKeyParameters(priv, Secp.domain))
        val sig = signer.generateSignature(digest)
        val r = sig[0]
        var s = sig[1]
        // (r, n - s) verifies just as (r, s) does. Choosing the lower s gives one canonical
        // signature.
        if (s > Secp.halfN) s = Secp.domain.n.subtract(s)
        return der(r, s)
    }
    private fun der(r: BigInteger, s: BigInteger): ByteArray {
        val body = derInt(r) + derInt(s)
        // r and s are below n, so each INTEGER is at most 35 bytes. The body stays at or under 70
        // bytes, which fits the one-byte length form.
        return byteArrayOf(0x30, body.size.toByte()) + body
    }
    private fun derInt(v: BigInteger): ByteArray {
        // toByteArray is two's complement, so a leading 0x00 is added when the top bit is set,
        // keeping the DER INTEGER positive.
        val b = v.toByteArray()
        return byteArrayOf(0x02, b.size.toByte()) + b
    }

    // --- base58check with the XRP alphabet ---
    private fun base58Check(version: Int, payload: ByteArray): String {
        val data = byteArrayOf(version.toByte()) + payload
        return base58Encode(data + sha256(sha256(data)).copyOfRange(0, 4))
    }
    private fun base58Encode(input: ByteArray): String {
        var n = BigInteger(1, input)
        val sb = StringBuilder()
        val b58 = BigInteger.valueOf(58)
        while (n.signum() > 0) {
            val dr = n.divideAndRemainder(b58)
            n = dr[0]
            sb.append(ALPHABET[dr[1].toInt()])
        }
        // Each leading zero byte becomes one leading 'r'. With version 0, every address therefore
        // starts with 'r'.
        for (c in input) if (c == 0.toByte()) sb.append(ALPHABET[0]) else break
        return sb.reverse().toString()
    }
    private fun base58Decode(input: String): ByteArray {
        var n = BigInteger.ZERO
        val b58 = BigInteger.valueOf(58)
        for (c in input) n = n.multiply(b58).add(BigInteger.valueOf(ALPHABET.indexOf(c).toLong()))
        var leadingZeros = 0
        // Leading 'r' characters restore the zero bytes that the number itself drops.
        for (c in input) if (c == ALPHABET[0]) leadingZeros++ else break
        var bytes = if (n.signum() == 0) ByteArray(0) else n.toByteArray()
        // Removes the sign byte that toByteArray adds.
        if (bytes.isNotEmpty() && bytes[0] == 0.toByte()) bytes = bytes.copyOfRange(1, bytes.size)
        return ByteArray(leadingZeros) + bytes
    }

    // --- primitives ---
    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
    private fun sha512(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(data)
    /**
     * Takes the first 32 of the 64 SHA-512 bytes.
     */
    private fun sha512Half(data: ByteArray): ByteArray = sha512(data).copyOfRange(0, 32)
    private fun ripemd160(data: ByteArray): ByteArray {
        val d = RIPEMD160Digest(); d.update(data, 0, data.size)
        val out = ByteArray(20); d.doFinal(out, 0); return out
    }
    private fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it.toInt() and 0xff) }
}
