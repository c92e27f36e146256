package network.minutes.hardline.hw.qr.ur

import network.minutes.hardline.hw.qr.cbor.Cbor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class FountainDecoderTest {
    @Test fun multipartRoundTripsFromMixedParts() {
        // java.util.Random: kotlin.random looks for android.os.Build on the plain JVM, and the
        // failed load of that class breaks every Robolectric test that runs later in the JVM.
        val ur = Ur("bytes", Cbor.bytes(ByteArray(900).also { java.util.Random(5).nextBytes(it) }).encode())
        val enc = UrMultipartEncoder(ur, 100)
        val dec = UrDecoder(setOf("bytes"))
        // Starts past the simple parts, so every fragment comes out of xor-mixed parts.
        var seq = enc.seqLen + 1L
        while (dec.receivePart(enc.partAt(seq++).uppercase()) != UrDecoder.Outcome.COMPLETE)
            check(seq < 20L * enc.seqLen)
        assertEquals(10, enc.seqLen)
        assertArrayEquals(ur.cbor, dec.result!!.cbor)
    }
}
