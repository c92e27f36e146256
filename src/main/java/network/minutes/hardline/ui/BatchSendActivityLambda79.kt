/*
 * Takes one argument as a View and passes it, after a captured Sheet, activity and parsed CSV
 * result, to one of two static methods on BatchSendActivity, returning that method's result.
 */
package network.minutes.hardline.ui

import android.view.View
import kotlin.jvm.functions.Function1
import network.minutes.hardline.batch.BatchCsv
import network.minutes.hardline.ui.kit.Sheet

// Shared holder for two lambdas; id selects which body runs.
class `BatchSendActivity$$ExternalSyntheticLambda79` : Function1<Any?, Any?> {
    @JvmField val `f$0`: Sheet
    @JvmField val `f$1`: BatchSendActivity
    @JvmField val `f$2`: BatchCsv.Parsed
    @JvmField val id: Int

    constructor(sheet: Sheet, activity: BatchSendActivity, parsed: BatchCsv.Parsed, classId: Int) {
        this.id = classId
        this.`f$0` = sheet
        this.`f$1` = activity
        this.`f$2` = parsed
    }

    override fun invoke(arg: Any?): Any? {
        return when (this.id) {
            // Each branch casts, so a null or non-View argument throws for every id; only id 0
            // selects the first body.
            0 -> BatchSendActivity.`$r8$lambda$gmgPA9WBvD31g7EG3EKo4X_udfI`(this.`f$0`, this.`f$1`, this.`f$2`, arg as View)
            else -> BatchSendActivity.`$r8$lambda$e__eXbvvNp0_zkK_8SxxnIvepNE`(this.`f$0`, this.`f$1`, this.`f$2`, arg as View)
        }
    }
}
