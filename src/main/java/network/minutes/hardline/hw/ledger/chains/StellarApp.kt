/*
 * Derives Stellar accounts from a Ledger and signs Stellar transactions with it. sign first
 * confirms that the transaction's source is this device key. It then builds the XDR with
 * transactionXdr, forms the signature base and streams the path and base to the device in chunks
 * of at most 255 bytes. The returned signature is checked and wrapped into a transaction envelope.
 * StrKey converts between account ids and raw keys in both directions.
 */
package network.minutes.hardline.hw.ledger.chains

import java.io.ByteArrayOutputStream
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.ledger.Ledger
import network.minutes.hardline.hw.ledger.apdu.Apdu
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.transport.Transport
import network.minutes.hardline.hw.ledger.util.Bytes
import network.minutes.hardline.hw.ledger.ledgerBytes

/**
 * Stellar: Ed25519 over the SHA-256 of the network passphrase hash,
 * `ENVELOPE_TYPE_TX` and the transaction XDR.
 *
 * The XDR encoder covers the none, text and id memos and
 * CREATE_ACCOUNT and native PAYMENT operations.
 */
class StellarApp(private val t: Transport) {

    private val app = "Stellar"

    fun getAccount(path: HdPath, confirm: Boolean): HwAccount {
        // P2 carries the confirm flag, where 1 asks the device to display the key, and the reply
        // must be exactly the 32-byte Ed25519 public key.
        val data = Apdu.call(t, app, 0xE0, 0x02, 0, if (confirm) 1 else 0, path.ledgerBytes())
        if (data.size != 32) throw Ledger.mismatch("Stellar key length")
        return HwAccount(HwChain.STELLAR, path, StrKey.encode(data), data)
    }

    fun sign(tx: UnsignedTx.Stellar, path: HdPath): SignedTx {
        val publicKey = getAccount(path, confirm = false).publicKey!!
        // Comparing raw decoded bytes means a source id for any other key stops signing before a
        // single signing APDU is sent.
        require(StrKey.decode(tx.sourceAccount).contentEquals(publicKey)) {
            throw HardwareWalletException.InvalidData(
                Ledger.V,
                "the Stellar source is not this Ledger account")
        }

        val txXdr = transactionXdr(tx)
        // Type 2 is the ENVELOPE_TYPE_TX of the class comment, and the same XDR under another
        // passphrase gives a different base.
        val signatureBase = Hashes.sha256(tx.networkPassphrase.toByteArray(Charsets.UTF_8)) + uint32(2) + txXdr

        // The path bytes sit only at the front of the first chunk, so for example a 300-byte
        // stream becomes chunks of 255 and 45 bytes.
        val parts = Bytes.chunks(path.ledgerBytes() + signatureBase, 255)
        var signature = ByteArray(0)
        parts.forEachIndexed { i, part ->
            val p1 = if (i == 0) 0 else 0x80
            // P1 0x80 marks every chunk after the first and P2 0x80 marks every chunk but the
            // last; a single chunk sends both as 0, and only the last response is kept.
            val p2 = if (i == parts.size - 1) 0 else 0x80
            val resp = Apdu.send(t, 0xE0, 0x04, p1, p2, part)
            if (!resp.ok) {
                // This status is reported as blind signing being required, and every other failure
                // goes through Ledger.error.
                if (resp.sw == 0x6C66) {
                    throw HardwareWalletException.BlindSigningRequired(Ledger.V, app)
                }
                throw Ledger.error(resp.sw, app)
            }
            signature = resp.data
        }
        // The check runs over this digest of the base, which is also returned as the transaction
        // id in hex.
        val txHash = Hashes.sha256(signatureBase)
        Ed25519.check("Stellar", publicKey, txHash, signature)

        // One decorated signature follows the XDR: a count of 1, a 4-byte hint from the key's last
        // bytes, then the length 64 and the signature.
        val envelope = uint32(2) + txXdr + uint32(1) +
            publicKey.copyOfRange(28, 32) +
            uint32(64) + signature
        return SignedTx(HwChain.STELLAR, envelope, Bytes.hex(txHash))
    }

    companion object {
        private fun uint32(v: Int) = Bytes.be32(v.toLong())
        private fun uint32(v: Long) = Bytes.be32(v)
        private fun uint64(v: Long) = Bytes.be64(v)

        fun transactionXdr(tx: UnsignedTx.Stellar): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(uint32(0)) // source account key type: ed25519
            out.write(StrKey.decode(tx.sourceAccount))
            out.write(uint32(tx.feeStroops))
            out.write(uint64(tx.sequence))
            // Both bounds being zero is written as absent timebounds (flag 0), not as a 0..0
            // range.
            if (tx.timeboundsMin == 0L && tx.timeboundsMax == 0L) {
                out.write(uint32(0))
            } else {
                out.write(uint32(1))
                out.write(uint64(tx.timeboundsMin))
                out.write(uint64(tx.timeboundsMax))
            }
            when (val memo = tx.memo) {
                is UnsignedTx.StellarMemo.None -> out.write(uint32(0))
                is UnsignedTx.StellarMemo.Text -> {
                    val text = memo.text.toByteArray(Charsets.UTF_8)
                    // An XDR string is written as its length, its bytes, then zero padding to a
                    // multiple of 4, so 5 bytes get 3 padding bytes and 8 bytes get none.
                    require(text.size <= 28) { "memo too long" }
                    out.write(uint32(1)); out.write(uint32(text.size.toLong()))
                    out.write(text); out.write(ByteArray((4 - text.size % 4) % 4))
                }
                is UnsignedTx.StellarMemo.Id -> { out.write(uint32(2)); out.write(uint64(memo.id)) }
            }
            out.write(uint32(tx.operations.size.toLong()))
            for (op in tx.operations) {
                out.write(uint32(0)) // no per-operation source account
                when (op) {
                    is UnsignedTx.StellarOp.CreateAccount -> {
                        out.write(uint32(0)) // CREATE_ACCOUNT
                        out.write(uint32(0)) // ed25519
                        out.write(StrKey.decode(op.destination))
                        out.write(uint64(op.startingBalanceStroops))
                    }
                    is UnsignedTx.StellarOp.Payment -> {
                        out.write(uint32(1)) // PAYMENT
                        out.write(uint32(0)) // destination key type: ed25519
                        out.write(StrKey.decode(op.destination))
                        out.write(uint32(0)) // asset: native
                        out.write(uint64(op.amountStroops))
                    }
                }
            }
            out.write(uint32(0)) // ext v0
            return out.toByteArray()
        }
    }
}
