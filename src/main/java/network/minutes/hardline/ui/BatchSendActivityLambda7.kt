/*
 * Takes one argument, treats it as a String, and passes it with a captured Ref.ObjectRef to one of
 * two static methods on BatchSendActivity.
 */
package network.minutes.hardline.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

// Shared holder for two lambdas; id selects which body runs.
class `BatchSendActivity$$ExternalSyntheticLambda7` : Function1<Any?, Any?> {
    @JvmField val `f$0`: Ref.ObjectRef<*>
    @JvmField val id: Int

    constructor(ref: Ref.ObjectRef<*>, classId: Int) {
        this.id = classId
        this.`f$0` = ref
    }

    override fun invoke(arg: Any?): Any? {
        // A null or non-String argument throws here, before either body runs.
        val text = arg as String
        return when (this.id) {
            0 -> BatchSendActivity.`$r8$lambda$w8qLYHIQ16elF7hIyvEOU_ohLOo`(this.`f$0`, text)
            else -> BatchSendActivity.`$r8$lambda$WZ_S56pARrZKmYAGEK1bzY_h4m8`(this.`f$0`, text)
        }
    }
}
