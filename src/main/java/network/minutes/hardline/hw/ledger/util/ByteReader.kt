package network.minutes.hardline.hw.ledger.util

/** Reads a device reply front to back; reading past the end throws. */
class ByteReader(private val buf: ByteArray, private var offset: Int = 0) {
    fun u8(): Int = buf[offset++].toInt() and 0xFF

    fun take(n: Int): ByteArray = buf.copyOfRange(offset, offset + n).also { offset += n }

    /** A Bitcoin CompactSize. */
    fun varint(): Long = Bytes.readVarint(buf, offset).let { (v, n) -> offset += n; v }

    fun rest(): ByteArray = take(buf.size - offset)
}
