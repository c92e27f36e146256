package network.minutes.hardline.swap

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode

/**
 * Pure swap arithmetic, so the numbers a person is asked to approve are computed in one place.
 */
object SwapMath {

    private val TEN_K: BigInteger = BigInteger.valueOf(10_000L)

    /**
     * Rounds down, so the minimum never exceeds the slippage bound. For example, 1_000_000 at 50
     * bps gives 1_000_000 * 9950 / 10000 = 995_000.
     */
    fun minGross(quoteGross: BigInteger, slippageBps: Int): BigInteger {
        require(quoteGross.signum() > 0) { "quote must be positive" }
        require(slippageBps in Slippage.MIN_BPS..Slippage.MAX_BPS) { "slippage out of bounds" }
        return quoteGross * BigInteger.valueOf((10_000 - slippageBps).toLong()) /
            TEN_K
    }

    /** The cut at a given gross amount and fee. Rounds down. */
    fun feeOn(received: BigInteger, feeBps: Int): BigInteger =
        received * BigInteger.valueOf(feeBps.toLong()) / TEN_K
    /**
     * Rounds down, unlike minNet, which rounds the fee up.
     */
    fun expectedFee(quoteGross: BigInteger, feeBps: Int): BigInteger = feeOn(quoteGross, feeBps)

    fun expectedNet(quoteGross: BigInteger, feeBps: Int): BigInteger =
        quoteGross - feeOn(quoteGross, feeBps)

    /**
     * The slippage-protected gross reduced by the fee, with the fee rounded up so the result
     * never overstates what the person receives.
     */
    fun minNet(minGross: BigInteger, feeBps: Int): BigInteger {
        val cut = minGross * BigInteger.valueOf(feeBps.toLong())
        // Ceiling division. 995_001 at 30 bps gives a cut of 29_850_030, so the fee is 2_986
        // rather than the floored 2_985.
        val ceiled = (cut + TEN_K - BigInteger.ONE) / TEN_K
        return minGross - ceiled
    }

    /** The most the network fee can reach: the gas limit times the maximum fee per gas. */
    fun maxNetworkFeeWei(gasLimit: Long, maxFeeWei: BigInteger): BigInteger =
        BigInteger.valueOf(gasLimit) * maxFeeWei

    /** How far the rate has moved from the previous one, in bps; positive means the rate fell. */
    fun driftBps(prevRateOutPerIn: BigDecimal, nowRateOutPerIn: BigDecimal): Int =
        prevRateOutPerIn
            .subtract(nowRateOutPerIn)
            .multiply(BigDecimal(10_000))
            .divide(prevRateOutPerIn, 0, RoundingMode.HALF_UP)
            .toInt()

    // Age of a quote in seconds: aging after two minutes, expired after five.
    fun age(ageSeconds: Long): Age = when {
        // Exactly 300 s is still AGING, and exactly 120 s is still FRESH.
        ageSeconds > 300 -> Age.EXPIRED
        ageSeconds > 120 -> Age.AGING
        else -> Age.FRESH
    }

    enum class Age { FRESH, AGING, EXPIRED }

    fun ageText(ageSeconds: Long): String = when {
        // An age of 0 shows as "1 s". Ages from 120 to 179 show "2 minutes" because the division
        // is integer.
        ageSeconds < 60 -> "from ${maxOf(ageSeconds, 1)} s ago"
        ageSeconds < 120 -> "from 1 minute ago"
        else -> "from ${ageSeconds / 60} minutes ago"
    }

    /**
     * The bounds the gas limit is clamped to, per route, scaled by the chain's gas scale.
     */
    enum class Route(val floor: Long, val ceiling: Long) {
        SINGLE(270_000L, 500_000L),
        TWO_HOP(350_000L, 700_000L),
        WRAP(45_000L, 80_000L),
        APPROVE(70_000L, 120_000L),
    }

    /**
     * Multiplies the estimate by 1600, then clamps it to the route's bounds times gasScale. An
     * estimate of 200 on SINGLE with gasScale 1 gives 320_000. A negative gasScale makes floor
     * exceed ceiling, and coerceIn throws.
     */
    fun gasLimit(
        route: Route,
        estimate: Long,
        chain: SwapChains.Chain,
    ): Long = (estimate * 8000 / 5).coerceIn(route.floor * chain.gasScale, route.ceiling * chain.gasScale)

    /** Price impact level for a given impact in bps. */
    fun impact(impactBps: Int): Impact = when {
        // Exactly 1500 bps is VERY_HIGH, not BLOCKED.
        impactBps > 1500 -> Impact.BLOCKED
        impactBps >= 300 -> Impact.VERY_HIGH
        impactBps >= 100 -> Impact.HIGH
        else -> Impact.OK
    }

