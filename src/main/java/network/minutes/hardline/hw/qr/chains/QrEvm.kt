/*
 * Sends an EVM transaction as an `eth-sign-request` that carries its unsigned payload, chain id,
 * key path and address. It accepts only an `eth-signature` reply whose request id matches. The
 * signature is then checked locally: it must be low-S and must recover to the account's address
 * over the sighash computed here. The recovery id that matched is the `v` used to build the raw
 * signed transaction and its hash.
 */
package network.minutes.hardline.hw.qr.chains

import java.math.BigInteger

import network.minutes.hardline.hw.core.AirGapPurpose
import network.minutes.hardline.hw.core.EcdsaSig
import network.minutes.hardline.hw.core.EvmTxCodec
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.qr.QrSigner
import network.minutes.hardline.hw.qr.UrReceiver
import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.registry.EthSignRequest
import network.minutes.hardline.hw.qr.registry.EthSignature
import network.minutes.hardline.hw.qr.ur.Ur
import network.minutes.hardline.hw.qr.util.Crypto

// EVM over QR: the tx goes out as an `eth-sign-request`; a returned signature is proven against
// the sighash and pinned to this account before it is used.
internal object QrEvm {

    fun ethReceiver(s: QrSigner, id: ByteArray): UrReceiver<ByteArray> =
        UrReceiver(setOf("eth-signature"), { ur ->
            val signature = EthSignature.fromCbor(Cbor.decode(ur.cbor))
            // A signature shorter than 65 bytes asks for a rescan; the request id is checked only
            // after that.
            if (signature.signature.size < 65) UrReceiver.Outcome.Wrong("That signature code is incomplete. Scan it again.")
            else s.idMatches(id, signature.requestId, signature.signature)
        })

    // Requires a low-S signature that recovers to `addr`; returns its (r, s) and the recovery id.
    fun prove(s: QrSigner, sig: ByteArray, digest: ByteArray, addr: ByteArray, what: String): Pair<RsVPublic, Int> {
        val p = RsV(sig)
        if (!Crypto.isLowS(p.s)) throw s.mismatch("EVM $what: high-S signature")
        // Recovery ids 0 and 1 are each tried, and the first whose recovered key hashes to `addr`
        // is returned. If neither matches, the signature is refused.
        val rec = (0..1).firstOrNull { v ->
            val k = Crypto.recover(digest, p.r, p.s, v)
            k != null && Crypto.ethAddress(k).contentEquals(addr)
        } ?: throw s.mismatch("EVM $what: signer is not the account")
        return Pair(RsVPublic(p.r, p.s), rec)
    }

    fun sign(s: QrSigner, tx: UnsignedTx.Evm, acct: HwAccount): SignedTx {
        val addr = Crypto.ethAddress(
            acct.publicKey ?: throw HardwareWalletException.InvalidData(s.vendor, "no EVM public key"))
        val payload = EvmTxCodec.unsignedPayload(tx)
        val type = if (tx.fee is UnsignedTx.EvmFee.Eip1559) 4 else 1
        val id = s.newRequestId()
        val req = EthSignRequest(id, payload, type, tx.chainId, s.keypath(acct.path), addr)
        // The sighash comes from `tx` and not from the device, so a signature over any other
        // payload fails to recover to `addr`.
        val (sig, v) = prove(s, s.roundTrip(AirGapPurpose.SIGN_TRANSACTION, HwChain.EVM,
            s.animation(Ur("eth-sign-request", req.toCbor().encode())), ethReceiver(s, id)),
            EvmTxCodec.sighash(tx), addr, "transaction")
        val raw = EvmTxCodec.signedRaw(tx, v, sig.r, sig.s)
        // The hash is taken over the final raw bytes, which include the signature.
        return SignedTx(HwChain.EVM, raw, EvmTxCodec.txHash(raw),
            listOf(EcdsaSig(sig.r, sig.s, v)))
    }

    class RsVPublic(val r: BigInteger, val s: BigInteger)
}
