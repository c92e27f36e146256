/*
 * Checks TopUpCall's dial-string format in both directions. parse reads a line's digit reply as a
 * credit or as the refusal of one payment. frame builds a request from chain id, 20-byte address
 * and call-back number, sealed with a CRC-16. Frames for an unsupported chain or a wrong-length
 * address come back null.
 */
package network.minutes.hardline.hlp

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TopUpCallTest {

    @Test fun theLinesReplyReadsAsCreditOrARefusalOfOnePayment() {
        // Spaces and the leading + are ignored. After 8003, kind 1 with 001234 is a credit of
        // 1234, and kind 2 with 654321 below is a refusal.
        assertEquals(TopUpCall.Result.Credited(1234), TopUpCall.parse("+00 8003 1001234"))
        val failed = TopUpCall.parse("80032654321") as TopUpCall.Result.Failed
        // The refusal names its payment by the txid modulo 10^6.
        assertTrue(failed.matches("0x" + BigInteger("77654321").toString(16)))
        // 77654320 leaves remainder 654320, so it must not match.
        assertFalse(failed.matches("0x" + BigInteger("77654320").toString(16)))
        // Rejected in turn: one digit short, unknown kind 3, a different prefix and empty input.
        for (other in listOf("8003100123", "80033001234", "80091001234", "")) assertNull(other, TopUpCall.parse(other))
    }

    @Test fun theRequestCarriesChainAddressAndCallBackNumberUnderItsCrc() {
        val f = TopUpCall.frame(8453, ByteArray(20) { 1 }, "+1 555-0100")!!
        // The expected prefix pins the field order: *87, the call-back field, chain 8453
        // zero-padded to seven digits, then the address field.
        assertTrue(f, f.startsWith("*87" + "10815550100" + "0008453" + "020"))
        // The CRC covers everything between the leading * and the last six characters, written as
        // five decimal digits before one final character.
        assertEquals(String.format("%05d", Hlp.crc16(f.substring(1, f.length - 6))), f.substring(f.length - 6, f.length - 1))
        // Chain 56 is refused even with a 20-byte address, and a 19-byte address is refused on
        // chain 8453.
        assertNull(TopUpCall.frame(56, ByteArray(20), "5550100"))
        assertNull(TopUpCall.frame(8453, ByteArray(19), "5550100"))
    }
}
