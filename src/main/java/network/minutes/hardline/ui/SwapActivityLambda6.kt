/*
 * Binds a SwapActivity to one-argument handlers. Ids 1 to 3 take a clicked View, id 0 takes an
 * EvmChains.Chain, and id 4 takes a String.
 */
package network.minutes.hardline.ui

import android.view.View

import network.minutes.hardline.hlp.EvmChains

// Merged lambdas; id selects which one runs.
class SwapActivityLambda6(
    val activity: SwapActivity,
    val id: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        // Every id besides 0 to 3, including 4, ends at the String handler, so p0 must be a String
        // there or the cast throws.
        return when (id) {
            1 -> SwapActivity.`$r8$lambda$ZfHY9NG1cw_e_KVJjewn26liW9U`(activity, p0 as View)
            2 -> SwapActivity.`$r8$lambda$Ui8hXMHod_lbe9BxHc98yLx5gBg`(activity, p0 as View)
            3 -> SwapActivity.`$r8$lambda$4rvCmXJEYC42ARTN3kZujwLJJx4`(activity, p0 as View)
            4 -> SwapActivity.`$r8$lambda$eAmX937wDmt0eGRVjh_ziHFtBJw`(activity, p0 as String)
            else -> if (id == 0) {
                SwapActivity.`$r8$lambda$VPwD4MW_WVnj4wYwxkymadrLRzw`(activity, p0 as EvmChains.Chain)
            } else {
                SwapActivity.`$r8$lambda$eAmX937wDmt0eGRVjh_ziHFtBJw`(activity, p0 as String)
            }
        }
    }
}
