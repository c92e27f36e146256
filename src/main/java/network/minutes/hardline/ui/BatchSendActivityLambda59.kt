/*
 * Captures an activity and a Row so invoke can pass both, in that order, to one of two static
 * methods on BatchSendActivity and return its result.
 */
package network.minutes.hardline.ui

import kotlin.jvm.functions.Function0
import network.minutes.hardline.batch.Row

// Shared holder for two lambdas; id selects which body runs.
class `BatchSendActivity$$ExternalSyntheticLambda59` : Function0<Any?> {
    @JvmField val `f$0`: BatchSendActivity
    @JvmField val `f$1`: Row
    @JvmField val id: Int

    constructor(activity: BatchSendActivity, row: Row, classId: Int) {
        this.id = classId
        this.`f$0` = activity
        this.`f$1` = row
    }

    override fun invoke(): Any? {
        return when (this.id) {
            // Only id 0 selects the first body, and any other id runs the second.
            0 -> BatchSendActivity.`$r8$lambda$L8jFBjEUIlkpzJghVwvmXlCoHMI`(this.`f$0`, this.`f$1`)
            else -> BatchSendActivity.`$r8$lambda$lhESoIAzSfVSrNI6fO4XYo8WKc4`(this.`f$0`, this.`f$1`)
        }
    }
}
