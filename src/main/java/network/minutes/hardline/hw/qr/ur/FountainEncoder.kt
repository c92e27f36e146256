/*
 * Splits a message into equal, zero-padded fragments and emits numbered parts in sequence. Parts
 * with seqNum 1 to seqLen each carry one fragment, and later parts carry the XOR of the subset
 * chooseFragments derives from seqNum and the checksum, so a decoder can rebuild the same subset.
 */
package network.minutes.hardline.hw.qr.ur

/** Fountain encoder. */
class FountainEncoder(
    message: ByteArray,
    maxFragmentLen: Int,
    seqNum: Long = 0,
    minFragmentCount: Int = 10,
) {
    val messageLen: Int = message.size
    val checksum: Long = Bytewords.crc32(message)
    /**
     * The fragment length comes from the message size and limits; seqLen is the number of
     * fragments it produces.
     */
    val fragmentLen: Int = FountainUtils.findNominalFragmentLength(
        messageLen, minFragmentCount, maxFragmentLen
    )
    private val fragments: List<ByteArray> = FountainUtils.partition(message, fragmentLen)

    var seqNum: Long = seqNum
        private set

    val seqLen: Int get() = fragments.size
    /**
     * True after seqLen parts have been emitted, by which point every fragment has been sent once
     * on its own.
     */
    val isComplete: Boolean get() = seqNum >= seqLen
    val isSinglePart: Boolean get() = seqLen == 1

    fun nextPart(): FountainPart {
        // Wraps at 32 bits; starting from the default 0, the first part is 1, which carries
        // fragment 0.
        seqNum = (seqNum + 1) and 0xffff_ffffL
        return part(seqNum)
    }

    fun part(seqNum: Long): FountainPart {
        val indexes = FountainUtils.chooseFragments(seqNum, seqLen, checksum)
        val mixed = ByteArray(fragmentLen)
        for (i in indexes) FountainUtils.xorInto(mixed, fragments[i])
        return FountainPart(seqNum, seqLen, messageLen, checksum, mixed)
    }
}
