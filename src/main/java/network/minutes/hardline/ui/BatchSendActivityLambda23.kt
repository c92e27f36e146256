/*
 * Captures an activity and a Job so invoke can pass both, in that order, to one of five static
 * methods on BatchSendActivity and return its result.
 */
package network.minutes.hardline.ui

import kotlin.jvm.functions.Function0
import network.minutes.hardline.batch.Job

// Shared holder for five lambdas; id selects which body runs.
class `BatchSendActivity$$ExternalSyntheticLambda23` : Function0<Any?> {
    @JvmField val `f$0`: BatchSendActivity
    @JvmField val `f$1`: Job
    @JvmField val id: Int

    constructor(activity: BatchSendActivity, job: Job, classId: Int) {
        this.id = classId
        this.`f$0` = activity
        this.`f$1` = job
    }

    /**
     * The fields are set once, so every invoke call passes the same activity and Job.
     */
    override fun invoke(): Any? {
        return when (this.id) {
            0 -> BatchSendActivity.`$r8$lambda$WPG6hUiQ4zLnJIyCnEdZT6x3Xn0`(this.`f$0`, this.`f$1`)
            1 -> BatchSendActivity.`$r8$lambda$__BCb94vlr_ds_CSr61O0kuZNkQ`(this.`f$0`, this.`f$1`)
            2 -> BatchSendActivity.`$r8$lambda$VzLP3Dx_yru9S5fmJ8R47r32fF8`(this.`f$0`, this.`f$1`)
            // Ids 0 to 3 map one to one, and 4 or any other value falls through to the last body.
            3 -> BatchSendActivity.`$r8$lambda$J8yHU92ahwq530_xvzEI7XVla78`(this.`f$0`, this.`f$1`)
            else -> BatchSendActivity.`$r8$lambda$MqSoPUyCc2oIVXhJOslLMfoSRMU`(this.`f$0`, this.`f$1`)
        }
    }
}
