package network.minutes.hardline.hw.ledger.chains

import kotlin.comparisons.compareBy
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.ledger.crypto.Base58
import network.minutes.hardline.hw.ledger.util.Bytes

/**
 * Canonical serialization of an XRP Payment: [paymentFields] builds the fields,
 * [serialize] writes them sorted by (type, field).
 */
object XrpCodec {

    /** "STX\0", the signing prefix. */
    val STX = byteArrayOf(0x53, 0x54, 0x58, 0x00)

    /**
     * One serialized field. value already holds its final bytes, including any length prefix, and
     * serialize only prepends the field id.
     */
    class Field(val type: Int, val field: Int, val value: ByteArray)

    // Field id: type and field code packed into one, two or three bytes.
    private fun fieldId(type: Int, field: Int): ByteArray = when {
        // Both codes below 16 share one byte, type in the high nibble. For example, type 1 and
        // field 2 give 0x12.
        type < 16 && field < 16 -> byteArrayOf(((type shl 4) or field).toByte())
        // For example, type 2 and field 27 give 0x20 0x1B.
        type < 16 -> byteArrayOf((type shl 4).toByte(), field.toByte())
        // The low nibble is left 0 here, and the type goes in the trailing byte.
        field < 16 -> byteArrayOf(field.toByte(), type.toByte())
        else -> byteArrayOf(0, type.toByte(), field.toByte())
    }

    /** VariableLength length prefix. Single byte suffices below 193. */
    fun vl(b: ByteArray): ByteArray {
        require(b.size <= 192) { "VL > 192 not needed here" }
        // A 33-byte key gets the prefix 0x21, and a 20-byte account id gets 0x14.
        return byteArrayOf(b.size.toByte()) + b
    }

    /** The 20-byte account id behind an XRP address. */
    fun accountId(address: String): ByteArray {
        val decoded = Base58.xrp.checkDecode(address)
        // A valid address decodes to one 0x00 version byte followed by the 20-byte id.
        require(decoded.size == 21 && decoded[0] == 0x00.toByte()) { "bad XRP address" }
        return decoded.copyOfRange(1, 21)
    }

    /** The fields a [UnsignedTx.Xrp] serializes to, before sorting. */
    fun paymentFields(tx: UnsignedTx.Xrp, pub33: ByteArray, account: ByteArray): List<Field> {
        val fields = mutableListOf(
            Field(1, 2, Bytes.be16(0)),                              // TransactionType = Payment
            Field(2, 2, Bytes.be32(tx.flags)),
            Field(2, 4, Bytes.be32(tx.sequence)),
            Field(6, 1, amount(tx.amountDrops)),
            Field(6, 8, amount(tx.feeDrops)),
            Field(7, 3, vl(pub33)),                                  // SigningPubKey
            Field(8, 1, vl(account)),                                // Account
            Field(8, 3, vl(accountId(tx.destination))),              // Destination
        )
        // Optional fields are appended in any order, because serialize sorts them.
        tx.lastLedgerSequence?.let { fields.add(Field(2, 27, Bytes.be32(it))) }
        tx.destinationTag?.let { fields.add(Field(2, 14, Bytes.be32(it))) }
        return fields
    }

    /** An XRP amount: bit 62 set (positive), low 62 bits the drops value. */
    private fun amount(value: Long): ByteArray {
        // A negative value would set bit 63 and corrupt the amount encoding.
        require(value >= 0)
        // For example, 1,000,000 drops encodes as 0x40000000000F4240.
        return Bytes.be64(value or (1L shl 62))
    }

    /** Serialize sorted by (type, field). */
    fun serialize(fields: List<Field>): ByteArray {
        // The sort is stable, so fields with the same (type, field) keep their list order.
        val sorted = fields.sortedWith(compareBy({ it.type }, { it.field }))
        var out = ByteArray(0)
        for (f in sorted) out += fieldId(f.type, f.field) + f.value
        return out
    }

}
