/*
 * Gets a Stellar address from a Trezor and signs a transaction with it. Signing sends a header
 * message, then one message per operation; the device answers each step with either an operation
 * request or the finished signature. Once the device returns its public key and signature, `sign`
 * checks that key against the path's address. It then rebuilds the transaction XDR in
 * `transactionXdr` and verifies the signature over the network-bound hash before building the
 * envelope. The companion's big-endian `u32` and `u64` writers serve both the preimage and the
 * envelope.
 */
package network.minutes.hardline.hw.trezor.chains

import java.io.ByteArrayOutputStream
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.trezor.TrezorSession
import network.minutes.hardline.hw.trezor.proto.MsgType
import network.minutes.hardline.hw.trezor.proto.PbWriter
import network.minutes.hardline.hw.trezor.util.Crypto
import network.minutes.hardline.hw.trezor.util.Hex
import network.minutes.hardline.hw.trezor.util.StrKey

/** Stellar payments from a Trezor device. */
class TrezorStellar(private val session: TrezorSession) {
    private val vendor = session.vendor
    private val chain = HwChain.STELLAR

    /**
     * Reads field 1 of the `StellarAddress` reply and throws `DeviceError` when it is absent;
     * `sign` calls this with display false to cross-check the returned key.
     */
    fun address(path: HdPath, display: Boolean): String =
        session.call(
            MsgType.StellarGetAddress,
            PbWriter().path(1, path.indices).bool(2, display).toByteArray(),
            intArrayOf(MsgType.StellarAddress), chain,
        ).second.string(1)
            ?: throw HardwareWalletException.DeviceError(vendor, "empty address")

    fun sign(tx: UnsignedTx.Stellar, path: HdPath): SignedTx {
        // An empty operation list is rejected before the device is contacted.
        require(tx.operations.isNotEmpty()) { "no operations" }
        // Both bounds must lie in 0..4294967295, so a negative bound or 4294967296 fails here,
        // before any device call.
        require(tx.timeboundsMin in 0..0xFFFF_FFFFL && tx.timeboundsMax in 0..0xFFFF_FFFFL) {
            "time bounds must fit 32 bits"
        }

        val start = PbWriter().path(2, path.indices).string(3, tx.networkPassphrase)
            .string(4, tx.sourceAccount).uint(5, tx.feeStroops).uint(6, tx.sequence)
            .uint(8, tx.timeboundsMin).uint(9, tx.timeboundsMax)
        // Memo kind goes in field 10 as 0, 1 or 2; text adds field 11 and id adds field 12. The
        // same codes become the XDR memo discriminants in `transactionXdr`.
        when (val memo = tx.memo) {
            is UnsignedTx.StellarMemo.None -> start.uint(10, 0)
            is UnsignedTx.StellarMemo.Text -> start.uint(10, 1).string(11, memo.text)
            is UnsignedTx.StellarMemo.Id -> start.uint(10, 2).uint(12, memo.id)
        }
        // Field 14 tells the device how many operation messages to expect.
        start.uint(14, tx.operations.size)

        // `t` and `m` hold the latest reply and are reassigned each round. A `StellarSignedTx`
        // arriving while operations remain is caught at the top of the loop.
        var (t, m) = session.call(
            MsgType.StellarSignTx, start.toByteArray(),
            intArrayOf(MsgType.StellarTxOpRequest, MsgType.StellarSignedTx), chain,
        )
        for (op in tx.operations) {
            if (t != MsgType.StellarTxOpRequest)
                throw HardwareWalletException.DeviceError(vendor, "device finished early")
            // Payment sends destination, a native-asset submessage (field 1 = 0) and a
            // signed-varint amount; CreateAccount sends destination and starting balance.
            val w = when (op) {
                is UnsignedTx.StellarOp.Payment -> PbWriter()
                    .string(2, op.destination).message(3, PbWriter().uint(1, 0)) // native asset
                    .sint(4, op.amountStroops)
                is UnsignedTx.StellarOp.CreateAccount -> PbWriter()
                    .string(2, op.destination).sint(3, op.startingBalanceStroops)
            }
            val next = when (op) {
                is UnsignedTx.StellarOp.Payment -> MsgType.StellarPaymentOp
                is UnsignedTx.StellarOp.CreateAccount -> MsgType.StellarCreateAccountOp
            }
            val r = session.call(
                next, w.toByteArray(), intArrayOf(MsgType.StellarTxOpRequest, MsgType.StellarSignedTx), chain,
            )
            t = r.first; m = r.second
        }
        // After the last operation has been sent, any reply other than the signed result means the
        // counts disagree.
        if (t != MsgType.StellarSignedTx)
            throw HardwareWalletException.DeviceError(vendor, "device wants more operations")

        val pub = m.requireBytes(1, "public key", vendor)
        val sig = m.requireBytes(2, "signature", vendor)
        // Costs a second device round trip; the derived account string must equal the StrKey
        // encoding of the returned key.
        if (StrKey.encodeAccount(pub) != address(path, false))
            throw HardwareWalletException.SignatureMismatch(vendor, "Stellar key is not the account")

        // The signed preimage: sha256(networkId || ENVELOPE_TYPE_TX || tx-xdr). We check it against the
        // device's key; the network passphrase is hashed in, so a wrong network fails this check.
        val txXdr = transactionXdr(tx)
        val netId = Crypto.sha256(tx.networkPassphrase.toByteArray())
        // Preimage is sha256 over 32 bytes of network id, the 4-byte value 2, then the transaction
        // XDR. Its hex form is returned with the envelope.
        val preimage = Crypto.sha256(
            netId + u32(2) + txXdr,
        )
        if (!Crypto.ed25519Verify(pub, preimage, sig))
            throw HardwareWalletException.SignatureMismatch(vendor, "Stellar signature does not verify")

        // TransactionEnvelope: ENVELOPE_TYPE_TX (2), the transaction, then the signature set.
        val envelope = ByteArrayOutputStream().apply {
            write(u32(2)); write(txXdr)
            write(u32(1))                                    // one DecoratedSignature
            // Takes bytes 28..31, so `pub` must be at least 32 bytes or `copyOfRange` throws.
            write(pub.copyOfRange(28, 32))                   //   signature hint (key's last 4 bytes)
            write(u32(64)); write(sig)                       //   ed25519 signature
        }.toByteArray()
        return SignedTx(chain, envelope, Hex.enc(preimage))
    }

