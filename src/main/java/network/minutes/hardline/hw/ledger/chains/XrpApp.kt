/*
 * Drives the Ledger XRP app over a Transport, with CURVE_SECP as P2 on every request. getAccount
 * checks that the returned key and address match. sign calls getAccount first, then has XrpCodec
 * build and serialize the Payment fields, and sends the path plus those bytes in 255-byte frames.
 * It checks the returned DER signature against the account key, then serializes again with the
 * signature field added to produce the signed blob and its id.
 */
package network.minutes.hardline.hw.ledger.chains

import java.math.BigInteger
import network.minutes.hardline.hw.core.EcdsaSig
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.ledger.Ledger
import network.minutes.hardline.hw.ledger.ledgerBytes
import network.minutes.hardline.hw.ledger.apdu.Apdu
import network.minutes.hardline.hw.ledger.crypto.Base58
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.crypto.Secp256k1
import network.minutes.hardline.hw.ledger.transport.Transport
import network.minutes.hardline.hw.ledger.util.ByteReader
import network.minutes.hardline.hw.ledger.util.Bytes

/**
 * XRP via the Ledger XRP app: the host serializes a Payment and the app signs it with
 * secp256k1 (P2 0x40); the signature is checked against the half-SHA-512 of STX||tx.
 */
class XrpApp(private val t: Transport) {
    private val app = "XRP"

    @Throws(HardwareWalletException.SignatureMismatch::class)
    fun getAccount(path: HdPath, confirm: Boolean): HwAccount {
        val resp = Apdu.call(t, app, 0xE0, 0x02, if (confirm) 0x01 else 0x00, CURVE_SECP, path.ledgerBytes())
        val r = ByteReader(resp)
        // The key is compressed before the address check, because addressOf hashes the compressed
        // form.
        val pub = Secp256k1.compress(r.take(r.u8()))
        val addr = String(r.take(r.u8()), Charsets.US_ASCII)
        if (addr != addressOf(pub)) throw Ledger.mismatch("XRP address and key disagree")
        return HwAccount(HwChain.XRP, path, addr, pub)
    }

    fun sign(tx: UnsignedTx.Xrp, path: HdPath): SignedTx {
        val account = getAccount(path, confirm = false)
        val codec = XrpCodec
        // The fields embed the device's public key and the account id decoded from its address, so
        // the bytes sent to be signed commit to this account.
        val fields = codec.paymentFields(tx, account.publicKey!!, codec.accountId(account.address))
        val unsigned = codec.serialize(fields)
        // P1 is 0x00 for a lone frame, 0x80 for the first, 0x01 for the last and 0x81 for the ones
        // in between.
        val chunks = Bytes.chunks(path.ledgerBytes() + unsigned, 255)
        var der = byteArrayOf()
        chunks.forEachIndexed { i, chunk ->
            val p1 = when {
                chunks.size == 1 -> 0x00
                i == 0           -> 0x80
                i == chunks.size - 1 -> 0x01
                else             -> 0x81
            }
            val resp = Apdu.send(t, 0xE0, 0x04, p1, CURVE_SECP, chunk)
            // Statuses 0x6A80 and 0xB005 become InvalidData, with the status in hex. All other
            // failures go through Ledger.error.
            if (!resp.ok) throw if (resp.sw == 0x6A80 || resp.sw == 0xB005)
                HardwareWalletException.InvalidData(Ledger.V, "XRP SW 0x${"%04x".format(resp.sw)}") else Ledger.error(resp.sw, app)
            // Only the last frame's data is kept, and it is parsed as DER.
            der = resp.data
        }
        val (r, s) = Secp256k1.parseDer(der)
        // The signature is checked with verify rather than recovery, over the sha512Half of
        // XrpCodec.STX followed by the unsigned bytes. A high s is also rejected.
        val signingHash = Hashes.sha512Half(XrpCodec.STX + unsigned)
        if (!Secp256k1.verify(signingHash, r, s, account.publicKey!!) || !Secp256k1.isLowS(s)) {
            throw Ledger.mismatch("XRP signature does not verify")
        }
        // The signature is DER-encoded again from the parsed r and s, then vl-wrapped. It is
        // appended as Field(7, 4) after the same fields that were signed.
        val signed = codec.serialize(fields + XrpCodec.Field(7, 4, XrpCodec.vl(Secp256k1.encodeDer(r, s))))
        // The id is the sha512Half of a fixed 4-byte prefix followed by the signed bytes, as
        // uppercase hex.
        val txid = Bytes.hex(Hashes.sha512Half(byteArrayOf(0x54, 0x58, 0x4E, 0x00) + signed)).uppercase()
        // The recovery id is computed only to fill in EcdsaSig.
        return SignedTx(HwChain.XRP, signed, txid, listOf(EcdsaSig(r, s, Secp256k1.recId(signingHash, r, s, account.publicKey!!))))
    }

    companion object {
        const val CURVE_SECP = 0x40
        /**
         * Base58check with the xrp alphabet over a zero byte followed by hash160 of the 33-byte
         * compressed key.
         */
        fun addressOf(pub33: ByteArray) = Base58.xrp.checkEncode(byteArrayOf(0) + Hashes.hash160(pub33))
    }
}
