/*
 * Signs off-chain messages on the Trezor through the shared session, then checks each result
 * before returning it. Each path fetches the account's public key first, has the device sign,
 * recovers the signer from the returned 65-byte signature over a locally computed digest, and
 * throws SignatureMismatch unless the recovered signer matches that account. The companion digest
 * helpers supply those digests: EIP-191 for EVM and BIP-137 with compact-size prefixes for UTXO
 * coins.
 */
package network.minutes.hardline.hw.trezor.chains

import java.math.BigInteger

import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.MessageFormat
import network.minutes.hardline.hw.core.SignedMessage
import network.minutes.hardline.hw.trezor.TrezorSession
import network.minutes.hardline.hw.trezor.proto.MsgType
import network.minutes.hardline.hw.trezor.proto.PbWriter
import network.minutes.hardline.hw.trezor.util.Crypto

/** Off-chain message signing (Ethereum personal_sign / Bitcoin message). */
internal class TrezorMessages(
    private val s: TrezorSession,
    private val btc: TrezorBitcoin,
    private val eth: TrezorEthereum,
) {
    private val vendor = s.vendor

    /** EIP-191 personal_sign for an Ethereum account. */
    fun evm(path: HdPath, message: ByteArray): SignedMessage {
        // Fetched before signing, so the recovered signer is compared with a key obtained
        // separately from the signature response.
        val expected = eth.publicKey(path)
        val resp = s.call(
            MsgType.EthereumSignMessage,
            PbWriter().path(1, path.indices).bytes(2, message).toByteArray(),
            intArrayOf(MsgType.EthereumMessageSignature),
            HwChain.EVM,
        )
        val sig = resp.second.requireBytes(2, "message signature", vendor)
        if (sig.size != 65) throw HardwareWalletException.SignatureMismatch(vendor, "message signature must be 65 bytes")
        // v is the last byte and is accepted as 27/28 or raw 0/1. For example, v=28 and v=1 both
        // give recid 1, while v=29 gives 2 and fails the range check.
        val v = sig[64].toInt() and 0xFF
        val recid = if (v >= 27) v - 27 else v
        if (recid !in 0..1) throw HardwareWalletException.SignatureMismatch(vendor, "message signature v")
        val r = BigInteger(1, sig.copyOfRange(0, 32))
        val s = BigInteger(1, sig.copyOfRange(32, 64))
        // A null recovery means no key fits. Addresses are compared rather than raw keys, so the
        // key's encoding does not matter.
        val signer = Crypto.recover(eip191Digest(message), r, s, recid)?.let { Crypto.ethAddress(it) }
        if (signer == null || !signer.contentEquals(Crypto.ethAddress(expected))) {
            throw HardwareWalletException.SignatureMismatch(vendor, "message signer is not the account")
        }
        // The returned signature always carries v as 27 or 28, whichever form the device used.
        val frame = sig.copyOf().also { it[64] = (recid + 27).toByte() }
        return SignedMessage(HwChain.EVM, MessageFormat.EIP191, message, frame, Crypto.compress(expected))
    }

    /** BIP-137 Bitcoin-style message signing over the key's own script family. */
    fun utxo(c: BtcCoinParams, path: HdPath, message: ByteArray): SignedMessage {
        // The compressed key is what the recovered signer must equal and what is returned with the
        // message.
        val pubkey = Crypto.compress(btc.publicKey(c, path))
        val resp = s.call(
            MsgType.SignMessage,
            PbWriter()
                .path(1, path.indices).bytes(2, message).string(3, c.trezorName)
                .uint(4, if (c.segwit) 3 else 0)
                .toByteArray(),
            intArrayOf(MsgType.MessageSignature),
            c.coin.chain,
        )
        val sig = resp.second.requireBytes(2, "message signature", vendor)
        if (sig.size != 65) throw HardwareWalletException.SignatureMismatch(vendor, "message signature must be 65 bytes")
        // BIP-137 headers run from 27 to 42 in four groups of four: uncompressed P2PKH, compressed
        // P2PKH, P2SH-segwit and native segwit.
        val header = sig[0].toInt() and 0xFF
        if (header !in 27..42) {
            throw HardwareWalletException.SignatureMismatch(vendor, "message signature header $header")
        }
        // The low two bits of the offset give the recovery id. For example, header 40 gives 13 and
        // 3 = 1.
        val recid = (header - 27) and 3
        val r = BigInteger(1, sig.copyOfRange(1, 33))
        val s = BigInteger(1, sig.copyOfRange(33, 65))
        val signer = Crypto.recover(bip137Digest(c.messageCoin, message), r, s, recid)
        if (signer == null || !signer.contentEquals(pubkey)) {
            throw HardwareWalletException.SignatureMismatch(vendor, "message signer is not the account")
        }
        return SignedMessage(c.coin.chain, MessageFormat.BIP137, message, sig, pubkey)
    }

    /**
     * In eip191Digest the length is the byte count written in decimal ASCII, so a 12-byte message
     * is hashed after "...Message:\n12".
     */
    companion object {
        /** keccak256("\x19Ethereum Signed Message:\n" + len(message) + message). */
        fun eip191Digest(message: ByteArray): ByteArray =
            Crypto.keccak(
                ("\u0019Ethereum Signed Message:\n" + message.size).toByteArray(Charsets.US_ASCII) + message,
            )

        /** dsha256(varstr("<Coin> Signed Message:\n") + varstr(message)). */
        fun bip137Digest(coinName: String, message: ByteArray): ByteArray =
            Crypto.dsha256(varstr(("$coinName Signed Message:\n").toByteArray(Charsets.US_ASCII)) + varstr(message))

        // Compact-size length prefix; only the one-byte and 0xfd (2-byte LE length) forms are written.
        fun varstr(b: ByteArray): ByteArray {
            // Sizes 0 to 252 get a single length byte, so a 13-byte message is prefixed with 0x0D.
            if (b.size < 0xFD) return byteArrayOf(b.size.toByte()) + b
            // Lengths above 65535 would need the 0xfe form, which is not written here.
            if (b.size > 0xFFFF) throw IllegalArgumentException("message too long")
            // The length is little-endian: 300 bytes gives the prefix FD 2C 01.
            return byteArrayOf(0xFD.toByte(), b.size.toByte(), (b.size ushr 8).toByte()) + b
        }
    }
}
