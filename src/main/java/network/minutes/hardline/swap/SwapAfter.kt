package network.minutes.hardline.swap

import java.math.BigDecimal
import java.math.BigInteger

/**
 * Helpers for the balance after a swap and for price freshness.
 */
object SwapAfter {
    const val PRICE_LIFE_S = 300L
    const val PRICE_MARGIN_S = 20L
    const val REVIEW_S = 30L
    const val TYPICAL_SWAP_DIGITS = 270

    private val ZERO: BigInteger = BigInteger.ZERO

    /** Balance after adding [delta] and taking [fee], never below zero. */
    @JvmStatic
    fun estimate(before: BigDecimal, delta: BigDecimal, fee: BigDecimal?): BigDecimal =
        before.add(delta).subtract(fee ?: BigDecimal.ZERO)
            .max(BigDecimal.ZERO)
            .stripTrailingZeros()

    /** Wei string as native units (18 decimals); null for missing, malformed or non-positive input. */
    @JvmStatic
    fun feeNative(compactValue: String?): BigDecimal? {
        // Zero and negative fees count as missing, like unparsable text.
        val value = compactValue?.toBigIntegerOrNull()?.takeIf { it.signum() > 0 }
            ?: return null
        // 18 decimal places: 1500000000000000 wei gives 0.0015.
        return value.toBigDecimal().movePointLeft(18)
    }

    /**
     * True when the creation time is unset or in the future, or when the elapsed seconds plus
     * the review time and [typicalSwapDigits] exceed the price life less the margin.
     */
    @JvmStatic
    fun needsNewPrice(createdMs: Long, nowMs: Long, typicalSwapDigits: Int): Boolean =
        createdMs <= 0L || createdMs > nowMs ||
            (nowMs - createdMs) / 1000L + REVIEW_S + typicalSwapDigits >
                /**
                 * Elapsed time is truncated to whole seconds. With 100 digits, 150 s elapsed gives
                 * 150+30+100 = 280, still fresh; 151 s needs a new price.
                 */
                PRICE_LIFE_S - PRICE_MARGIN_S
}
