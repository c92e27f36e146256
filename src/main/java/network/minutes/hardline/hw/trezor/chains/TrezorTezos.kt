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
import network.minutes.hardline.hw.trezor.util.Base58
import network.minutes.hardline.hw.trezor.util.Crypto

/**
 * Tezos from a Trezor device.
 *
 * The hard part is that `TezosSignTx` does not accept a sign-ready operation. The device receives the
 * fields and the branch, re-serialises the operation and signs *those* bytes. So this class forges the
 * operation itself and accepts the device's result only if its bytes are exactly those; the device has
 * to agree with the request, byte for byte. On any mismatch we return nothing.
 */
class TrezorTezos(private val session: TrezorSession) {
    private val vendor = session.vendor
    private val chain = HwChain.TEZOS

    fun address(path: HdPath, display: Boolean): String =
        session.call(
            MsgType.TezosGetAddress,
            PbWriter().path(1, path.indices).bool(2, display).toByteArray(),
            intArrayOf(MsgType.TezosAddress), chain,
        ).second.string(1) ?: throw HardwareWalletException.DeviceError(vendor, "empty address")

    /** The account's `edpk` public key, exported from the device. 32 raw bytes. */
    fun publicKey(path: HdPath): ByteArray {
        val edpk = session.call(
            MsgType.TezosGetPublicKey, PbWriter().path(1, path.indices).toByteArray(),
            intArrayOf(MsgType.TezosPublicKey), chain,
        ).second.string(1) ?: throw HardwareWalletException.DeviceError(vendor, "no public key")
        val raw = Base58.btc.decodeCheck(edpk)
        // A decoded key is the 4-byte EDPK prefix plus 32 key bytes, 36 bytes in all. Anything
        // else is refused.
        require(raw.size == 36 && raw.copyOf(4).contentEquals(EDPK)) { "not an edpk key" }
        return raw.copyOfRange(4, 36)
    }

    fun sign(tx: UnsignedTx.Tezos, path: HdPath): SignedTx {
        // The key is fetched first because it is needed both for a reveal and to check the
        // device's signature.
        val pub = publicKey(path)

        val start = PbWriter().path(1, path.indices).bytes(2, branchBytes(tx.branch))
        // A requested reveal goes in the same request, and forge writes it ahead of the
        // transaction.
        tx.reveal?.let { r ->
            start.message(3, PbWriter()
                .bytes(7, taggedPkh(tx.source)).uint(2, r.feeMutez).uint(3, r.counter)
                .uint(4, r.gasLimit).uint(5, r.storageLimit)
                .bytes(6, byteArrayOf(0) + pub)) // key: tag 0 (ed25519) || raw public key
        }
        val amount = PbWriter()
            .bytes(9, taggedPkh(tx.source)).uint(2, tx.feeMutez).uint(3, tx.counter)
            .uint(4, tx.gasLimit).uint(5, tx.storageLimit).uint(6, tx.amountMutez)
            .message(7, contractId(tx.destination))
        start.message(4, amount)

        val sig = session.call(
            MsgType.TezosSignTx, start.toByteArray(), intArrayOf(MsgType.TezosSignedTx), chain,
        ).second
        val forged = sig.requireBytes(2, "signed operation", vendor)
        // The last 64 bytes are the signature, so a result of 64 bytes or fewer leaves no
        // operation bytes to check.
        if (forged.size <= 64)
            throw HardwareWalletException.SignatureMismatch(vendor, "Tezos result too short")

        val signed = forged.copyOf(forged.size - 64)
        val edsig = forged.copyOfRange(forged.size - 64, forged.size)

        // The device must have signed *these* bytes with the account's key.
        val signer = Crypto.blake2b(byteArrayOf(3) + signed, 256)
        if (!Crypto.ed25519Verify(pub, signer, edsig))
            throw HardwareWalletException.SignatureMismatch(vendor, "Tezos signature does not verify")

        // And the bytes the device signed must be our own forging of the request.
        if (!signed.contentEquals(forge(tx, pub))) {
            // When a reveal is present, a byte mismatch is reported as unsupported: the account
            // has to be revealed beforehand.
            if (tx.reveal != null)
                throw HardwareWalletException.UnsupportedChain(
                    vendor, chain, "Tezos account must already be revealed",
                )
            throw HardwareWalletException.SignatureMismatch(vendor, "Tezos operation bytes differ from the request")
        }
        // The returned bytes are the operation with its signature appended. Field 3 of the reply
        // is passed through as the device sent it.
        return SignedTx(chain, forged, sig.string(3))
    }

