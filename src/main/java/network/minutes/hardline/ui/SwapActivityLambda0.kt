/*
 * Adapts a stored no-argument function into a click listener whose handler is picked by id.
 */
package network.minutes.hardline.ui

import android.view.View

// Merged lambdas; id selects which one runs.
class SwapActivityLambda0(
    val function: () -> Any?,
    val id: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Ids 0 and 2 reach SwapActivity, 1 reaches RecipientPicker, and any other id falls to
        // VerifyActivity.
        when (id) {
            2 -> SwapActivity.`$r8$lambda$Oem6lrtwto5bNLjdvTL7BdSbwEE`(function, v)
            0 -> SwapActivity.`$r8$lambda$MF6dGVs3G5mS5NfEIaMRaSHdDGk`(function, v)
            1 -> RecipientPicker.`$r8$lambda$nPeDVyB4r8KRFobA1o4vy1J009g`(function, v)
            else -> VerifyActivity.`$r8$lambda$I8r4cSfStfpAqvEanX2Src4WiWg`(function, v)
        }
    }
}
