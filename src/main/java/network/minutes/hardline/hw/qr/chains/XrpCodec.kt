package network.minutes.hardline.hw.qr.chains

import java.io.ByteArrayOutputStream

import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.qr.util.Base58
import network.minutes.hardline.hw.qr.util.Crypto
import network.minutes.hardline.hw.qr.util.Hex

/**
 * XRP Ledger binary serialization + account/signature conventions.
 *
 * Field table (type/nth) reference:
 *   type 1 UINT16: TransactionType (nth=2)
 *   type 2 UINT32: Flags(2), Sequence(4), DestinationTag(14), LastLedgerSequence(27)
 *   type 6 AMOUNT: Amount(1), Fee(8)
 *   type 7 VL:     SigningPubKey(3), TxnSignature(4)
 *   type 8 ACCOUNT:Account(1), Destination(3)
 */
object XrpCodec {

    // --- STObject wire helpers --------------------------------------------

    /** Field-header encoding: compact when both type and nth fit in 4 bits. */
    private fun serializeHeader(out: ByteArrayOutputStream, type: Int, nth: Int) {
        when {
            type < 16 && nth < 16 -> out.write((type shl 4) or nth)
            type < 16 -> { out.write(type shl 4); out.write(nth) }
            nth < 16 -> { out.write(nth); out.write(type) }
            else -> { out.write(0); out.write(type); out.write(nth) }
        }
    }

    private fun serializeU16(out: ByteArrayOutputStream, nth: Int, type: Int, v: Int) {
        serializeHeader(out, type, nth)
        out.write((v ushr 8) and 0xff)
        out.write(v and 0xff)
    }

    private fun serializeU32(out: ByteArrayOutputStream, nth: Int, v: Long) {
        serializeHeader(out, 2, nth)
        var i = 24
        while (i >= 0) {
            out.write(((v ushr i) and 0xff).toInt())
            i -= 8
        }
    }

    /**
     * XRP Amount: non-negative native drops, written as a big-endian 64-bit value
     * with the top bit clear and the 0x40 bit of the first byte set.
     */
    private fun serializeAmount(out: ByteArrayOutputStream, nth: Int, drops: Long) {
        require(drops >= 0 && drops < 100_000_000_000_000_001L) { "amount out of range" }
        serializeHeader(out, 6, nth)
        val v = drops or 0x4000_0000_0000_0000L // native XRP, non-negative
        var i = 56
        while (i >= 0) {
            out.write(((v ushr i) and 0xff).toInt())
            i -= 8
        }
    }

    private fun serializeVl(out: ByteArrayOutputStream, nth: Int, type: Int, bytes: ByteArray) {
        serializeHeader(out, type, nth)
        require(bytes.size <= 192)
        out.write(bytes.size)
        out.write(bytes)
    }

    fun accountId(classicAddress: String): ByteArray {
        val raw = Base58.xrp.decodeCheck(classicAddress)
        // raw[0] is the ACCOUNT prefix (0x00); the rest is the 20-byte account id.
        require(raw.size == 21 && raw[0].toInt() == 0) { "" }
        return raw.copyOfRange(1, 21)
    }

    /** Derive the classic address from a public key via hash160. */
    fun address(compressedPub: ByteArray): String {
        val payload = byteArrayOf(0x00) + Crypto.hash160(compressedPub)
        return Base58.xrp.encodeCheck(payload)
    }