    companion object {
        private val EDPK = byteArrayOf(0x0D, 0x0F, 0x25, 0xD9.toByte())
        private val TZ1 = byteArrayOf(6, 0xA1.toByte(), 0x9F.toByte())
        private val TZ2 = byteArrayOf(6, 0xA1.toByte(), 0xA1.toByte())
        private val TZ3 = byteArrayOf(6, 0xA1.toByte(), 0xA4.toByte())
        private val KT1 = byteArrayOf(2, 0x5A, 0x79)
        private val BRANCH = byteArrayOf(1, 52)

        /** A b58check branch to its 32 raw bytes. */
        fun branchBytes(b: String): ByteArray {
            val raw = Base58.btc.decodeCheck(b)
            // A decoded branch is 2 prefix bytes plus a 32-byte hash, 34 bytes in all.
            require(raw.size == 34 && raw.copyOf(2).contentEquals(BRANCH)) { "bad branch" }
            return raw.copyOfRange(2, 34)
        }

        /** A Tezos address to its 21-byte tagged form: curve tag then the 20-byte hash. */
        fun taggedPkh(addr: String): ByteArray {
            val raw = Base58.btc.decodeCheck(addr)
            // A decoded address is 3 prefix bytes plus a 20-byte hash. The prefix picks curve tag
            // 0, 1 or 2 for the result.
            require(raw.size == 23) { "bad Tezos address" }
            val curve = when {
                raw.copyOf(3).contentEquals(TZ1) -> 0
                raw.copyOf(3).contentEquals(TZ2) -> 1
                raw.copyOf(3).contentEquals(TZ3) -> 2
                else -> throw IllegalArgumentException("not an implicit address")
            }
            return byteArrayOf(curve.toByte()) + raw.copyOfRange(3, 23)
        }

        /** The destination reference `TezosContractID` expects: selector then the address bytes. */
        private fun contractId(dest: String): PbWriter = when {
            // Only KT1 strings take the originated path. Every other destination goes through
            // taggedPkh and must be an implicit address. Both branches give 22 bytes of address
            // data.
            dest.startsWith("KT1") -> {
                val raw = Base58.btc.decodeCheck(dest)
                require(raw.size == 23 && raw.copyOf(3).contentEquals(KT1)) { "bad KT1" }
                // Originated contract: selector 1, the 20-byte hash, then a zero padding byte.
                PbWriter().uint(1, 1).bytes(2, raw.copyOfRange(3, 23) + byteArrayOf(0))
            }
            else -> PbWriter().uint(1, 0).bytes(2, taggedPkh(dest))
        }

        /** Tezos' arbitrary-precision integer, little-endian seven bits at a time. */
        private fun zarith(value: Long): ByteArray {
            val out = ByteArrayOutputStream()
            var v = value
            while (true) {
                // For example, 300 becomes 0xAC 0x02: the low seven bits 0x2C with the
                // continuation bit set, then 2. Values under 128 take one byte.
                val part = (v and 0x7F).toInt()
                v = v ushr 7
                if (v == 0L) { out.write(part); break }
                out.write(part or 0x80)
            }
            return out.toByteArray()
        }

        /**
         * The exact bytes the device will sign: branch || Transaction(amount) and, first, a reveal if the
         * request carries one.
         */
        fun forge(tx: UnsignedTx.Tezos, pub: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(branchBytes(tx.branch))
            tx.reveal?.let { r ->
                out.write(0x6B)                         // Reveal
                out.write(taggedPkh(tx.source))
                // These values follow the same order as reveal fields 2 to 5. Any other order
                // changes the bytes, and the comparison in sign then fails.
                for (v in listOf(r.feeMutez, r.counter, r.gasLimit, r.storageLimit)) out.write(zarith(v))
                out.write(0)                            // key tag: ed25519
                out.write(pub)                          //   public_key
                out.write(0)                            //   option: absent
            }
            out.write(0x6C)                             // Transaction
            out.write(taggedPkh(tx.source))
            // These follow the order of fields 2 to 6 of the transaction message: fee, counter,
            // gas limit, storage limit, amount.
            for (v in listOf(tx.feeMutez, tx.counter, tx.gasLimit, tx.storageLimit, tx.amountMutez))
                out.write(zarith(v))
            out.write(contractBytes(tx.destination))
            out.write(0)                                // no parameters
            return out.toByteArray()
        }

        /**
         * This must produce the bytes the device forges from contractId's selector and address.
         * For KT1 that is 1, the 20-byte hash, then 0; otherwise it is 0 followed by the 21-byte
         * tagged hash.
         */
        private fun contractBytes(dest: String): ByteArray = when {
            dest.startsWith("KT1") -> {
                val raw = Base58.btc.decodeCheck(dest)
                byteArrayOf(1) + raw.copyOfRange(3, 23) + byteArrayOf(0)
            }
            else -> byteArrayOf(0) + taggedPkh(dest)
        }
    }
}
