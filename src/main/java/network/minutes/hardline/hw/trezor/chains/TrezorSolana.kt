package network.minutes.hardline.hw.trezor.chains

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

/**
 * Solana. The message is checked here - one signer, fee payer is the chosen key -
 * before the device is asked, and the returned signature is verified before the
 * transaction is returned.
 */
internal class TrezorSolana(private val s: TrezorSession) {
    private val vendor = s.vendor
    private val chain = HwChain.SOLANA

    fun address(path: HdPath, display: Boolean): String =
        s.call(
            MsgType.SolanaGetAddress,
            PbWriter().path(1, path.indices).bool(2, display).toByteArray(),
            intArrayOf(MsgType.SolanaAddress),
            chain,
        ).second.string(1)
            ?: throw HardwareWalletException.DeviceError(vendor, "empty address")

    fun publicKey(path: HdPath): ByteArray =
        s.call(
            MsgType.SolanaGetPublicKey,
            PbWriter().path(1, path.indices).toByteArray(),
            intArrayOf(MsgType.SolanaPublicKey),
            chain,
        ).second.requireBytes(1, "public key", vendor)

    fun sign(tx: UnsignedTx.Solana, path: HdPath): SignedTx {
        // The key is read before signing so the fee payer can be checked before anything reaches
        // the device.
        val signer = publicKey(path)
        verifyFeePayer(tx.message, signer)
        val resp = s.call(
            MsgType.SolanaSignTx,
            PbWriter().path(1, path.indices).bytes(2, tx.message).toByteArray(),
            intArrayOf(MsgType.SolanaTxSignature),
            chain,
        )
        val signature = resp.second.requireBytes(1, "signature", vendor)
        // The check runs over the exact message bytes that were sent to the device.
        if (signature.size != 64 || !Crypto.ed25519Verify(signer, tx.message, signature)) {
            throw HardwareWalletException.SignatureMismatch(vendor, "Solana signature does not verify")
        }
        // One signature (0x01), then the message it covers.
        val wire = byteArrayOf(1) + signature + tx.message
        // The signature itself, in base58, serves as the transaction ID.
        return SignedTx(chain, wire, Base58.btc.encode(signature))
    }

    /**
     * The fee payer is the first account key of the message and must be the chosen
     * key; only messages with exactly one required signature are accepted.
     */
    private fun verifyFeePayer(message: ByteArray, signer: ByteArray) {
        var pos = 0
        // A versioned message has its top bit set in the first byte, and the header follows it.
        if (message.isNotEmpty() && message[0].toInt() and 0x80 != 0) pos = 1 // versioned prefix
        // 36 bytes is a 3-byte header, a 1-byte account count and a 32-byte first key. The first
        // header byte is the required signature count.
        if (message.size < pos + 36 || message[pos].toInt() != 1) {
            throw HardwareWalletException.InvalidData(vendor, "Solana message must have exactly one signer")
        }
        // The account count must fit in one byte for the first key to start at pos + 4.
        if (message[pos + 3].toInt() and 0x80 != 0) {
            throw HardwareWalletException.InvalidData(vendor, "fee payer is not this Trezor account")
        }
        val payer = message.copyOfRange(pos + 4, pos + 36)
        if (!payer.contentEquals(signer)) {
            throw HardwareWalletException.InvalidData(vendor, "fee payer is not this Trezor account")
        }
    }
}
