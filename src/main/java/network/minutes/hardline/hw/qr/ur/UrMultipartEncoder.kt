package network.minutes.hardline.hw.qr.ur

/**
 * Encode a [Ur] as a stream of multi-part `<type>/<seq>-<total>/<bytewords>`
 * strings for QR display. The caller keeps requesting parts via
 * [nextPart] (or [partAt]) until the desired redundancy is reached.
 */
class UrMultipartEncoder(
    val ur: Ur,
    maxFragmentLength: Int,
    firstSeqNum: Long = 0L,
    minFragmentCount: Int = 10,
) {
    private val fountain = FountainEncoder(
        message = ur.cbor,
        maxFragmentLen = maxFragmentLength,
        seqNum = firstSeqNum,
        minFragmentCount = minFragmentCount,
    )

    val seqLen: Int get() = fountain.seqLen

    val isSinglePart: Boolean get() = fountain.isSinglePart

    /** The next string to display. */
    fun nextPart(): String = if (isSinglePart) {
        UrEncoder.encode(ur)
    } else {
        partString(fountain.nextPart())
    }

    /** The part at [index]. */
    fun partAt(index: Long): String = if (isSinglePart) {
        UrEncoder.encode(ur)
    } else {
        partString(fountain.part(index))
    }

    private fun partString(part: FountainPart): String {
        val body = Bytewords.encode(Bytewords.Style.MINIMAL, part.cbor())
        return "ur:${ur.type}/${part.seqNum}-${part.seqLen}/$body"
    }
}
