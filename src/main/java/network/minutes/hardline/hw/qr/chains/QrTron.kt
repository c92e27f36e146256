package network.minutes.hardline.hw.qr.chains

import java.math.BigInteger
import network.minutes.hardline.hw.core.AirGapPurpose
import network.minutes.hardline.hw.core.EcdsaSig
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.qr.QrSigner
import network.minutes.hardline.hw.qr.UrReceiver
import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.registry.TronSignRequest
import network.minutes.hardline.hw.qr.registry.TronSignature
import network.minutes.hardline.hw.qr.ur.Ur
import network.minutes.hardline.hw.qr.util.Crypto
import network.minutes.hardline.hw.qr.util.Hex

/** Tron sign-request ⇄ `tron-signature` round trip. */
object QrTron {

    /**
     * Send the raw protobuf and accept only a 65-byte `r ‖ s ‖ v` signature.
     * We assemble the signed transaction ourselves, so "low-S + recover the
     * account" is the whole proof. The device's `v` may arrive as v27 or as a
     * compact 0/1; recovery accepts either.
     */
    fun sign(s: QrSigner, tx: UnsignedTx.Tron, acct: HwAccount): SignedTx {
        // The block throws InvalidData itself, so a foreign owner fails with that vendor error
        // before anything is shown on the device.
        require(TronCodec.owner(tx) == acct.address) {
            throw HardwareWalletException.InvalidData(s.vendor, "Tron transaction is not from this account")
        }
        // These same bytes are sent, hashed for the digest and embedded in the signed transaction,
        // so all three always agree.
        val raw = TronCodec.rawData(tx)
        val id = s.newRequestId()
        val req = TronSignRequest(
            requestId = id,
            signData = raw,
            dataType = 1,
            path = s.keypath(acct.path),
            address = null,
        )
        val sig = s.roundTrip(
            AirGapPurpose.SIGN_TRANSACTION, HwChain.TRON,
            s.animation(Ur("tron-sign-request", req.toCbor().encode())),
            tronReceiver(s, id),
        )
        // Prove it before assembling: low-S, and a recovery that yields the
        // account's address.
        val digest = Crypto.sha256(raw)
        val (r, sVal, recId) = proveTron(s, sig, digest, acct.address, "transaction")
        // Built from the parsed values, with the recovery id that matched in place of the device's
        // `v`.
        val txSig = r.be32() + sVal.be32() + byteArrayOf(recId.toByte())
        return SignedTx(HwChain.TRON, TronCodec.signed(raw, txSig), Hex.enc(digest), listOf(EcdsaSig(r, sVal, recId)))
    }

    /** Accepts only a fixed 65-byte `r ‖ s ‖ v` signature for this request. */
    fun tronReceiver(s: QrSigner, id: ByteArray): UrReceiver<ByteArray> = UrReceiver(setOf("tron-signature"), { ur ->
        val sig = TronSignature.fromCbor(Cbor.decode(ur.cbor))
        // Wrong rather than throw, so a short or long signature can be rescanned; only 65 bytes
        // reach the request-id check and RsV.
        if (sig.signature.size != 65) {
            UrReceiver.Outcome.Wrong("That signature code is incomplete. Scan it again.")
        } else {
            s.idMatches(id, sig.requestId, sig.signature)
        }
    })

    /**
     * Returns r, s and the recovery id that reproduces `address`; any other outcome throws
     * mismatch. `what` only labels the error text.
     */
    fun proveTron(s: QrSigner, sig: ByteArray, digest: ByteArray, address: String, what: String): Triple<BigInteger, BigInteger, Int> {
        // Bind r and s to the returned bytes before any other check.
        val p = RsV(sig)
        // Rejected, not normalized: a high-S answer never gets through.
        if (!Crypto.isLowS(p.s)) throw s.mismatch("Tron $what: high-S signature")
        val v = p.v.toInt()
        // v 27 gives [0, 1], v 28 gives [1, 0], v 1 gives [1, 0], v 35 gives [0, 1]: 0 and 1 are
        // always tried.
        val cand = listOf(if (v >= 27) v - 27 else v, 0, 1).distinct().filter { it in 0..3 }
        val recId = cand.firstOrNull { rec ->
            val pub = Crypto.recover(digest, p.r, p.s, rec)
            pub != null && TronCodec.address(pub) == address
        } ?: throw s.mismatch("Tron $what: signer is not the account")
        return Triple(p.r, p.s, recId)
    }
}
