/*
 * Runs a full Noise XX handshake between an initiator and a responder with fixed static keys and
 * fixed ephemeral randomness, and requires each of the three messages to match expected bytes.
 * Messages must alternate write and read in XX order (initiator, responder, initiator) before
 * split gives the transport ciphers. The final round trip shows that split's first cipher matches
 * on both sides, so what one encrypts the other decrypts.
 */
package network.minutes.hardline.hw.bitbox02.noise

import java.security.SecureRandom
import network.minutes.hardline.hw.ledger.util.Bytes
import org.junit.Assert.assertEquals
import org.junit.Test

/** The pairing stand-in speaks the app's own Noise code, so this holds it to the published XX test vector. */
class NoiseXXTest {
    /**
     * Fills every request with the same bytes, so each side's ephemeral key is fixed; b must be no
     * longer than the requested array.
     */
    private class Fixed(private val b: ByteArray) : SecureRandom() {
        override fun nextBytes(bytes: ByteArray) { b.copyInto(bytes) }
    }

    @Test fun handshakeMatchesTheTestVector() {
        val name = "Noise_XX_25519_ChaChaPoly_SHA256".toByteArray()
        // true selects the initiator role. Byte-run keys and randomness make every output
        // reproducible.
        val i = NoiseXX(true, ByteArray(32) { it.toByte() }, name, Fixed(ByteArray(32) { (0x20 + it).toByte() }))
        val r = NoiseXX(false, ByteArray(32) { (1 + it).toByte() }, name, Fixed(ByteArray(32) { (0x41 + it).toByte() }))
        val m0 = i.writeMessage().also { r.readMessage(it) }
        val m1 = r.writeMessage().also { i.readMessage(it) }
        val m2 = i.writeMessage().also { r.readMessage(it) }
        assertEquals("358072d6365880d1aeea329adf9121383851ed21a28e3b75e965d0d2cd166254", Bytes.hex(m0))
        assertEquals("64b101b1d0be5a8704bd078f9895001fc03e8e9f9522f188dd128d9846d484663414af878d3e46a2f58911a816d6e834" +
            "6d4ea17a6f2a0bb4ef4ed56c133cff4560a34e36ea82109f26cf2e5a5caf992b608d55c747f615e5a3425a7a19eefb8f", Bytes.hex(m1))
        assertEquals("87f864c11ba449f46a0a4f4e2eacbb7b0457784f4fca1937f572c93603e9c4d97e5ea11b16f3968710b23a3be3202dc1" +
            "b5e1ce3c963347491e74f5c0768a9b42", Bytes.hex(m2))
        assertEquals("yellowsubmarine", String(r.split().first.decrypt(i.split().first.encrypt("yellowsubmarine".toByteArray()))))
    }
}
