package network.minutes.hardline.crypto

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest

/**
 * Tron: secp256k1 keys on m/44'/195'/0'/0/index, base58check addresses (0x41 + the Ethereum-style
 * hash), and TRX and TRC-20 USDT transfers as protobuf Transactions signed over SHA-256 of their
 * raw_data.
 */
object Trx {

    private const val HARDENED = 0x80000000L
    private val USDT = decodeAddress("TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t")

    /** [transaction] is the protobuf Transaction: raw_data (field 1) and one 65-byte signature (field 2). */
    class Signed(val transaction: ByteArray)

    fun privKey(seed: ByteArray, index: Long): BigInteger =
        Bip32.derivePath(seed, longArrayOf(44L or HARDENED, 195L or HARDENED, HARDENED, 0L, index)).key

    fun addressFromPriv(priv: BigInteger): String = Base58.checkEncode(byteArrayOf(0x41) + Secp.ethAddress(priv))

    fun address(seed: ByteArray, index: Long): String = addressFromPriv(privKey(seed, index))

    /** The 21 address bytes (0x41 first); throws if [addr] is not a Tron address. */
    fun decodeAddress(addr: String): ByteArray =
        Base58.checkDecode(addr).also { require(it.size == 21 && it[0] == 0x41.toByte()) { "not a Tron address" } }

    fun signTransfer(
        key: BigInteger, to: String, sun: Long, refBlockBytes: ByteArray, refBlockHash: ByteArray,
        expiration: Long, timestamp: Long,
    ): Signed {
        val owner = byteArrayOf(0x41) + Secp.ethAddress(key)
        return sign(key, unsignedTransfer(owner, to, sun, refBlockBytes, refBlockHash, timestamp, expiration))
    }

    /** USDT transfer(to, amount) through TriggerSmartContract, with [feeLimit] sun for energy. */
    fun signTrc20(
        key: BigInteger, to: String, units: Long, refBlockBytes: ByteArray, refBlockHash: ByteArray,
        expiration: Long, timestamp: Long, feeLimit: Long,
    ): Signed {
        val owner = byteArrayOf(0x41) + Secp.ethAddress(key)
        // transfer(address,uint256)
        val data = byteArrayOf(0xa9.toByte(), 0x05, 0x9c.toByte(), 0xbb.toByte()) + ByteArray(12) +
            decodeAddress(to).copyOfRange(1, 21) + fixed32(BigInteger.valueOf(units))
        val call = bytes(1, owner) + bytes(2, USDT) + bytes(4, data)
        return sign(key, raw(refBlockBytes, refBlockHash, expiration, timestamp, 31, "TriggerSmartContract", call) +
            varintField(18, feeLimit))
    }

    /** The raw_data of a TRX transfer from [owner21], for a signature made elsewhere. */
    fun unsignedTransfer(
        owner21: ByteArray, to: String, amount: Long, refBlockBytes: ByteArray, refBlockHash: ByteArray,
        timestamp: Long, expiration: Long,
    ): ByteArray {
        require(amount > 0) { "amount" }
        val transfer = bytes(1, owner21) + bytes(2, decodeAddress(to)) + varintField(3, amount)
        return raw(refBlockBytes, refBlockHash, expiration, timestamp, 1, "TransferContract", transfer)
    }

    /** Puts r || s || recId onto [unsigned]; throws unless the signature recovers [owner]. */
    fun assembleTransfer(unsigned: ByteArray, sig65: ByteArray, owner: ByteArray): Signed {
        require(sig65.size == 65) { "signature length" }
        val rec = Secp.recover(sha256(unsigned), BigInteger(1, sig65.copyOfRange(0, 32)),
            BigInteger(1, sig65.copyOfRange(32, 64)), sig65[64].toInt() and 1)
        require(rec != null && (byteArrayOf(0x41) + rec).contentEquals(owner)) { "signature does not recover the owner" }
        return Signed(bytes(1, unsigned) + bytes(2, sig65))
    }

    private fun sign(key: BigInteger, raw: ByteArray): Signed {
        val sig = Secp.sign(sha256(raw), key)
        return Signed(bytes(1, raw) + bytes(2, fixed32(sig.r) + fixed32(sig.s) + byteArrayOf(sig.recId.toByte())))
    }

    /** raw_data: ref_block_bytes 1, ref_block_hash 4, expiration 8, contract 11, timestamp 14. */
    private fun raw(refBytes: ByteArray, refHash: ByteArray, expiration: Long, timestamp: Long, type: Int, name: String, value: ByteArray) =
        bytes(1, refBytes) + bytes(4, refHash) + varintField(8, expiration) +
            bytes(11, varintField(1, type.toLong()) + bytes(2, bytes(1, "type.googleapis.com/protocol.$name".toByteArray()) + bytes(2, value))) +
            varintField(14, timestamp)

    private fun bytes(field: Int, b: ByteArray) = varint((field shl 3 or 2).toLong()) + varint(b.size.toLong()) + b
    private fun varintField(field: Int, v: Long) = varint((field shl 3).toLong()) + varint(v)

    private fun varint(v: Long): ByteArray {
        val o = ByteArrayOutputStream()
        var x = v
        while (x and 0x7fL.inv() != 0L) { o.write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }
        o.write(x.toInt())
        return o.toByteArray()
    }

    private fun fixed32(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return if (b.size >= 32) b.copyOfRange(b.size - 32, b.size) else ByteArray(32 - b.size) + b
    }

    private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
}
