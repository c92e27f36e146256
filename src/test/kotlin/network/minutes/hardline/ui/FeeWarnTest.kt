package network.minutes.hardline.ui

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FeeWarnTest {

    @Test fun warnsOnlyAboveATenthOfTheAmount() {
        // A fee of exactly a tenth passes; just above it warns with its share, rounded up.
        assertNull(FeeWarn.share(BigDecimal("0.001"), BigDecimal("0.01")))
        assertEquals(11, FeeWarn.share(BigDecimal("0.00101"), BigDecimal("0.01")))
        // As much as the amount or more is said as a whole.
        assertEquals(100, FeeWarn.share(BigDecimal("0.02"), BigDecimal("0.01")))
        // No fee known (a token send), no warning.
        assertNull(FeeWarn.share(BigDecimal.ZERO, BigDecimal("5")))
    }
}
