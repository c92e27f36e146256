/*
 * Signs an XRP Payment on the Trezor and checks the returned signed transaction before handing it
 * on. sign reads the sender address, sends a request with a nested payment message, and parses the
 * device's binary result with XrpFields. It then compares sequence, amount, fee, the optional
 * ledger limit, destination tag and both accounts with the request. Finally it ties the signing
 * key to the sender and verifies the signature over the transaction with TxnSignature removed.
 * XrpFields.parse walks the field headers once, keeping each field's bytes keyed by (type, field)
 * together with that signing payload.
 */
package network.minutes.hardline.hw.trezor.chains

import java.io.ByteArrayOutputStream

import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.trezor.TrezorSession
import network.minutes.hardline.hw.trezor.proto.MsgType
import network.minutes.hardline.hw.trezor.proto.PbWriter
import network.minutes.hardline.hw.trezor.util.Base58
import network.minutes.hardline.hw.trezor.util.Crypto
import network.minutes.hardline.hw.trezor.util.Hex

/**
 * XRP Payment signing. The device returns the serialized, signed transaction; its
 * fields are compared with the request, and the signature is verified locally with
 * the account re-derived from the returned signing key before it is returned.
 */
internal class TrezorRipple(private val s: TrezorSession) {
    private val vendor = s.vendor
    private val chain = HwChain.XRP

    /**
     * Field 1 of the response is the address, and a missing string is reported as a device error.
     */
    fun address(path: HdPath, display: Boolean): String =
        s.call(
            MsgType.RippleGetAddress,
            PbWriter().path(1, path.indices).bool(2, display).toByteArray(),
            intArrayOf(MsgType.RippleAddress),
            chain,
        ).second.string(1)
            ?: throw HardwareWalletException.DeviceError(vendor, "empty address")

    fun sign(tx: UnsignedTx.Xrp, path: HdPath): SignedTx {
        // Read without display so it can be compared with the Account field and with the account
        // derived from SigningPubKey.
        val sender = address(path, false)
        val payment = PbWriter()
            .uint(1, tx.amountDrops)
            .string(2, tx.destination)
            .uintOpt(3, tx.destinationTag)
        val req = PbWriter()
            .path(1, path.indices)
            .uint(2, tx.feeDrops)
            .uint(3, tx.flags)
            .uint(4, tx.sequence)
            .uintOpt(5, tx.lastLedgerSequence)
            .message(6, payment)
        val resp = s.call(
            MsgType.RippleSignTx, req.toByteArray(), intArrayOf(MsgType.RippleSignedTx), chain,
        )
        val raw = resp.second.requireBytes(2, "serialized transaction", vendor)
        // Any parse failure, including require failures and index overruns on a short buffer, is
        // reported as a signature mismatch.
        val parsed = try {
            XrpFields.parse(raw)
        } catch (e: Exception) {
            throw mismatch("unreadable result: ${e.message}")
        }

        // The parts of the transaction the caller asked for must be exactly the parts
        // signed.
        if (parsed.uint(2, 4) != tx.sequence ||
            parsed.amount(1) != tx.amountDrops ||
            parsed.amount(8) != tx.feeDrops) {
            throw mismatch("fields differ")
        }
        // These two fields are compared only when the request set them. Keys are (type, field):
        // (2,27) is LastLedgerSequence and (2,14) is DestinationTag.
        if (tx.lastLedgerSequence != null && parsed.uint(2, 27) != tx.lastLedgerSequence) {
            throw mismatch("LastLedgerSequence differs")
        }
        if (tx.destinationTag != null && parsed.uint(2, 14) != tx.destinationTag) {
            throw mismatch("DestinationTag differs")
        }
        // Account fields are type 8: field 3 is Destination and field 1 is the sending Account.
        if (parsed.account(3) != tx.destination || parsed.account(1) != sender) {
            throw mismatch("accounts differ")
        }

        // Verify against the signing key the device claims, and tie that key back to
        // the account it was asked to sign for.
        val pub = parsed.blob(3) ?: throw mismatch("no SigningPubKey")
        if (accountOf(pub) != sender) throw mismatch("signing key is not the account")
        val sig = parsed.blob(4) ?: throw mismatch("no TxnSignature")
        // TxnSignature holds a DER-encoded ECDSA signature, split here into r and s.
        val (r, s) = Crypto.parseDer(sig)
        // The single-signer payload is "STX" and a zero byte, then every field except
        // TxnSignature, hashed with SHA-512 half.
        val signingPayload = "STX".toByteArray(Charsets.UTF_8) + byteArrayOf(0) + parsed.withoutSignature
        if (!Crypto.ecdsaVerify(Crypto.sha512half(signingPayload), r, s, pub)) {
            throw mismatch("signature does not verify")
        }

        // The transaction ID uses the prefix "TXN" and a zero byte over the full signed blob,
        // written as upper-case hex.
        val hash = Hex.enc(Crypto.sha512half("TXN".toByteArray(Charsets.UTF_8) + byteArrayOf(0) + raw)).uppercase()
        return SignedTx(chain, raw, hash)
    }

