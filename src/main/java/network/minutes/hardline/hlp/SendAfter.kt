package network.minutes.hardline.hlp

import java.math.BigDecimal
import java.math.BigInteger
import network.minutes.hardline.swap.SwapAfter

/** Send "after" balance estimate and amount parsing. */
object SendAfter {
    @JvmStatic
    fun estimate(before: BigDecimal, amount: BigDecimal?, fee: BigDecimal?): BigDecimal = SwapAfter.estimate(before, -(amount ?: BigDecimal.ZERO), fee)

    /** EVM native fee (wei units -> native): maxFee * gasLimit / 1e18. */
    @JvmStatic
    fun evmFeeNative(maxFeeWei: BigInteger, gasLimit: Long): BigDecimal = BigDecimal(maxFeeWei.multiply(BigInteger.valueOf(gasLimit))).movePointLeft(18)

    /** False only when both flags are set. */
    @JvmStatic
    fun amountApplies(beforeNull: Boolean, afterNull: Boolean): Boolean = !beforeNull || !afterNull

    /** Parses "<amount> <asset>": the trimmed text is split on any whitespace run and must give exactly 2 parts;
     *  amount = BigDecimal(part1 without ','), asset = part2 (case preserved). Returns null if the part count != 2,
     *  the amount does not parse or is negative, or the asset is empty. */
    @JvmStatic
    fun parseAmount(text: String): Pair<BigDecimal, String>? {
        // Blank input becomes one empty part, so it fails the count check.
        val parts = text.trim().split(Regex("\\s+"))
        if (parts.size != 2) return null
        // Commas are dropped, so "1,000.5" parses as 1000.5. Any parse failure returns null.
        val amount = try { BigDecimal(parts[0].filterNot { it == ',' }) } catch (e: Exception) { return null }
        if (amount.signum() < 0 || parts[1].isEmpty()) return null
        return amount to parts[1]
    }
}
