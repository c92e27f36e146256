package network.minutes.hardline.swap

import java.math.BigDecimal
import java.math.BigInteger

/**
 * The app's own result code for a swap, recovered from a memo.
 *
 * After dropping non-digits and a leading "00", the code is eleven digits:
 * 8007<tag><digit><five digits>
 * <tag>          8 for swapped, 9 for not swapped
 * <digit>        the decimal exponent of the amount, or the reason it did not swap
 * <five digits>  the amount, or a reference matching the transaction id
 */
object SwapResultEcho {

    /** What a transaction turned out to be, if it was one of ours. */
    sealed class Result {
        /** It swapped, and this is the amount that came back. */
        data class Swapped(val amount: BigDecimal) : Result()

        /** It did not swap, and we know why. [ref5] is the transaction id modulo 100000. */
        data class NotSwapped(val reason: Int, val ref5: Int) : Result() {
            val message: String
                get() = when (reason) {
                    1 -> "The price moved past your minimum before the swap landed, so nothing was swapped."
                    2 -> "The swap waited longer than your deadline, so it was cancelled on-chain."
                    3 -> "Uniswap's swap contract couldn't move the tokens. The allowance or balance was too low."
                    4 -> "The network needed more gas than this swap allowed. Nothing was swapped."
                    5 -> "The network hasn't included this swap yet. It may still go through before your deadline."
                    else -> "This swap didn't go through."
                }

            /** Does this refer to the given transaction rather than another one? */
            fun matches(txidHex: String): Boolean =
                BigInteger(txidHex.removePrefix("0x"), 16).mod(BigInteger.valueOf(100_000)).toInt() == ref5
        }
    }

    fun parse(memo: String?): Result? {
        if (memo.isNullOrBlank()) return null
        var digits = memo.filter(Char::isDigit)
        // Only one leading "00" is removed.
        if (digits.startsWith("00")) digits = digits.substring(2)
        // For example, "80078312345" is tag 8 with exponent 3, so 12345 moved 7 - 3 = 4 places
        // gives 1.2345.
        if (digits.length != 11 || !digits.startsWith("8007")) return null

        val tag = digits[4]
        val exp = digits[5] - '0'
        // At most five digits, so num is always 0 to 99999 and fits an Int.
        val num = digits.substring(6).toInt()
        return when (tag) {
            '8' -> Result.Swapped(BigDecimal(num).movePointLeft(7 - exp).stripTrailingZeros().let {
                // Every zero amount is returned as BigDecimal.ZERO, so zeros compare equal
                // regardless of scale.
                if (it.signum() == 0) BigDecimal.ZERO else it
            })
            '9' -> {
                val reason = exp
                // Reason 9 is accepted but gets the generic message. Reasons 0, 6, 7 and 8 make
                // the memo unrecognised.
                if (reason !in listOf(1, 2, 3, 4, 5, 9)) null
                else Result.NotSwapped(reason, num)
            }
            else -> null
        }
    }
}
