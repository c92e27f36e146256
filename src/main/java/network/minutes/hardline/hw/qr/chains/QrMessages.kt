/*
 * Signs an arbitrary message with an air-gapped QR device by dispatching on the chain, and rejects
 * any chain outside the five handled here as UnsupportedChain. Each branch builds a request,
 * usually a CBOR-encoded UR, or a plain text command for Bitcoin devices other than the Keystone 3
 * Pro. It sends the request through s.roundTrip with a receiver that decodes the reply and matches
 * its request id. It then checks the returned signature against the account key before building a
 * SignedMessage. EVM and TRON hand the digest to QrEvm and QrTron for proof, Solana and Cardano
 * verify Ed25519 locally, and Bitcoin recovers the signer from the signature.
 */
package network.minutes.hardline.hw.qr.chains

import java.math.BigInteger
import java.util.Base64

import network.minutes.hardline.hw.core.AirGapPurpose
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.MessageFormat
import network.minutes.hardline.hw.core.SignedMessage
import network.minutes.hardline.hw.qr.Cip8
import network.minutes.hardline.hw.qr.QrDevice
import network.minutes.hardline.hw.qr.QrSigner
import network.minutes.hardline.hw.qr.TextAnimation
import network.minutes.hardline.hw.qr.UrReceiver
import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.registry.BtcSignRequest
import network.minutes.hardline.hw.qr.registry.BtcSignature
import network.minutes.hardline.hw.qr.registry.CardanoSignDataRequest
import network.minutes.hardline.hw.qr.registry.CardanoSignDataSignature
import network.minutes.hardline.hw.qr.registry.EthSignRequest
import network.minutes.hardline.hw.qr.registry.SolSignRequest
import network.minutes.hardline.hw.qr.registry.TronSignRequest
import network.minutes.hardline.hw.qr.ur.Ur
import network.minutes.hardline.hw.qr.util.Crypto

/**
 * QR message signing for EVM (EIP-191), TRON (TIP-191), Solana off-chain v0,
 * Bitcoin (BIP-137) and Cardano (CIP-8).
 *
 * The wallet supplies the exact bytes the device will sign; the device supplies
 * a signature the app cryptographically proves against the account. Bytes are
 * never trusted.
 */
internal object QrMessages {

