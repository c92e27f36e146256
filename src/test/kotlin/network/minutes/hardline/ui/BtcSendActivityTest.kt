package network.minutes.hardline.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BtcSendActivityTest {

    @Test fun amountAndPayeeRules() {
        assertEquals(150_000_000L, BtcSendActivity.toSats("1.5"))
        // Finer than a satoshi is refused, never rounded.
        assertTrue(runCatching { BtcSendActivity.toSats("0.000000001") }.isFailure)
        assertTrue(BtcSendActivity.plausibleAddress("bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu"))
        // A Litecoin address is not a Bitcoin payee.
        assertFalse(BtcSendActivity.plausibleAddress("ltc1qjmxnz78nmc8nq77wuxh25n2es7rzm5c2rkk4wh"))
    }
}
