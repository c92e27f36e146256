/*
 * Parses custom slippage text into basis points and a level. Values from 0.05% to 10% are
 * accepted. Out-of-range values, more than two decimals and non-numbers throw
 * IllegalArgumentException.
 */
package network.minutes.hardline.swap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SwapMathTest {
    @Test fun customPriceProtectionIsHeldBetween0Point05And10Percent() {
        // One basis point is 0.01%, so 0.5% is 50.
        assertEquals(50, SwapMath.Slippage.parse("0.5%").bps)
        assertEquals(SwapMath.Slippage.Level.LOW, SwapMath.Slippage.parse("0.05").level)
        assertEquals(SwapMath.Slippage.Level.VERY_HIGH, SwapMath.Slippage.parse("10").level)
        for (bad in listOf("0.04", "10.01", "0.505", "half", "100000000000")) {
            assertThrows(bad, IllegalArgumentException::class.java) { SwapMath.Slippage.parse(bad) }
        }
    }
}
