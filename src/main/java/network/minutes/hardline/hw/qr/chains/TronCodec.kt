/*
 * Hand-encodes Tron transactions in protobuf wire format and converts between Tron addresses and
 * public keys. varint, field and vfield write tags and values, contract wraps a contract body with
 * its numeric type and type URL, rawData assembles `raw_data` from these, and signed appends the
 * 65-byte signature. addr21 and address read and write the 0x41-prefixed Base58Check form.
 */
package network.minutes.hardline.hw.qr.chains

import kotlin.text.Charsets
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.qr.util.Base58
import network.minutes.hardline.hw.qr.util.Crypto

object TronCodec {

    /**
     * Emits 7 bits per byte, lowest first, with 0x80 set on every byte but the last; 300 gives
     * 0xAC 0x02. Because of ushr, a negative value is treated as unsigned and takes ten bytes.
     */
    private fun varint(n: Long): ByteArray {
        val o = ArrayList<Byte>()
        var v = n
        while (true) { val b = (v and 0x7f).toInt(); v = v ushr 7; if (v == 0L) { o.add(b.toByte()); break } else o.add((b or 0x80).toByte()) }
        return o.toByteArray()
    }

    /**
     * Wire type 2 (length-delimited): the tag is f shl 3 or 2, then the length, then the bytes, so
     * field(1, 2 bytes) starts 0x0A 0x02.
     */
    private fun field(f: Int, data: ByteArray): ByteArray =
        varint(((f shl 3) or 2).toLong()) + varint(data.size.toLong()) + data

    /**
     * Wire type 0 (varint), so the tag is just f shl 3; vfield(8, n) starts 0x40.
     */
    private fun vfield(f: Int, n: Long): ByteArray = varint((f shl 3).toLong()) + varint(n)

    /**
     * Field 2 is a nested message holding the type URL as field 1 and the contract body as field
     * 2.
     */
    private fun contract(type: Long, name: String, value: ByteArray): ByteArray =
        vfield(1, type) + field(2, field(1, ("type.googleapis.com/" + name).toByteArray(Charsets.UTF_8)) + field(2, value))

    /**
     * Only a checksummed 21-byte payload starting with 0x41 passes.
     */
    fun addr21(t: String): ByteArray {
        val d = Base58.btc.decodeCheck(t)
        require(d.size == 21 && d[0] == 0x41.toByte()) { "bad Tron address" }
        return d
    }

    /**
     * Output is the same form addr21 reads back, and it is what proveTron compares with the
     * account address.
     */
    fun address(pub: ByteArray): String =
        Base58.btc.encodeCheck(byteArrayOf(0x41) + Crypto.ethAddress(pub))

    /** Contract owner's address, for the account check. */
    fun owner(tx: UnsignedTx.Tron): String = when (val c = tx.contract) {
        is UnsignedTx.TronContract.Transfer -> c.owner
        is UnsignedTx.TronContract.TriggerSmart -> c.owner
    }

    /**
     * The transaction's `raw_data` protobuf: `ref_block_bytes`(1),
     * `ref_block_hash`(4), `expiration`(8), `contract`(11), `timestamp`(14)
     * and, when set, `fee_limit`(18). TRX is a `TransferContract` (type 1),
     * a contract call a `TriggerSmartContract` (type 31).
     */
    fun rawData(tx: UnsignedTx.Tron): ByteArray {
        // The reference block fields must be exactly 2 and 8 bytes.
        require(tx.refBlockBytes.size == 2 && tx.refBlockHash.size == 8) { "bad reference block" }
        // A callValueSun of zero or less writes no field 3.
        val contract = when (val c = tx.contract) {
            is UnsignedTx.TronContract.Transfer -> contract(
                1, "protocol.TransferContract",
                field(1, addr21(c.owner)) + field(2, addr21(c.to)) + vfield(3, c.amountSun),
            )
            is UnsignedTx.TronContract.TriggerSmart -> contract(
                31, "protocol.TriggerSmartContract",
                field(1, addr21(c.owner)) + field(2, addr21(c.contractAddress)) +
                    (if (c.callValueSun > 0) vfield(3, c.callValueSun) else byteArrayOf()) +
                    field(4, c.data),
            )
        }
        // Fields are written in ascending field-number order.
        return field(1, tx.refBlockBytes) + field(4, tx.refBlockHash) +
            vfield(8, tx.expirationMs) + field(11, contract) + vfield(14, tx.timestampMs) +
            // fee_limit is written only when set.
            (tx.feeLimitSun?.let { vfield(18, it) } ?: byteArrayOf())
    }

    /** `Transaction{ RawData raw_data(1), bytes signature(2) }`. */
    fun signed(raw: ByteArray, sig65: ByteArray): ByteArray = field(1, raw) + field(2, sig65)
}
