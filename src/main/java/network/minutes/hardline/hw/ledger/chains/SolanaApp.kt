package network.minutes.hardline.hw.ledger.chains

import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.ledger.Ledger
import network.minutes.hardline.hw.ledger.apdu.Apdu
import network.minutes.hardline.hw.ledger.crypto.Base58
import network.minutes.hardline.hw.ledger.transport.Transport
import network.minutes.hardline.hw.ledger.util.Bytes
import network.minutes.hardline.hw.ledger.ledgerBytes

/** Solana: Ed25519 over the full message bytes. */
class SolanaApp(private val t: Transport) {

    private val app = "Solana"

    fun getAccount(path: HdPath, confirm: Boolean): HwAccount {
        // P1 asks the device to show the address for confirmation. The 32-byte reply is the raw
        // Ed25519 key, shown in Base58.
        val data = Apdu.call(t, app, 0xE0, 0x05, if (confirm) 1 else 0, 0, path.ledgerBytes())
        if (data.size != 32) throw Ledger.mismatch("Solana key length")
        return HwAccount(HwChain.SOLANA, path, Base58.btc.encode(data), data)
    }

    fun sign(tx: UnsignedTx.Solana, path: HdPath): SignedTx {
        val publicKey = getAccount(path, confirm = false).publicKey!!
        val message = tx.message
        // a set top bit on the first byte marks a leading version byte before the header
        val headerStart = if (message[0].toInt() and 0x80 != 0) 1 else 0
        // The first header byte counts the required signatures. Their keys are the first entries
        // of the account list.
        val sigCount = message[headerStart].toInt() and 0xFF
        // three header bytes and a one-byte account count precede the keys
        val keysStart = headerStart + 4
        // this account must be one of the signers
        val keys = (0 until sigCount).map { i ->
            message.copyOfRange(keysStart + 32 * i, keysStart + 32 * (i + 1))
        }
        // Only the first sigCount keys are searched, so a match among non-signing accounts is
        // rejected.
        val idx = keys.indexOfFirst { it.contentEquals(publicKey) }
        if (idx < 0) {
            throw HardwareWalletException.InvalidData(
                Ledger.V,
                "this Ledger account does not sign this Solana message")
        }

        val signature = signMessageBytes(INS_SIGN_TX, message, path, publicKey)
        // The signature is checked against the key and message before anything is returned.
        Ed25519.check("Solana", publicKey, message, signature)

        // With one signer the full wire transaction is built: a one-entry signature list, then the
        // message. With several signers only the signature is returned.
        val signedTx = if (sigCount == 1) {
            shortvec(1) + signature + message
        } else {
            signature
        }
        // Solana uses the Base58 first signature as the transaction id.
        return SignedTx(HwChain.SOLANA, signedTx, Base58.btc.encode(signature))
    }

    /**
     * Sends the path followed by the message to the app in APDUs of at
     * most 255 bytes, flagging continued and following parts in P2.
     * Returns the data of the last response, the Ed25519 signature.
     */
    fun signMessageBytes(ins: Int, message: ByteArray, path: HdPath, pub: ByteArray): ByteArray {
        val first = byteArrayOf(1) + path.ledgerBytes()
        // Example: if first is 22 bytes, room is 233, so a 500-byte message goes out as 22+233,
        // then 255, then 12 bytes.
        val room = 255 - first.size
        val parts = if (message.size <= room) {
            listOf(first + message)
        } else {
            listOf(first + message.copyOfRange(0, room)) +
                Bytes.chunks(message.copyOfRange(room, message.size), 255)
        }

        var signature = ByteArray(0)
        parts.forEachIndexed { i, part ->
            val more = i < parts.size - 1
            // Bit 1 (P2_EXTEND) marks a later chunk and bit 2 (P2_MORE) means more chunks follow.
            // One chunk sends 0; three chunks send 2, 3, 1.
            val p2 = (if (i > 0) 1 else 0) or (if (more) 2 else 0)
            val resp = Apdu.send(t, 0xE0, ins, 1, p2, part)
            if (!resp.ok) {
                // Status 0x6808 is reported as blind signing being required in the app.
                if (resp.sw == 0x6808) {
                    throw HardwareWalletException.BlindSigningRequired(Ledger.V, app)
                }
                throw Ledger.error(resp.sw, app)
            }
            // Only the last response carries the signature, so earlier data is overwritten.
            signature = resp.data
        }
        return signature
    }

    /**
     * Signs an off-chain message: wraps the payload in the off-chain
     * message envelope, signs that and verifies the signature.
     *
     * @return the signed envelope and the signature over it.
     */
    fun signOffchain(message: ByteArray, path: HdPath): Pair<ByteArray, ByteArray> {
        // The length is written as two bytes, so the message must be 1 to 65535 bytes long.
        require(message.size in 1 until 0x10000)
        val pub = getAccount(path, confirm = false).publicKey!!
        // Printable ASCII is sent as format 0; anything else is sent as format 1. A message over
        // 1232 bytes is sent as format 2, the only one that allows that length.
        val ascii = message.all { it.toInt() in 32..126 }

        // signing domain || version || application domain || format
        //          || signer count || signer || message length || message
        var framed = byteArrayOf(0xFF.toByte()) +
            "solana offchain".toByteArray(Charsets.UTF_8) +
            byteArrayOf(0) + ByteArray(32) +
            byteArrayOf((if (message.size > 1232) 2 else if (ascii) 0 else 1).toByte(), 1) +
            pub +
            byteArrayOf(message.size.toByte(), (message.size ushr 8).toByte()) +
            message

        // The length is little-endian: 300 bytes is written as 0x2C, 0x01. The application domain
        // is 32 zero bytes and the signer count is 1.
        val signature = signMessageBytes(INS_SIGN_OFFCHAIN, framed, path, pub)
        Ed25519.check("Solana message", pub, framed, signature)
        return framed to signature
    }

    companion object {
        const val INS_SIGN_TX = 0x06
        const val INS_SIGN_OFFCHAIN = 0x07

        /** Another data chunk follows. */
        const val P2_MORE = 0x02
        /** This chunk continues an earlier one. */
        const val P2_EXTEND = 0x01
    }
}
