package network.minutes.hardline.hw.qr.registry

import java.security.SecureRandom

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/**
 * UR request id: CBOR tag 37 over a 16-byte byte string.
 */
object RequestId {
    /** Pinned by tests for deterministic id vectors. */
    @Volatile
    internal var testSource: (() -> ByteArray)? = null

    private val rnd = SecureRandom()

    private fun fresh(): ByteArray = ByteArray(16).also {
        rnd.nextBytes(it)
        // Keeps the low nibble and sets the high nibble to 4. For example, 0xAB becomes 0x4B.
        it[6] = ((it[6].toInt() and 0x0f) or 0x40).toByte() // UUID version 4
        // Sets the top two bits to 10. For example, 0xFF becomes 0xBF.
        it[8] = ((it[8].toInt() and 0x3f) or 0x80).toByte() // RFC-4122 variant
    }

    /**
     * A test source takes priority, and its bytes are returned unmasked.
     */
    fun random(): ByteArray = testSource?.invoke() ?: fresh()

    fun tagged(id: ByteArray): Cbor = Cbor.tag(Tags.UUID, Cbor.bytes(id))

    @Throws(CborException::class)
    fun read(c: Cbor): ByteArray {
        val b = c.untag(Tags.UUID).asBytes()
        // Any other length is rejected, including an empty byte string.
        if (b.size != 16) throw CborException("request id must be 16 bytes")
        return b
    }
}
