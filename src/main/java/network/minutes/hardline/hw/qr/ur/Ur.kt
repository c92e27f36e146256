/*
 * Pairs a validated UR type string with its CBOR payload and compares payloads by content. The
 * constructor throws a UrException for any type isUrType rejects.
 */
package network.minutes.hardline.hw.qr.ur

/** UR scheme and type. */
class Ur @Throws(UrException::class) constructor(val type: String, val cbor: ByteArray) {
    init { if (!isUrType(type)) throw UrException("invalid UR type '$type'") }

    /**
     * Arrays are compared by content, and hashCode is built from the same content so it stays
     * consistent with equals.
     */
    override fun equals(other: Any?) =
        other is Ur && other.type == type && other.cbor.contentEquals(cbor)
    override fun hashCode() = type.hashCode() * 31 + cbor.contentHashCode()
    override fun toString() = "Ur($type, ${cbor.size} bytes)"

    companion object {
        /** Lowercase alphanumeric plus '-' (one or more). */
        fun isUrType(s: String): Boolean =
            s.isNotEmpty() && s.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }
    }
}
