package network.minutes.hardline.hw.qr.ur

/** Encoding utility for single-part URs (no fountain layer). */
object UrEncoder {
    fun encode(ur: Ur): String =
        "ur:${ur.type}/${Bytewords.encode(Bytewords.Style.MINIMAL, ur.cbor)}"
}