    private fun mismatch(reason: String) = HardwareWalletException.SignatureMismatch(vendor, "XRP: $reason")

    /**
     * An XRP account is base58check over version byte 0 plus the key's hash160, the same encoding
     * account() gives a 20-byte AccountID.
     */
    private fun accountOf(pub33: ByteArray): String = Base58.xrp.encodeCheck(byteArrayOf(0) + Crypto.hash160(pub33))

    /**
     * The handful of XRP binary-format fields this wallet has to read: amounts,
     * accounts, keys and the fixed-width integers that identify a transaction. Type
     * and field codes follow rippled's definitions.
     */
    class XrpFields private constructor(
        private val fields: Map<Pair<Int, Int>, ByteArray>,
        val withoutSignature: ByteArray,
    ) {
        // A native XRP amount is 8 bytes whose top two bits are 01. The mask clears them, so bytes
        // 40 00 00 00 00 0F 42 40 give 1,000,000 drops.
        fun amount(field: Int): Long? =
            fields[6 to field]?.let {
                require(it.size == 8 && it[0].toInt() and 0xC0 == 0x40) { "not a native amount" }
                it.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) } and 0x3FFF_FFFF_FFFF_FFFFL
            }

        // The first argument is the type code used as the map key, not a length. Values are read
        // big-endian, so uint(2, 4) reads the 4-byte Sequence.
        fun uint(bytes: Int, field: Int): Long? =
            fields[bytes to field]?.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }

        fun account(field: Int): String? =
            fields[8 to field]?.let { Base58.xrp.encodeCheck(byteArrayOf(0) + it) }

        fun blob(field: Int): ByteArray? = fields[7 to field]

        companion object {
            // Fixed-size fields: rippled's type code to byte length.
            private val FIXED = mapOf(1 to 2, 2 to 4, 3 to 8, 4 to 16, 5 to 32, 17 to 20)

            /**
             * Fields are read in order until the buffer ends; no field may run past the last byte.
             */
            fun parse(b: ByteArray): XrpFields {
                val map = LinkedHashMap<Pair<Int, Int>, ByteArray>()
                val rest = ByteArrayOutputStream()
                var pos = 0
                while (pos < b.size) {
                    val start = pos
                    // The high nibble is the type and the low nibble the field; a zero nibble
                    // means the code follows in the next byte, type first. For example, 0x24 is
                    // type 2 field 4, and 0x20 0x1B is type 2 field 27.
                    var type = (b[pos].toInt() and 0xFF).ushr(4)
                    var field = b[pos].toInt() and 0x0F
                    pos++
                    if (type == 0) { type = b[pos++].toInt() and 0xFF }
                    if (field == 0) { field = b[pos++].toInt() and 0xFF }
                    val len = when (type) {
                        // The high bit of an amount marks a 48-byte issued-currency amount;
                        // otherwise it is 8 bytes.
                        6 -> { require(pos < b.size); if (b[pos].toInt() and 0x80 != 0) 48 else 8 }
                        7, 8 -> {
                            val first = b[pos++].toInt() and 0xFF
                            when {
                                // A first byte up to 192 is the length itself; 193 to 240 takes
                                // one more byte. For example, 194 then 10 gives 256+10+193 = 459.
                                // The three-byte form is rejected.
                                first <= 192 -> first
                                first <= 240 -> ((first - 193) * 256) + (b[pos++].toInt() and 0xFF) + 193
                                else -> throw IllegalArgumentException("blob too long")
                            }
                        }
                        else -> FIXED[type] ?: throw IllegalArgumentException("unknown field type $type")
                    }
                    require(pos + len <= b.size) { "truncated" }
                    // A repeated (type, field) pair overwrites the earlier bytes, so the last
                    // occurrence is what the getters see.
                    map[type to field] = b.copyOfRange(pos, pos + len)
                    // start..pos covers the header, any length prefix and the content, so a
                    // skipped field leaves no bytes behind in the payload.
                    pos += len
                    // The signing payload is the transaction without its TxnSignature field.
                    if (!(type == 7 && field == 4)) rest.write(b, start, pos - start)
                }
                // The payload keeps the fields in the order the device serialized them.
                return XrpFields(map, rest.toByteArray())
            }
        }
    }
}
