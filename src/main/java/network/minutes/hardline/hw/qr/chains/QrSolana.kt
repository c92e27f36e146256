/*
 * Signs a serialized Solana transaction message on a QR device. It only accepts a message whose
 * header declares one required signature and whose first account key, the fee payer, is this
 * account. It then sends a sol-sign-request, verifies the returned Ed25519 signature locally and
 * builds the wire transaction by prefixing a signature count of 1 and the signature. solReceiver
 * is shared with QrMessages for message signing.
 */
package network.minutes.hardline.hw.qr.chains

import network.minutes.hardline.hw.core.AirGapPurpose
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.qr.QrSigner
import network.minutes.hardline.hw.qr.UrReceiver
import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.registry.SolSignRequest
import network.minutes.hardline.hw.qr.registry.SolSignature
import network.minutes.hardline.hw.qr.ur.Ur
import network.minutes.hardline.hw.qr.util.Base58
import network.minutes.hardline.hw.qr.util.Crypto

/** Solana transaction signing for messages with exactly one signer, the
 *  account itself as fee payer. */
internal object QrSolana {
    fun sign(s: QrSigner, tx: UnsignedTx.Solana, acct: HwAccount): SignedTx {
        val pub = acct.publicKey
            ?: throw HardwareWalletException.InvalidData(s.vendor, "no Solana public key")
        val m = tx.message
        // p is the offset of the message header past an optional version prefix. A legacy message
        // starting with 0x01 gives p = 0; a versioned one starting with 0x80 gives p = 1.
        var p = 0
        // A versioned message starts with a prefix byte that has the high bit set.
        if (m.isNotEmpty() && (m[0].toInt() and 0x80) != 0) p += 1
        // p + 36 covers the three header bytes, the account count byte and the 32-byte first key.
        // The first header byte (required signatures) must be exactly 1.
        require(m.size >= p + 36 && m[p] == 1.toByte()) {
            throw HardwareWalletException.InvalidData(s.vendor, "Solana message must have exactly one signer")
        }
        // The account count must be at least 1, and the 32 bytes at p+4..p+35, the first account
        // key and fee payer, must equal the account key.
        require((m[p + 3].toInt() and 0xff) >= 1 && m.copyOfRange(p + 4, p + 36).contentEquals(pub)) {
            throw HardwareWalletException.InvalidData(s.vendor, "Solana fee payer is not this account")
        }
        val id = s.newRequestId()
        val req = SolSignRequest(id, m, s.keypath(acct.path), pub, 1)
        val sig = s.roundTrip(
            AirGapPurpose.SIGN_TRANSACTION, HwChain.SOLANA,
            s.animation(Ur("sol-sign-request", req.toCbor().encode())),
            solReceiver(s, id),
        )
        // The signature is verified over the exact message bytes sent, so a signature from another
        // key or over other bytes throws mismatch.
        require(Crypto.ed25519Verify(pub, m, sig)) {
            throw s.mismatch("Solana signature does not verify for this message")
        }
        // The wire form is count 1, the 64-byte signature, then the message. The transaction id is
        // the signature in Base58.
        return SignedTx(HwChain.SOLANA, byteArrayOf(1) + sig + m, Base58.btc.encode(sig))
    }

    /**
     * Accepts only sol-signature URs. A signature that is not 64 bytes asks for a rescan, and
     * otherwise the reply's request id must match id.
     */
    fun solReceiver(s: QrSigner, id: ByteArray): UrReceiver<ByteArray> =
        UrReceiver<ByteArray>(setOf("sol-signature"), { ur ->
            val signature = SolSignature.fromCbor(Cbor.decode(ur.cbor))
            if (signature.signature.size != 64) {
                UrReceiver.Outcome.Wrong(
                    "That signature code is incomplete. Scan it again.",
                )
            } else s.idMatches(id, signature.requestId, signature.signature)
        })
}
