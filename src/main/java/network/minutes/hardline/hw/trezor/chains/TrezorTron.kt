package network.minutes.hardline.hw.trezor.chains

import java.math.BigInteger

import network.minutes.hardline.hw.core.EcdsaSig
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwVendor
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.trezor.TrezorSession
import network.minutes.hardline.hw.trezor.proto.MsgType
import network.minutes.hardline.hw.trezor.proto.PbWriter
import network.minutes.hardline.hw.trezor.util.Base58
import network.minutes.hardline.hw.trezor.util.Crypto
import network.minutes.hardline.hw.trezor.util.Hex

/**
 * Tron over Trezor.
 *
 * The transaction header and the contract are sent to the device by their
 * parameters; for a `TriggerSmartContract` the call is passed as the opaque
 * `data` it was given (`data = 4`).
 *
 * The signature the device returns is not trusted as is: `raw_data` is
 * serialised here from the same transaction, hashed, and the signature must
 * recover to the account before anything is returned. If it does not,
 * [HardwareWalletException.SignatureMismatch] is thrown.
 */
class TrezorTron(private val session: TrezorSession) {
    /**
     * Errors from this class are reported against the session's vendor.
     */
    private val vendor: HwVendor = session.vendor
    private val chain = HwChain.TRON

    fun address(path: HdPath, showOnDevice: Boolean): String {
        val resp = session.call(
            MsgType.TronGetAddress,
            PbWriter().path(1, path.indices).bool(2, showOnDevice).toByteArray(),
            intArrayOf(MsgType.TronAddress), chain,
        ).second
        return resp.string(1) ?: throw HardwareWalletException.DeviceError(vendor, "empty address")
    }

    fun sign(tx: UnsignedTx.Tron, path: HdPath): SignedTx {
        // The reference block is checked here because the same bytes go both to the device and
        // into raw_data: 2 bytes of block number and 8 bytes of block hash.
        require(tx.refBlockBytes.size == 2 && tx.refBlockHash.size == 8) { "bad reference block" }
        // Fetched without showing it on the device. It is the account the recovered signer must
        // match further down.
        val ownerAddress = address(path, false)

        // TronSignTx: which account signs and the transaction header. The
        // contract follows in its own message, expressed by its parameters.
        val sign = PbWriter()
            .path(1, path.indices)
            .bytes(2, tx.refBlockBytes)
            .bytes(3, tx.refBlockHash)
            .uint(4, tx.expirationMs)
            .uint(6, tx.timestampMs)
            .uintOpt(7, tx.feeLimitSun)
        // The reply to the header is waited for, but none of its fields are read.
        session.call(MsgType.TronSignTx, sign.toByteArray(), intArrayOf(MsgType.TronContractRequest), chain)

        val (contractType, contractMsg) = when (val c = tx.contract) {
            is UnsignedTx.TronContract.Transfer ->
                MsgType.TronTransferContract to
                    PbWriter().bytes(1, addr21(c.owner)).bytes(2, addr21(c.to)).uint(3, c.amountSun)
            is UnsignedTx.TronContract.TriggerSmart -> {
                val w = PbWriter().bytes(1, addr21(c.owner)).bytes(2, addr21(c.contractAddress))
                // A zero call value is left out, by the same rule rawData uses. If the two
                // encodings differed, the digest would differ and recovery would fail.
                if (c.callValueSun > 0) w.uint(3, c.callValueSun)
                MsgType.TronTriggerSmartContract to w.bytes(4, c.data)
            }
        }

        // The reply carries the signature in field 1.
        val signed = session.call(
            contractType, contractMsg.toByteArray(), intArrayOf(MsgType.TronSignature), chain,
        ).second
        val rs = signed.requireBytes(1, "signature", vendor)
        // 65 bytes are expected: r (32) ‖ s (32) ‖ recovery id.
        if (rs.size != 65) {
            throw HardwareWalletException.SignatureMismatch(vendor, "Tron signature length ${rs.size}")
        }

        // Cross-check: the bytes we are about to broadcast are the ones that
        // were signed, and they must belong to the account we signed with.
        val raw = rawData(tx)
        val digest = Crypto.sha256(raw)
        val r = BigInteger(1, rs.copyOfRange(0, 32))
        val s = BigInteger(1, rs.copyOfRange(32, 64))
        val recId = rs[64].toInt() and 0xff
        // Recovery ids 27 and 28 become 0 and 1. Smaller values are passed through as they are.
        val v = if (recId >= 27) recId - 27 else recId
        val recovered = Crypto.recover(digest, r, s, v)
        // The recovered key and the device address are compared as Base58Check strings. Without a
        // match nothing is returned.
        if (recovered == null || addressOf(recovered) != ownerAddress) {
            throw HardwareWalletException.SignatureMismatch(
                vendor, "Tron signer is not the account (raw_data differs?)",
            )
        }

        // Transaction { raw_data = 1, signature = 2 }.
        val signedTx = lengthDelimited(1, raw) + lengthDelimited(2, rs)
        // The digest is the SHA-256 of raw_data, hex-encoded.
        return SignedTx(chain, signedTx, Hex.enc(digest), listOf(EcdsaSig(r, s, v)))
    }

