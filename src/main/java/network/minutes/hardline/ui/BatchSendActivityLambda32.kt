/*
 * Holds a Dialog so invoke can pass it to one of three static methods on BatchSendActivity and
 * return that method's result.
 */
package network.minutes.hardline.ui

import android.app.Dialog
import kotlin.jvm.functions.Function0

// Shared holder for three lambdas; id selects which body runs.
class `BatchSendActivity$$ExternalSyntheticLambda32` : Function0<Any?> {
    @JvmField val `f$0`: Dialog
    @JvmField val id: Int

    constructor(dialog: Dialog, classId: Int) {
        this.id = classId
        this.`f$0` = dialog
    }

    override fun invoke(): Any? {
        return when (this.id) {
            0 -> BatchSendActivity.`$r8$lambda$Ld7S7goukMLdyrRiT13_93IlT5Q`(this.`f$0`)
            // Id 1 runs the second body, and 2 or any id other than 0 or 1 runs the third.
            1 -> BatchSendActivity.`$r8$lambda$vpAetlhacmVmsWHQgn3jhcDgemw`(this.`f$0`)
            else -> BatchSendActivity.`$r8$lambda$3Gx4qlqc_gmV1AyHqq70KRPHS54`(this.`f$0`)
        }
    }
}
