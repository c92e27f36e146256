/*
 * Captures a Dialog and a BatchSendActivity, and on invoke passes them as dialog then activity to
 * one of two static methods on BatchSendActivity.
 */
package network.minutes.hardline.ui

import android.app.Dialog
import kotlin.jvm.functions.Function0

// Shared holder for two lambdas; the constructor used picks the body.
class `BatchSendActivity$$ExternalSyntheticLambda33` : Function0<Any?> {
    @JvmField val `f$0`: Dialog
    @JvmField val `f$1`: BatchSendActivity
    @JvmField val id: Int

    constructor(dialog: Dialog, activity: BatchSendActivity) {
        this.id = 0
        this.`f$0` = dialog
        this.`f$1` = activity
    }

    /**
     * This constructor sets the same fields as the first, but its argument order fixes id to 1 and
     * so selects the second body.
     */
    constructor(activity: BatchSendActivity, dialog: Dialog) {
        this.id = 1
        this.`f$1` = activity
        this.`f$0` = dialog
    }

    override fun invoke(): Any? {
        return when (this.id) {
            0 -> BatchSendActivity.`$r8$lambda$tGI1zg2jtk1tJSmi6Ezx84RGIFA`(this.`f$0`, this.`f$1`)
            else -> BatchSendActivity.`$r8$lambda$fgueKnt3Gmg5a1IqthaNSA4D_pM`(this.`f$0`, this.`f$1`)
        }
    }
}
