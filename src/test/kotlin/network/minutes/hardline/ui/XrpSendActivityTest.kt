package network.minutes.hardline.ui

import network.minutes.hardline.hlp.XrpState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class XrpSendActivityTest {

    private val own = "rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTh"

    /** A state for [own]: sequence 5, fee 12 drops, 25 XRP held, two owned objects, the payee's [destByte]. */
    private fun state(destByte: Int) = XrpState.parse("HLS2:xrp:$own:5:12:100:25000000:2:$destByte")!!

    @Test fun aPayeeThatRequiresATagIsRefusedWithoutOne() {
        // Funded account (state 1) asking for a destination tag (flag 1).
        val s = state(1 or (1 shl 2))
        assertEquals(XrpSendActivity.Refusal.TAG_REQUIRED, XrpSendActivity.refusal(s, 1_000_000, null))
        assertNull(XrpSendActivity.refusal(s, 1_000_000, 12345))
    }

    @Test fun amountsAndReserves() {
        assertEquals(1_500_000L, XrpSendActivity.toDrops("1.5"))
        assertEquals(-1L, try { XrpSendActivity.toDrops("0.0000001") } catch (e: ArithmeticException) { -1L })
        // A payee with no account yet takes at least the base reserve.
        assertEquals(XrpSendActivity.Refusal.ACTIVATION, XrpSendActivity.refusal(state(2), 999_999, null))
        // 25 XRP less 1.4 XRP reserve (base + two objects) less the fee leaves 23.599988 XRP.
        assertNull(XrpSendActivity.refusal(state(1), 23_599_988, null))
        assertEquals(XrpSendActivity.Refusal.OVER_RESERVE, XrpSendActivity.refusal(state(1), 23_599_989, null))
    }
}