    /**
     * Fails with InvalidData before any device traffic if the account has no public key. What
     * SignedMessage holds as the signed bytes differs per chain: the raw message for EVM, TRON and
     * Bitcoin, and the wrapped structure for Solana and Cardano.
     */
    fun sign(s: QrSigner, chain: HwChain, acct: HwAccount, message: ByteArray): SignedMessage {
        val pub = acct.publicKey
            ?: throw HardwareWalletException.InvalidData(s.vendor, "no public key")
        return when (chain) {
            HwChain.EVM -> {
                // The same id goes into the request and into the receiver, so the reply can be
                // matched to this request.
                val id = s.newRequestId()
                val msg = EthSignRequest(
                    id, message, 3, null, s.keypath(acct.path), Crypto.ethAddress(pub),
                )
                // The expected signer is the address derived from the account key, and the proof
                // runs over the EIP-191 digest. The result pairs an r/s value with a recovery id.
                val signed = QrEvm.prove(
                    s,
                    s.roundTrip(
                        AirGapPurpose.SIGN_MESSAGE, chain,
                        s.animation(Ur("eth-sign-request", msg.toCbor().encode())),
                        QrEvm.ethReceiver(s, id),
                    ),
                    MessageDigests.eip191(message), Crypto.ethAddress(pub), "message",
                )
                // Builds the signature as r, then s, then v, where v is the recovery id plus 27
                // (recovery 0 gives 27, recovery 1 gives 28).
                val raw = signed.first.r.be32() + signed.first.s.be32() + byteArrayOf((signed.second + 27).toByte())
                SignedMessage(chain, MessageFormat.EIP191, message, raw, Crypto.compress(pub))
            }
            HwChain.TRON -> {
                // Unlike EVM, the expected signer here is the account's stored address, not one
                // derived from the public key.
                val addr = acct.address
                val id = s.newRequestId()
                val msg = TronSignRequest(
                    id, message, 2, s.keypath(acct.path), null,
                )
                // The TIP-191 digest is proven against the address; the returned triple is r, s
                // and the recovery id.
                val signed = QrTron.proveTron(
                    s,
                    s.roundTrip(
                        AirGapPurpose.SIGN_MESSAGE, chain,
                        s.animation(Ur("tron-sign-request", msg.toCbor().encode())),
                        QrTron.tronReceiver(s, id),
                    ),
                    MessageDigests.tip191(message), addr, "message",
                )
                // Uses the same r, s, v layout as EVM, with v equal to the recovery id plus 27.
                val raw = signed.first.be32() + signed.second.be32() + byteArrayOf((signed.third + 27).toByte())
                SignedMessage(chain, MessageFormat.TIP191, message, raw, Crypto.compress(pub))
            }
            HwChain.SOLANA -> {
                // The device signs this wrapped off-chain structure, which binds the public key,
                // not the bare message. The wrapped bytes are what SignedMessage records.
                val msg = MessageDigests.solanaOffchainV0(pub, message)
                val id = s.newRequestId()
                // The final argument is 2 here, while QrSolana.sign passes 1 for transactions.
                val req = SolSignRequest(id, msg, s.keypath(acct.path), pub, 2)
                val sig = s.roundTrip(
                    AirGapPurpose.SIGN_MESSAGE, chain,
                    s.animation(Ur("sol-sign-request", req.toCbor().encode())),
                    QrSolana.solReceiver(s, id),
                )
                // Ed25519 is checked locally over the wrapped bytes, so a signature by another key
                // or over other bytes throws mismatch.
                if (!Crypto.ed25519Verify(pub, msg, sig)) throw s.mismatch("Solana message signature does not verify")
                SignedMessage(chain, MessageFormat.SOLANA_OFFCHAIN_V0, msg, sig, pub)
            }
            HwChain.BITCOIN -> {
                // The digest is computed up front because both device paths below end in the same
                // key recovery over it.
                val digest = MessageDigests.bip137("Bitcoin", message)
                // Keystone 3 Pro takes a btc-sign-request; other devices get a
                // plain text command and answer with a base64 signature.
                val rsv: ByteArray = if (s.device == QrDevice.KEYSTONE_3_PRO) {
                    // The Keystone request carries the raw message plus one key path and one
                    // address. The receiver asks for a rescan unless the signature is exactly 65
                    // bytes.
                    val id = s.newRequestId()
                    val req = BtcSignRequest(id, message, listOf(s.keypath(acct.path)), listOf(acct.address))
                    s.roundTrip(
                        AirGapPurpose.SIGN_MESSAGE, chain,
                        s.animation(Ur("btc-sign-request", req.toCbor().encode())),
                        UrReceiver<ByteArray>(setOf("btc-signature"), { ur ->
                            val signature = BtcSignature.fromCbor(Cbor.decode(ur.cbor))
                            if (signature.signature.size != 65) {
                                UrReceiver.Outcome.Wrong(
                                    "That signature code is incomplete. Scan it again.",
                                )
                            } else s.idMatches(id, signature.requestId, signature.signature)
                        }),
                    )
                } else {
                    // The text command carries the message inline, so only bytes 0x20 to 0x7e
                    // pass. For example, a newline (0x0a) or any byte at or above 0x80 is rejected
                    // before any QR code is shown.
                    val text = String(message, Charsets.US_ASCII)
                    val ascii = message.all { it in 0x20..0x7e } &&
                        text.toByteArray(Charsets.US_ASCII).contentEquals(message)
                    if (!ascii) throw HardwareWalletException.InvalidData(
                        s.vendor, "${s.modelName} signs printable ASCII messages only",
                    )
                    // The command reads "signmessage <path> ascii:<text>". A scanned UR is
                    // answered with Wrong. Scanned text yields Ok only when it is base64 that
                    // decodes to exactly 65 bytes; anything else yields null.
                    s.roundTrip(
                        AirGapPurpose.SIGN_MESSAGE, chain,
                        TextAnimation("signmessage ${acct.path} ascii:$text"),
                        UrReceiver<ByteArray>(
                            emptySet(),
                            { UrReceiver.Outcome.Wrong("That is not a signature code.") },
                            { t ->
                                val decoded = try {
                                    // Malformed base64 makes the decoder throw; catching it turns
                                    // the scan into null instead of failing the signing.
                                    Base64.getDecoder().decode(t)
                                } catch (e: Exception) {
                                    null
                                }
                                if (decoded != null && decoded.size == 65) UrReceiver.Outcome.Ok(decoded) else null
                            },
                        ),
                    )
                }
                // The header byte must lie in 27..42, and the low two bits of tag − 27 give the
                // recovery id. For example, tag 31 gives (4 and 3) = 0, and tag 40 gives (13 and
                // 3) = 1.
                val tag = rsv[0].toInt() and 0xff
                if (tag !in 27..42) throw s.mismatch("BIP-137: bad header byte $tag")
                // Bytes 1..32 are r and bytes 33..64 are s, both read as unsigned big integers.
                val r = BigInteger(1, rsv.copyOfRange(1, 33))
                val ss = BigInteger(1, rsv.copyOfRange(33, 65))
                val recovered = Crypto.recover(digest, r, ss, (tag - 27) and 3)
                // A failed recovery (null) and a key that differs from the account's compressed
                // key both throw.
                if (recovered == null || !recovered.contentEquals(Crypto.compress(pub))) {
                    throw s.mismatch("BIP-137: signer is not the account")
                }
                SignedMessage(chain, MessageFormat.BIP137, message, rsv, Crypto.compress(pub))
            }
            HwChain.CARDANO -> {
                // The CIP-8 structure binds the account address to the message; these bytes are
                // what the device signs and what is later verified.
                val unsigned = Cip8.sigStructureFor(acct.address, message)
                val id = s.newRequestId()
                val req = CardanoSignDataRequest(id, unsigned, s.keypath(acct.path), pub)
                val sig = s.roundTrip(
                    AirGapPurpose.SIGN_MESSAGE, chain,
                    s.animation(Ur("cardano-sign-data-request", req.toCbor().encode())),
                    UrReceiver<CardanoSignDataSignature>(setOf("cardano-sign-data-signature"), { ur ->
                        val decoded = CardanoSignDataSignature.fromCbor(Cbor.decode(ur.cbor))
                        // A signature that is not 64 bytes asks for a rescan instead of failing
                        // the whole signing.
                        if (decoded.signature.size != 64) {
                            UrReceiver.Outcome.Wrong(
                                "That signature code is incomplete. Scan it again.",
                            )
                        } else s.idMatches(id, decoded.requestId, decoded)
                    }),
                )
                // The reply names its own public key, so it must equal the account key before the
                // signature over it means anything.
                if (!sig.publicKey.contentEquals(pub)) {
                    throw s.mismatch("Cardano: the message was signed by another key")
                }
                // Ed25519 is verified over the CIP-8 structure, not over the bare message.
                if (!Crypto.ed25519Verify(pub, unsigned, sig.signature)) {
                    throw s.mismatch("Cardano message signature does not verify")
                }
                SignedMessage(chain, MessageFormat.CIP8, unsigned, sig.signature, pub)
            }
            else -> throw HardwareWalletException.UnsupportedChain(s.vendor, chain, "message signing")
        }
    }
}
