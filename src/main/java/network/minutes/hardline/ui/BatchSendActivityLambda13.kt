/*
 * Packs a flag and a target so invoke can later pass both to a static method on BatchSendActivity
 * or InCallActivity and return its result.
 */
package network.minutes.hardline.ui

import android.telecom.Call
import kotlin.jvm.functions.Function0
import network.minutes.hardline.ui.phone.InCallActivity

// Shared holder for two lambdas; id selects which body runs.
class `BatchSendActivity$$ExternalSyntheticLambda13` : Function0<Any?> {
    @JvmField val `f$0`: Boolean
    /**
     * Id 0 needs a BatchSendActivity here and any other id needs a Call, or invoke throws
     * ClassCastException.
     */
    @JvmField val `f$1`: Any
    @JvmField val id: Int

    constructor(flag: Boolean, target: Any, classId: Int) {
        this.id = classId
        this.`f$0` = flag
        this.`f$1` = target
    }

    override fun invoke(): Any? {
        return when (this.id) {
            0 -> BatchSendActivity.`$r8$lambda$2ZeyG5CxiBf6MdKj9zgKoiJeFxQ`(this.`f$0`, this.`f$1` as BatchSendActivity)
            else -> InCallActivity.`$r8$lambda$yTBj_ynQLU2ZSxPGa_DmPx_fnW8`(this.`f$0`, this.`f$1` as Call)
        }
    }
}