    companion object {
        /** Big-endian u32 of the value's low 32 bits. */
        private fun u32(v: Long): ByteArray = byteArrayOf(
            (v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte(),
        )

        /**
         * A negative Int sign-extends, but only the low 32 bits are written, so the byte pattern
         * is unchanged.
         */
        private fun u32(v: Int): ByteArray = u32(v.toLong())

        /**
         * Most significant byte first; for example, 1 gives seven zero bytes then 01.
         */
        private fun u64(v: Long): ByteArray {
            val out = ByteArray(8)
            for (i in 0 until 8) out[i] = (v ushr (56 - 8 * i)).toByte()
            return out
        }

        /**
         * The Transaction XDR: source, fee, sequence, time bounds, the memo and the operations.
         * This is what both the device and the network sign.
         */
        fun transactionXdr(tx: UnsignedTx.Stellar): ByteArray {
            val out = ByteArrayOutputStream()
            // Key-type discriminant 0 precedes the 32 raw source-key bytes.
            out.write(u32(0))
            out.write(StrKey.decodeAccount(tx.sourceAccount))
            // Only the fee's low 32 bits are written.
            out.write(u32(tx.feeStroops))
            out.write(u64(tx.sequence))
            // Option discriminant 1 marks time bounds present, followed by min then max as u64.
            out.write(u32(1)) // timeBounds present
            out.write(u64(tx.timeboundsMin))
            out.write(u64(tx.timeboundsMax))
            when (val m = tx.memo) {
                is UnsignedTx.StellarMemo.None -> out.write(u32(0))
                is UnsignedTx.StellarMemo.Text -> {
                    val b = m.text.toByteArray()
                    // More than 28 UTF-8 bytes is rejected.
                    require(b.size <= 28) { "memo too long" }
                    out.write(u32(1)); out.write(u32(b.size)); out.write(b)
                    // Pads to a 4-byte boundary: a 5-byte memo gets 3 zero bytes, an 8-byte memo
                    // none.
                    out.write(ByteArray((4 - b.size % 4) % 4))
                }
                is UnsignedTx.StellarMemo.Id -> { out.write(u32(2)); out.write(u64(m.id)) }
            }
            out.write(u32(tx.operations.size))
            for (op in tx.operations) {
                out.write(u32(0)) // no per-operation source account
                when (op) {
                    is UnsignedTx.StellarOp.CreateAccount -> {
                        // Operation type 0 (create account), then key type 0, the 32
                        // destination-key bytes, and the u64 balance.
                        out.write(u32(0))
                        out.write(u32(0)); out.write(StrKey.decodeAccount(op.destination))
                        out.write(u64(op.startingBalanceStroops))
                    }
                    is UnsignedTx.StellarOp.Payment -> {
                        // Operation type 1 (payment), followed by the destination as key type 0
                        // plus key bytes.
                        out.write(u32(1))
                        out.write(u32(0))
                        out.write(StrKey.decodeAccount(op.destination))
                        out.write(u32(0)) // asset: native
                        out.write(u64(op.amountStroops))
                    }
                }
            }
            // Closes the transaction with extension discriminant 0.
            out.write(u32(0)) // ext
            return out.toByteArray()
        }
    }
}
