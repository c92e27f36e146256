/*
 * Holds one fountain part's header and payload and converts it to and from a five-element CBOR
 * array. fromCbor checks the header ranges and reports any CBOR failure as a UrException.
 */
package network.minutes.hardline.hw.qr.ur

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/**
 * One part of a fountain-encoded message:
 * `array(seqNum, seqLen, messageLen, checksum, data)`.
 */
class FountainPart(
    val seqNum: Long,
    val seqLen: Int,
    val messageLen: Int,
    val checksum: Long,
    val data: ByteArray,
) {
    /**
     * Field order here matches the positions fromCbor reads.
     */
    fun cbor(): ByteArray = Cbor.array(
            Cbor.uint(seqNum), Cbor.uint(seqLen), Cbor.uint(messageLen),
            Cbor.uint(checksum), Cbor.bytes(data),
        ).encode()

    companion object {
        // Upper bound for messageLen accepted by fromCbor.
        const val MAX_MESSAGE = 4_194_304L  // 4 MiB cap

        @Throws(UrException::class)
        fun fromCbor(b: ByteArray): FountainPart = try {
            val arr = Cbor.decode(b).asArray()
            if (arr.size != 5) throw UrException("fountain part: wrong array size")
            val seqNum = arr[0].asLong()
            val seqLen = arr[1].asLong()
            val messageLen = arr[2].asLong()
            val checksum = arr[3].asLong()
            // seqNum and checksum must fit in 32 bits, seqLen in 1..65535 and messageLen in
            // 1..MAX_MESSAGE, so the toInt conversions below cannot overflow.
            if (seqNum !in 0..0xffff_ffffL || seqLen !in 1..0xffff ||
                messageLen !in 1..MAX_MESSAGE || checksum !in 0..0xffff_ffffL)
                throw UrException("fountain part: header out of range")
            // The payload length is not checked here; FountainDecoder.validate compares it with
            // the message length and part count.
            FountainPart(seqNum, seqLen.toInt(), messageLen.toInt(), checksum, arr[4].asBytes())
        } catch (e: CborException) {
            // Only CBOR errors are wrapped here, and the UrException thrown above passes through
            // as it is.
            throw UrException("fountain part: ${e.message}")
        }
    }

    override fun toString(): String =
        "seqNum:$seqNum, seqLen:$seqLen, messageLen:$messageLen, checksum:$checksum, data:" +
            data.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
