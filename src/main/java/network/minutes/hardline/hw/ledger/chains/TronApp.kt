/*
 * Drives the Ledger Tron app over a Transport. getAccount reads a key and an address and checks
 * that they match. sign and signMessage both call getAccount first, so each returned signature can
 * be checked against that account's key. sign builds the protobuf raw_data with the companion
 * encoders, streams it in frames of up to 255 bytes, and wraps it with the 65-byte signature.
 * signMessage frames a length-prefixed message and recovers v from a keccak hash of the prefixed
 * preimage.
 */
package network.minutes.hardline.hw.ledger.chains

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import network.minutes.hardline.hw.core.EcdsaSig
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.ledger.Ledger
import network.minutes.hardline.hw.ledger.ledgerBytes
import network.minutes.hardline.hw.ledger.apdu.Apdu
import network.minutes.hardline.hw.ledger.crypto.Base58
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.crypto.Secp256k1
import network.minutes.hardline.hw.ledger.transport.Transport
import network.minutes.hardline.hw.ledger.util.ByteReader
import network.minutes.hardline.hw.ledger.util.Bytes

/**
 * Tron via the Ledger Tron app: the host sends the raw_data bytes and the app hashes and signs them.
 */
class TronApp(private val t: Transport) {
    /**
     * Label passed to Apdu.call, Ledger.error and BlindSigningRequired, so errors name this app.
     */
    private val app = "Tron"

    /**
     * P1 is 0x01 when confirm is set and 0x00 otherwise. The response holds two fields, each
     * prefixed with a u8 length: the key first, then the ASCII address. The address is rebuilt
     * from the key, and a device that returns a pair that doesn't match is rejected. Only the
     * compressed key is stored.
     */
    @Throws(HardwareWalletException.SignatureMismatch::class)
    fun getAccount(path: HdPath, confirm: Boolean): HwAccount {
        val resp = Apdu.call(t, app, 0xE0, 0x02,
            if (confirm) 0x01 else 0x00, 0x00, path.ledgerBytes())
        val r = ByteReader(resp)
        val pub = r.take(r.u8())
        val addr = String(r.take(r.u8()), Charsets.US_ASCII)
        if (addr != addressOf(pub)) throw Ledger.mismatch("Tron address and key disagree")
        return HwAccount(HwChain.TRON, path, addr, Secp256k1.compress(pub))
    }

    fun sign(tx: UnsignedTx.Tron, path: HdPath): SignedTx {
        // The account is fetched without on-device confirmation, both to check the owner and to
        // supply the key that v is recovered against.
        val account = getAccount(path, confirm = false)
        // The when covers exactly two contract kinds. A new kind needs a branch here and in
        // rawData.
        val owner = when (val c = tx.contract) {
            is UnsignedTx.TronContract.Transfer -> c.owner
            is UnsignedTx.TronContract.TriggerSmart -> c.owner
        }
        if (owner != account.address) {
            throw HardwareWalletException.InvalidData(Ledger.V, "the Tron owner is not this Ledger account")
        }
        val rawData = rawData(tx)
        val payload = path.ledgerBytes()
        // Only the first frame carries the path, so it has room for 255 minus the path's size. If
        // the path encodes to 21 bytes, a 500-byte rawData splits into frames of 234, 255 and 11
        // bytes.
        val maxFirst = 255 - payload.size
        val chunks = if (rawData.size <= maxFirst) listOf(rawData) else {
            listOf(rawData.copyOfRange(0, maxFirst)) + Bytes.chunks(rawData.copyOfRange(maxFirst, rawData.size), 255)
        }
        var sig = byteArrayOf()
        chunks.forEachIndexed { i, chunk ->
            val (p1, data) = when {
                chunks.size == 1 -> 0x10 to (payload + chunk)
                i == 0           -> 0x00 to (payload + chunk)
                i == chunks.size - 1 -> 0x90 to chunk
                else             -> 0x80 to chunk
            }
            // Apdu.send returns the status instead of throwing, so the three statuses listed below
            // can be mapped to BlindSigningRequired.
            val resp = Apdu.send(t, 0xE0, 0x04, p1, 0x00, data)
            if (!resp.ok) throw when (resp.sw) {
                0x6A8B, 0x6A8C, 0x6A8D -> HardwareWalletException.BlindSigningRequired(Ledger.V, app)
                else -> Ledger.error(resp.sw, app)
            }
            // Each response overwrites sig, so only the final frame's data is used as the
            // signature.
            sig = resp.data
        }
        // The SHA-256 of rawData is both the hash that v is recovered against and the hex id in
        // the result.
        val hash = Hashes.sha256(rawData)
        // The first 32 bytes are read as unsigned big-endian r, and the next 32 as s.
        val r = BigInteger(1, sig.copyOfRange(0, 32))
        val s = BigInteger(1, sig.copyOfRange(32, 64))
        // v must be 0 or 1 for the account key, and s must be low, or the signature is rejected.
        val v = Secp256k1.recId(hash, r, s, account.publicKey!!)
        if (v !in 0..1 || !Secp256k1.isLowS(s)) throw Ledger.mismatch("Tron signature does not recover the owner")
        // v stays 0 or 1 here, unlike signMessage, which adds 27.
        val raw = Bytes.toFixed(r, 32) + Bytes.toFixed(s, 32) + byteArrayOf(v.toByte()) // 65 bytes r||s||v
        // Transaction{ raw_data = 1, signature = 2 }.
        val tx2 = ld(1, rawData) + ld(2, raw)
        return SignedTx(HwChain.TRON, tx2, Bytes.hex(hash), listOf(EcdsaSig(r, s, v)))
    }

