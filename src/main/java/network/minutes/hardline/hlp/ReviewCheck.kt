package network.minutes.hardline.hlp

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/** Send review balance/gas check.
 *  - Native: balance must cover amount + fee; gas is not checked separately.
 *  - Token: balance must cover the amount; the gas balance must be positive and cover the fee. */
object ReviewCheck {
    enum class State { UNKNOWN, ENOUGH, SHORT, NOT_NEEDED }
    data class Input(val amount: BigDecimal, val isToken: Boolean, val decimals: Int, val maxFeePerGasWei: BigInteger?, val gasLimit: Long,
                     val balance: BigDecimal?, val gasBalance: BigDecimal?)
    data class Result(val fee: BigDecimal?, val total: BigDecimal?, val balance: State, val gas: State,
                      val shortBy: BigDecimal?, val feeOnlyShort: Boolean)

    /**
     * Converts wei to native units: 2,000,000,000 wei × 21,000 gas = 42e12 wei, which is 0.000042.
     * Returns null when the max fee is unknown.
     */
    @JvmStatic
    fun feeUnits(maxFeePerGasWei: BigInteger?, gasLimit: Long): BigDecimal? =
        maxFeePerGasWei?.let { BigDecimal(it.multiply(BigInteger.valueOf(gasLimit))).movePointLeft(18).stripTrailingZeros() }

    @JvmStatic
    fun check(i: Input): Result {
        val fee = feeUnits(i.maxFeePerGasWei, i.gasLimit)
        if (i.isToken) {
            val balance = i.balance
            val bs = when { balance == null -> State.UNKNOWN; balance >= i.amount -> State.ENOUGH; else -> State.SHORT }
            // The fee is paid from the gas balance: it must be positive and, when the fee is known, cover it.
            val g = i.gasBalance
            val gs = when {
                g == null -> State.UNKNOWN
                g.signum() <= 0 -> State.SHORT
                fee != null && g < fee -> State.SHORT
                else -> State.ENOUGH
            }
            val short = if (bs == State.SHORT && balance != null) (i.amount - balance).stripTrailingZeros() else null
            // For tokens, total stays null because the fee is paid in a different asset than the
            // amount, and feeOnlyShort is always false.
            return Result(fee, null, bs, gs, short, false)
        }
        val total = if (fee != null) (i.amount + fee).stripTrailingZeros() else null
        // When the fee is unknown, only the amount is checked against the balance.
        val needed = total ?: i.amount
        val balance = i.balance
        val bs = when { balance == null -> State.UNKNOWN; balance >= needed -> State.ENOUGH; else -> State.SHORT }
        val short = if (bs == State.SHORT && balance != null) (needed - balance).stripTrailingZeros() else null
        // True when the balance covers the amount but not amount + fee. For amount 1, fee 0.000042
        // and balance 1, this is SHORT with shortBy 0.000042.
        val feeOnly = bs == State.SHORT && balance != null && balance >= i.amount
        return Result(fee, total, bs, State.NOT_NEEDED, short, feeOnly)
    }

    // Truncates to [decimals] places; zero prints as "0".
    @JvmStatic
    fun fmt(v: BigDecimal, decimals: Int = 8): String =
        v.setScale(decimals, java.math.RoundingMode.DOWN).stripTrailingZeros().let { if (it.signum()==0) BigDecimal.ZERO else it }.toPlainString()

    // Like fmt, but rounds up.
    @JvmStatic
    fun fmtUp(v: BigDecimal, decimals: Int = 8): String =
        v.setScale(decimals, java.math.RoundingMode.UP).stripTrailingZeros().let { if (it.signum()==0) BigDecimal.ZERO else it }.toPlainString()

    /**
     * Largest amount sendable. Native net of the fee; tokens = balance; never negative. Truncated to
     * [decims] decimals, clamped to 0..18.
     */
    @JvmStatic
    fun max(amount: BigDecimal?, token: Boolean, decims: Int, maxFeePerGasWei: BigInteger?, gasLimit: Long): BigDecimal? {
        if (amount == null) return null
        // A token send's fee comes from the gas balance, so the whole token balance is sendable.
        val fee = if (token) BigDecimal.ZERO else (feeUnits(maxFeePerGasWei, gasLimit) ?: BigDecimal.ZERO)
        val net = amount - fee
        // A fee at or above the balance gives 0 rather than a negative amount.
        if (net.signum() <= 0) return BigDecimal.ZERO
        // Truncate to the requested precision, clamped to 0..18.
        return net.setScale(decims.coerceIn(0, 18), RoundingMode.DOWN).stripTrailingZeros().let { if (it.signum() == 0) BigDecimal.ZERO else it }
    }
}
