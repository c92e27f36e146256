/*
 * Captures an activity, a BigInteger, a built quote request and a string, and hands all four to a
 * SwapActivity method when invoked.
 */
package network.minutes.hardline.ui

import java.math.BigInteger

import network.minutes.hardline.swap.QuoteRequest

// Merged lambdas; id selects which one runs.
class SwapActivityLambda16(
    val activity: SwapActivity,
    val value: BigInteger,
    val request: QuoteRequest.Built,
    val text: String,
    val id: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        // Id 0 picks the first method, and every other id picks the second.
        return when (id) {
            0 -> SwapActivity.`$r8$lambda$JTBXPN7xlXzO0Oo0IKolGN_zozI`(activity, value, request, text)
            else -> SwapActivity.`$r8$lambda$MnoWUArjUIH2L5PTnd7Q_36WCNk`(activity, value, request, text)
        }
    }
}