    companion object {
        // ---- minimal protobuf encoding of raw_data ----

        /** `Contract` { type, parameter = `Any`{ type_url, value } }. */
        private fun contract(type: Long, paramType: String, value: ByteArray): ByteArray {
            // The type URL is the fixed prefix plus the protobuf type name, e.g.
            // "type.googleapis.com/protocol.TransferContract".
            val any = lengthDelimited(1, ("type.googleapis.com/" + paramType).toByteArray(Charsets.UTF_8)) +
                lengthDelimited(2, value)
            return vint(1, type) + lengthDelimited(2, any)
        }

        /**
         * `TransactionRaw`: ref_block_bytes=1, ref_block_hash=4, expiration=8,
         * contract=11, timestamp=14, fee_limit=18.
         */
        fun rawData(tx: UnsignedTx.Tron): ByteArray {
            val contract = when (val c = tx.contract) {
                is UnsignedTx.TronContract.Transfer ->
                    contract(1L, "protocol.TransferContract",
                        lengthDelimited(1, addr21(c.owner)) + lengthDelimited(2, addr21(c.to)) + vint(3, c.amountSun))
                is UnsignedTx.TronContract.TriggerSmart ->
                    contract(31L, "protocol.TriggerSmartContract",
                        lengthDelimited(1, addr21(c.owner)) + lengthDelimited(2, addr21(c.contractAddress)) +
                            (if (c.callValueSun > 0) vint(3, c.callValueSun) else ByteArray(0)) +
                            lengthDelimited(4, c.data))
            }
            // Fields are emitted in ascending number order, and the digest is taken over these
            // exact bytes. For example, field 11 gets the tag (11 << 3) | 2 = 90, which is one
            // byte, 0x5a.
            return lengthDelimited(1, tx.refBlockBytes) +
                lengthDelimited(4, tx.refBlockHash) +
                vint(8, tx.expirationMs) +
                lengthDelimited(11, contract) +
                vint(14, tx.timestampMs) +
                (tx.feeLimitSun?.let { vint(18, it) } ?: ByteArray(0))
        }

        private fun vint(field: Int, value: Long): ByteArray =
            varint((field shl 3).toLong()) + varint(value)

        /**
         * Writes 7 bits per byte, low group first, with the high bit set on every byte but the
         * last. For example, 300 becomes 0xac 0x02. Because of ushr, a negative value takes 10
         * bytes.
         */
        private fun varint(value: Long): ByteArray {
            val out = ArrayList<Byte>()
            var v = value
            while (true) {
                val b = (v and 0x7fL).toInt()
                v = v ushr 7
                if (v == 0L) { out.add(b.toByte()); break }
                out.add((b or 0x80).toByte())
            }
            return out.toByteArray()
        }

        private fun lengthDelimited(field: Int, bytes: ByteArray): ByteArray =
            varint(((field shl 3) or 2).toLong()) + varint(bytes.size.toLong()) + bytes

        /** 0x41 ‖ 20-byte account, Base58Check-decoded. */
        fun addr21(t: String): ByteArray {
            val b = Base58.btc.decodeCheck(t)
            // Anything other than 21 bytes starting with 0x41 is rejected before it is encoded.
            if (b.size != 21 || b[0] != 0x41.toByte()) throw IllegalArgumentException("bad Tron address")
            return b
        }

        fun addressOf(pub: ByteArray): String =
            Base58.btc.encodeCheck(byteArrayOf(0x41) + Crypto.ethAddress(pub))
    }
}