    enum class Impact { OK, HIGH, VERY_HIGH, BLOCKED }

    fun pct(bps: Int): String =
        BigDecimal(bps).movePointLeft(2).stripTrailingZeros().toPlainString() + "%"

    fun rate(amountIn: BigInteger, inDecimals: Int, quoteGross: BigInteger, outDecimals: Int): String {
        val input = BigDecimal(amountIn).movePointLeft(inDecimals)
        val output = BigDecimal(quoteGross).movePointLeft(outDecimals)
        // Truncates to six significant digits. An amountIn of zero makes divide throw
        // ArithmeticException.
        return output.divide(input, MathContext(6, RoundingMode.DOWN))
            .stripTrailingZeros().toPlainString()
    }

    /**
     * A USD stablecoin pair quoted outside a 3 percent band is treated as a bad route, not a price.
     */
    fun stablePairLooksWrong(
        amountIn: BigInteger,
        inDecimals: Int,
        quoteGross: BigInteger,
        outDecimals: Int,
    ): Boolean {
        val input = BigDecimal(amountIn).movePointLeft(inDecimals)
        val output = BigDecimal(quoteGross).movePointLeft(outDecimals)
        // The band is inclusive, so ratios of exactly 0.97 and 1.03 pass. An amountIn of zero
        // throws.
        val ratio = output.divide(input, MathContext(12))
        return ratio < BigDecimal("0.97") || ratio > BigDecimal("1.03")
    }

    object Slippage {
        /** The lowest slippage a person may set. */
        const val MIN_BPS = 5

        /** The highest slippage a person may set. */
        const val MAX_BPS = 1000

        val PRESETS = listOf(10, 50, 100)

        const val AUTO_STABLE = 10

        const val AUTO = 50

        /**
         * The default for a pair: tighter when both sides are USD stablecoins.
         */
        fun auto(symIn: String, symOut: String): Int =
            if (symIn.uppercase() in SwapTokens.STABLE_USD && symOut.uppercase() in SwapTokens.STABLE_USD) AUTO_STABLE else AUTO

        data class Check(val bps: Int, val level: Level, val message: String?)
        enum class Level { OK, LOW, HIGH, VERY_HIGH }

        fun check(bps: Int): Check = when {
            // Catches the values from MIN_BPS up to 9 bps, which may be set but are below the
            // lowest preset.
            bps < PRESETS[0] -> Check(bps, Level.LOW, "Very low. The call takes about a minute, and the price may move in that time. This swap may not go through.")
            bps > 300 -> Check(bps, Level.VERY_HIGH, "Very wide price protection. The swap could give you up to ${pct(bps)} less than the price shown.")
            bps > 100 -> Check(bps, Level.HIGH, "You may get up to ${pct(bps)} less than the price shown.")
            else -> Check(bps, Level.OK, null)
        }

        /** Parse "0.5" or "0.5%" into bps, strictly, and check it. */
        fun parse(percentText: String): Check {
            val p = try {
                BigDecimal(percentText.trim().removeSuffix("%"))
            } catch (e: Exception) {
                // Any parse failure, such as text that is not a number, becomes one message meant
                // for the person.
                throw IllegalArgumentException("Enter a percentage, like 0.5.")
            }
            val bps = p.movePointRight(2)
            // "0.50" becomes 50.0 bps and passes. "0.505" becomes 50.5 bps and is rejected.
            require(bps.stripTrailingZeros().scale() <= 0) { "Use at most two decimal places." }
            // Clamped first, so a number too long for an Int gets the range's message.
            val n = bps.max(BigDecimal(MIN_BPS - 1)).min(BigDecimal(MAX_BPS + 1)).intValueExact()
            require(n >= MIN_BPS) { "The lowest is 0.05%." }
            require(n <= MAX_BPS) { "The highest is 10%." }
            return check(n)
        }
    }

    /**
     * The deadline window in minutes.
     */
    object Deadline {
        const val MIN = 5
        const val DEFAULT = 20
        const val MAX = 60
        val PRESETS = listOf(10, 20, 30)

        /** A short deadline warns, it does not block. */
        fun check(minutes: Int): String? {
            // Minutes outside 5 to 60 throw. Values from 5 to 9 only return a warning.
            require(minutes in MIN..MAX) { "Choose $MIN to $MAX minutes." }
            return if (minutes < 10) "Short deadline. If the call and the network are slow, this swap will not go through and only the network fee is spent." else null
        }
    }
}