    /**
     * Canonical STObject serialization of a Payment transaction.
     * Object fields are emitted in ascending (type, nth) order. TxnSignature
     * (type 7, nth 4) is only included when [txnSignature] is given.
     */
    fun serialize(tx: UnsignedTx.Xrp, account: String, signingPubKey: ByteArray, txnSignature: ByteArray?): ByteArray {
        val out = ByteArrayOutputStream()
        serializeU16(out, nth = 2, type = 1, v = 0)                       // TransactionType = Payment
        serializeU32(out, nth = 2, v = tx.flags)                          // Flags
        serializeU32(out, nth = 4, v = tx.sequence)                       // Sequence
        tx.destinationTag?.let { serializeU32(out, 14, it.toLong()) }     // DestinationTag (optional)
        tx.lastLedgerSequence?.let { serializeU32(out, 27, it.toLong()) } // LastLedgerSequence (validity window)
        serializeAmount(out, nth = 1, drops = tx.amountDrops)             // Amount
        serializeAmount(out, nth = 8, drops = tx.feeDrops)                // Fee
        serializeVl(out, nth = 3, type = 7, bytes = signingPubKey)        // SigningPubKey
        txnSignature?.let { serializeVl(out, nth = 4, type = 7, bytes = it) } // TxnSignature
        serializeVl(out, nth = 1, type = 8, bytes = accountId(account))   // Account
        serializeVl(out, nth = 3, type = 8, bytes = accountId(tx.destination)) // Destination
        return out.toByteArray()
    }

    /** SHA-512Half of the unsigned form. */
    fun signingDigest(unsigned: ByteArray): ByteArray =
        Crypto.sha512half(byteArrayOf(0x53, 0x54, 0x58, 0x00) + unsigned)

    /** Transaction hash of the signed blob as upper-case hex (SHA-512Half). */
    fun txId(signed: ByteArray): String =
        Hex.enc(Crypto.sha512half(byteArrayOf(0x54, 0x58, 0x4E, 0x00) + signed)).uppercase()

    /** XRPL JSON Payment form — the companion to [serialize], fields in insertion order. */
    fun json(
        tx: UnsignedTx.Xrp,
        account: String,
        signingPubKey: ByteArray,
    ): String {
        val fields: LinkedHashMap<String, String> = linkedMapOf(
            "TransactionType" to "\"Payment\"",
            "Account" to "\"$account\"",
            "Destination" to "\"${tx.destination}\"",
        )
        tx.destinationTag?.let { fields["DestinationTag"] = it.toLong().toString() }
        fields["Amount"] = "\"${tx.amountDrops}\""
        fields[""] = "\"${tx.feeDrops}\""
        fields["Flags"] = tx.flags.toString()
        fields["Sequence"] = tx.sequence.toString()
        tx.lastLedgerSequence?.let { fields["LastLedgerSequence"] = it.toLong().toString() }
        fields["SigningPubKey"] = "\"${Hex.enc(signingPubKey).uppercase()}\""
        return fields.entries.joinToString(",", prefix = "{", postfix = "}") {
            "\"${it.key}\":${it.value}"
        }
    }

    /**
     * Walk a serialized STObject and return the contents of its TxnSignature
     * field (type 7, nth 4), or null if it is absent or the blob is malformed.
     */
    fun extractSignature(blob: ByteArray): ByteArray? {
        // Widths of the fixed-size field types.
        val fixedSizes = mapOf(1 to 2, 2 to 4, 3 to 8, 4 to 16, 5 to 32, 17 to 20)
        var i = 0
        while (i < blob.size) {
            var pos = i + 1
            val header = blob[i].toInt()
            var type = (header and 0xff) ushr 4
            var nth = header and 0xf
            if (type == 0) {
                if (pos >= blob.size) return null
                type = blob[pos].toInt() and 0xff
                pos++
            }
            if (nth == 0) {
                if (pos >= blob.size) return null
                nth = blob[pos].toInt() and 0xff
                pos++
            }
            val len: Int = when (type) {
                6 -> {
                    if (pos >= blob.size) return null
                    // Amount width depends on the top bit of its first byte.
                    if ((blob[pos].toInt() and 0x80) == 0) 8 else 48
                }
                7, 8 -> {
                    if (pos >= blob.size) return null
                    val first = blob[pos].toInt() and 0xff
                    pos++
                    if (first <= 192) {
                        first
                    } else {
                        if (first > 240) return null
                        if (pos >= blob.size) return null
                        val second = blob[pos].toInt() and 0xff
                        pos++
                        (first - 193) * 256 + 193 + second
                    }
                }
                else -> fixedSizes[type] ?: return null
            }
            i = pos + len
            if (i > blob.size) return null
            if (type == 7 && nth == 4) return blob.copyOfRange(pos, i)
        }
        return null
    }
}
