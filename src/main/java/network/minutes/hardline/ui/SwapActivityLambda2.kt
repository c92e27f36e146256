/*
 * Holds two untyped values. On invoke it casts them and the argument to whatever the id's target
 * needs, then calls a static method on UnlockActivity, TronSendActivity, SpeedUpActivity or
 * SwapActivity and returns its result.
 */
package network.minutes.hardline.ui

import android.net.Uri
import android.view.View
import android.widget.TextView

import network.minutes.hardline.batch.UtxoOwn
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.PinDots

// Merged lambdas; id selects which one runs.
class SwapActivityLambda2(
    val first: Any?,
    val second: Any?,
    val id: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        // If the stored values or the argument don't match the types for the id, a cast throws
        // before any call is made. Any id outside 0 to 4 runs the same UnlockActivity call as id
        // 4.
        return when (id) {
            4 -> UnlockActivity.`$r8$lambda$b9JKrWcDfJ5p1jKxprFZxoAgPbw`(first as PinDots, second as TextView, p0 as String)
            3 -> TronSendActivity.`$r8$lambda$hKonrqSoWHQnukcuhKIi5BCicG0`(first as String, second as TronSendActivity, p0 as Uri)
            2 -> SpeedUpActivity.`$r8$lambda$VMJ6WMp_Ai7RJozH14S4UMOMhRA`(first as SpeedUpActivity, second as Long, p0 as View)
            1 -> SpeedUpActivity.`$r8$lambda$_d_SnsmNFgqlhjKnPFe2HLNS_DM`(first as ByteArray, second as UtxoOwn.Own, p0 as Triple<*, *, *>)
            else -> if (id == 0) {
                SwapActivity.`$r8$lambda$bT1ZPuRN_j5KdRBshUH5_NLQFEs`(first as SwapActivity, second as Holdings.H, p0 as View)
            } else {
                UnlockActivity.`$r8$lambda$b9JKrWcDfJ5p1jKxprFZxoAgPbw`(first as PinDots, second as TextView, p0 as String)
            }
        }
    }
}
