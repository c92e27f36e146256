/*
 * Wraps a BatchSendActivity as a Runnable whose run hands it to one of three static methods on
 * that class.
 */
package network.minutes.hardline.ui

// Shared holder for three lambdas; id selects which body runs.
class `BatchSendActivity$$ExternalSyntheticLambda2` : Runnable {
    @JvmField val `f$0`: BatchSendActivity
    @JvmField val id: Int

    constructor(activity: BatchSendActivity, classId: Int) {
        this.id = classId
        this.`f$0` = activity
    }

    override fun run() {
        when (this.id) {
            0 -> BatchSendActivity.`$r8$lambda$ewWZCj5S8Vy__hoXUc64GIKhAIc`(this.`f$0`)
            // Ids 0 and 1 each pick their own body, and every other id, negative ones included,
            // runs the last.
            1 -> BatchSendActivity.`$r8$lambda$13RX5kZAmpSNhVbiuI30Yopus20`(this.`f$0`)
            else -> BatchSendActivity.`$r8$lambda$Oc1UsQAm_nY1WFxWpgPByr6bnoc`(this.`f$0`)
        }
    }
}
