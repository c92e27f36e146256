package network.minutes.hardline.hw.qr.chains

import kotlin.text.Charsets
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
import network.minutes.hardline.hw.qr.ur.Ur
import network.minutes.hardline.hw.qr.util.Crypto

/**
 * XRP sign-request ⇄ `bytes` round trip.
 *
 * The request passes the *signing JSON*, and the device answers with the
 * signed transaction. `signingDigest` is proved by verifying the device's
 * signature against it.
 */
object QrXrp {

    fun sign(s: QrSigner, tx: UnsignedTx.Xrp, acct: HwAccount): SignedTx {
        // The key goes into the signing JSON and both serializations, and the signature is
        // verified against it.
        val pub = acct.publicKey ?: throw HardwareWalletException.InvalidData(s.vendor, "no XRP public key")
        val request = XrpCodec.json(tx, acct.address, pub).toByteArray(Charsets.UTF_8)
        val ur = Ur("bytes", Cbor.bytes(request).encode())

        // Serialized without a signature; the signing digest is taken over these bytes.
        val unsigned = XrpCodec.serialize(tx, acct.address, pub, txnSignature = null)
        val receiver = UrReceiver<ByteArray>(setOf("bytes"), { u ->
            val raw = Cbor.decode(u.cbor).asBytes()
            // A leading '{' is the request's own JSON scanned back.
            if (raw.isNotEmpty() && raw[0] == '{'.code.toByte()) {
                UrReceiver.Outcome.Wrong("That is the request, not the answer. Scan the code on the ${s.modelName}.")
            } else if (XrpCodec.extractSignature(raw) == null) {
                UrReceiver.Outcome.Wrong("That code is not a signed XRP transaction.")
            } else {
                UrReceiver.Outcome.Ok(raw)
            }
        })
        val signed = s.roundTrip(
            AirGapPurpose.SIGN_TRANSACTION,
            HwChain.XRP,
            s.animation(ur),
            receiver,
        )

        // The code carries the signed transaction, not a bare signature. Check
        // it carries the transaction that was requested before accepting the
        // signature inside it.
        val der = XrpCodec.extractSignature(signed)!!
        // Re-serializing with the device's own signature must give its bytes exactly, so any
        // changed field is refused.
        if (!XrpCodec.serialize(tx, acct.address, pub, der).contentEquals(signed)) {
            throw s.mismatch("XRP: the device's transaction differs from the request")
        }
        val (r, sRaw) = try {
            Crypto.parseDer(der)
        } catch (e: Exception) {
            throw s.mismatch("XRP: unreadable signature")
        }

        // Only a signature that verifies against `signingDigest` is accepted;
        // everything else is refused rather than broadcast.
        val digest = XrpCodec.signingDigest(unsigned)
        if (!Crypto.ecdsaVerify(digest, r, sRaw, pub)) {
            throw s.mismatch("XRP: signature does not verify for this transaction")
        }
        // Only after verification: s and n − s both verify, and the low form is kept.
        val s = if (Crypto.isLowS(sRaw)) sRaw else Crypto.n.subtract(sRaw)

        // Repack with the low-S signature before computing the transaction id.
        val lowDer = Crypto.der(r, s)
        // Differs from the device's bytes whenever s was flipped, so the id is taken from these.
        val final = XrpCodec.serialize(tx, acct.address, pub, lowDer)
        val txId = XrpCodec.txId(final)
        val rec = Crypto.recIdFor(digest, r, s, pub)
        return SignedTx(HwChain.XRP, final, txId, listOf(EcdsaSig(r, s, rec)))
    }
}
