/*
 * Turns a SwapActivity into a click listener. Id 0 calls one static handler with the activity and
 * the clicked view, and every other id calls the second handler.
 */
package network.minutes.hardline.ui

import android.view.View

// Merged lambdas; id selects which one runs.
class SwapActivityLambda13(
    val activity: SwapActivity,
    val id: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (id) {
            0 -> SwapActivity.`$r8$lambda$IUs2ztNpDNjfqGWxwd98GEJfmrI`(activity, v)
            else -> SwapActivity.`$r8$lambda$ITW4byOxc383AWB4y7_Q_Eda840`(activity, v)
        }
    }
}