    /**
     * signMessage (INS 0x08). Data is the bip32 path, then a four-byte big-endian length, then the
     * message, sent as a single 0x10 frame or as 0x00 and then 0x80 frames. Status 0x6A8C becomes
     * BlindSigningRequired. The app prefixes the message with the Tron message header and keccaks it,
     * so we hash the same preimage to recover v; the result is 65 bytes r||s||v with v as 27 or 28.
     */
    fun signMessage(message: ByteArray, path: HdPath): ByteArray {
        val pub = getAccount(path, confirm = false).publicKey!!
        val payload = path.ledgerBytes() + Bytes.be32(message.size) + message
        // Here the whole payload, path included, is split evenly into 255-byte frames. P1 is 0x10
        // for a lone frame, 0x00 for the first, and 0x80 for every later frame, including the
        // last.
        val chunks = Bytes.chunks(payload, 255)
        var sig = byteArrayOf()
        chunks.forEachIndexed { i, chunk ->
            val p1 = when { chunks.size == 1 -> 0x10; i == 0 -> 0x00; else -> 0x80 }
            val resp = Apdu.send(t, 0xE0, 0x08, p1, 0x00, chunk)
            if (!resp.ok) throw if (resp.sw == 0x6A8C)
                HardwareWalletException.BlindSigningRequired(Ledger.V, app) else Ledger.error(resp.sw, app)
            sig = resp.data
        }
        // Fewer than 64 bytes cannot hold r and s.
        if (sig.size < 64) throw Ledger.mismatch("Tron message signature length")
        val r = BigInteger(1, sig.copyOfRange(0, 32))
        val s = BigInteger(1, sig.copyOfRange(32, 64))
        // The length is written as decimal text, so a 12-byte message ends the header with "12".
        val header = "\u0019TRON Signed Message:\n${message.size}".toByteArray(Charsets.UTF_8)
        var v = Secp256k1.recId(Hashes.keccak256(header + message), r, s, pub)
        if (v !in 0..1) throw Ledger.mismatch("Tron message signature does not verify")
        return Bytes.toFixed(r, 32) + Bytes.toFixed(s, 32) + byteArrayOf((v + 27).toByte())
    }

    companion object {
        /** RAW_DATA: ref_block_bytes=1, ref_block_hash=4, expiration=8, contract=11, timestamp=14, fee_limit=18. */
        fun rawData(tx: UnsignedTx.Tron): ByteArray {
            // TriggerSmart leaves out field 3 when the call value is zero or below. The contract
            // type numbers passed are 1 and 31.
            val contract = when (val c = tx.contract) {
                is UnsignedTx.TronContract.Transfer -> contract(1, "protocol.TransferContract",
                    ld(1, addr21(c.owner)) + ld(2, addr21(c.to)) + vint(3, c.amountSun))
                is UnsignedTx.TronContract.TriggerSmart -> contract(31, "protocol.TriggerSmartContract",
                    ld(1, addr21(c.owner)) + ld(2, addr21(c.contractAddress)) +
                        (if (c.callValueSun > 0) vint(3, c.callValueSun) else byteArrayOf()) +
                        ld(4, c.data))
            }
            // Fields are appended in ascending field-number order. fee_limit is left out entirely
            // when it is null.
            return ld(1, tx.refBlockBytes) + ld(4, tx.refBlockHash) +
                vint(8, tx.expirationMs) + ld(11, contract) + vint(14, tx.timestampMs) +
                (tx.feeLimitSun?.let { vint(18, it) } ?: byteArrayOf())
        }

        /** Transaction.Contract { type=1 (enum), parameter=2 (Any) }. */
        private fun contract(type: Long, typeName: String, value: ByteArray): ByteArray =
            vint(1, type) + ld(2,
                ld(1, "type.googleapis.com/$typeName".toByteArray()) + ld(2, value))

        /** A length-delimited protobuf field. */
        private fun ld(field: Int, bytes: ByteArray): ByteArray =
            varint((field shl 3 or 2).toLong()) + varint(bytes.size.toLong()) + bytes

        /**
         * The tag's low three bits are 0, which is the varint wire type.
         */
        private fun vint(field: Int, value: Long): ByteArray = varint((field shl 3).toLong()) + varint(value)

        /**
         * Writes 7-bit groups with the low group first, and sets the high bit on every byte except
         * the last. For 300: 300 and 0x7F is 0x2C, and v becomes 2, so 0xAC is written; then 0x02
         * ends it. Zero yields a single 0x00. Because of ushr, a negative value takes ten bytes.
         */
        private fun varint(initial: Long): ByteArray {
            val os = ByteArrayOutputStream()
            var v = initial
            while (true) {
                val b = (v and 0x7F).toInt()
                v = v ushr 7
                if (v == 0L) { os.write(b); return os.toByteArray() }
                os.write(b or 0x80)
            }
        }

        /** Decode "T..." → the 21-byte address-with-0x41-prefix the contract data uses. */
        fun addr21(a: String): ByteArray {
            val body = Base58.btc.checkDecode(a)
            // An address that is not 21 bytes starting with 0x41 fails require with
            // IllegalArgumentException.
            require(body.size == 21 && body[0] == 0x41.toByte()) { "bad Tron address" }
            return body
        }

        /**
         * Base58check with the btc alphabet over 0x41 followed by Secp256k1.ethAddress(pub).
         * getAccount compares the device's address against this value.
         */
        fun addressOf(pub: ByteArray) = Base58.btc.checkEncode(byteArrayOf(0x41) + Secp256k1.ethAddress(pub))
    }
}
