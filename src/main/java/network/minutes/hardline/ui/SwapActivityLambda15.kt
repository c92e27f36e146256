/*
 * Adapts three SwapActivity handlers that take a chain and a side into a two-argument function.
 * Invoke casts its untyped arguments to those types before dispatching on id.
 */
package network.minutes.hardline.ui

import network.minutes.hardline.swap.SwapChains
import network.minutes.hardline.ui.swap.SwapUi

// Merged lambdas; id selects which one runs.
class SwapActivityLambda15(
    val activity: SwapActivity,
    val id: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p0: Any?, p1: Any?): Any? {
        // The nested test gives id 0 its own handler, so any id besides 0 and 1 reaches the last
        // one. A null or wrongly typed argument makes the cast throw.
        return when (id) {
            1 -> SwapActivity.`$r8$lambda$5Ya_IfnSHZzZMCHn3OSFmGldKD4`(activity, p0 as SwapChains.Chain, p1 as SwapUi.Side)
            else -> if (id == 0) {
                SwapActivity.`$r8$lambda$wa15Wpw8hknUVvDPmBA0jC1nV5Q`(activity, p0 as SwapChains.Chain, p1 as SwapUi.Side)
            } else {
                SwapActivity.`$r8$lambda$STuZqT69UJFupvSG7n50Bat2VGo`(activity, p0 as SwapChains.Chain, p1 as SwapUi.Side)
            }
        }
    }
}
