package network.minutes.hardline.hw.qr.btc

/** Content-equality wrapper for byte array keys. */
class ByteArrayKey(val bytes: ByteArray) {
    /**
     * Arrays compare by identity, so this compares content instead. Do not mutate bytes while it
     * is used as a key.
     */
    override fun equals(other: Any?): Boolean =
        other is ByteArrayKey && other.bytes.contentEquals(bytes)

    override fun hashCode(): Int = bytes.contentHashCode()
}
