/*
 * Captures an activity and a map, and on invoke passes them to one of three static methods on
 * BatchSendActivity, with the map first.
 */
package network.minutes.hardline.ui

import kotlin.jvm.functions.Function0

// Shared holder for three lambdas; id selects which body runs.
class `BatchSendActivity$$ExternalSyntheticLambda58` : Function0<Any?> {
    @JvmField val `f$0`: BatchSendActivity
    @JvmField val `f$1`: Map<*, *>
    @JvmField val id: Int

    /**
     * Putting the map first fixes id to 1, while the other constructor takes the id from its
     * caller.
     */
    constructor(map: Map<*, *>, activity: BatchSendActivity) {
        this.id = 1
        this.`f$1` = map
        this.`f$0` = activity
    }

    constructor(activity: BatchSendActivity, map: Map<*, *>, classId: Int) {
        this.id = classId
        this.`f$0` = activity
        this.`f$1` = map
    }

    /**
     * The call order, f$1 then f$0, is the reverse of the field order, so each body receives the
     * map before the activity.
     */
    override fun invoke(): Any? {
        return when (this.id) {
            0 -> BatchSendActivity.`$r8$lambda$Xf3bEEhMuoCd2ECrVLtDBo66hNc`(this.`f$1`, this.`f$0`)
            1 -> BatchSendActivity.`$r8$lambda$LfuYdqRjzTQ_FowOaUdaq2jIMK8`(this.`f$1`, this.`f$0`)
            else -> BatchSendActivity.`$r8$lambda$iVlQMBSqj5keX9HfQ0TgfK8j8ZQ`(this.`f$1`, this.`f$0`)
        }
    }
}
