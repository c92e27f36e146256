/*
 * Wraps a BatchSendActivity so that invoke passes it to one of 28 static methods on
 * BatchSendActivity, chosen by id, and returns that method's result. The id is set once in the
 * constructor and never changes, so each instance always runs the same body, and callers pick that
 * body only through the id they pass.
 */
package network.minutes.hardline.ui

import kotlin.jvm.functions.Function0

// Shared holder for many lambdas on the activity; id selects which body runs.
class `BatchSendActivity$$ExternalSyntheticLambda8` : Function0<Any?> {
    /**
     * This is the only captured value, and every branch receives it as its sole argument.
     */
    @JvmField val `f$0`: BatchSendActivity
    @JvmField val id: Int

    /**
     * The constructor makes no range check on classId; any Int is accepted and is only interpreted
     * when invoke runs.
     */
    constructor(activity: BatchSendActivity, classId: Int) {
        this.id = classId
        this.`f$0` = activity
    }

    override fun invoke(): Any? {
        return when (this.id) {
            // Ids 0 through 26 each map to their own body in order, so for example id 3 runs the
            // fourth listed method.
            0 -> BatchSendActivity.`$r8$lambda$cP6LzCYXYM7xYvpibupzx5BQXDc`(this.`f$0`)
            1 -> BatchSendActivity.`$r8$lambda$joWTuWcSc9yWlrPzHiCanIZ7LKo`(this.`f$0`)
            2 -> BatchSendActivity.`$r8$lambda$_l8621rTSg7rjZ747ZXrN9RVRSM`(this.`f$0`)
            3 -> BatchSendActivity.`$r8$lambda$zUluJRFHrn8b_lf7dc3QqYAQh10`(this.`f$0`)
            4 -> BatchSendActivity.`$r8$lambda$mRsU4TYJOJznR_UFSPVzYneiV3M`(this.`f$0`)
            5 -> BatchSendActivity.`$r8$lambda$xKkipcTjNtBygCpsGX5Ulbk_LJw`(this.`f$0`)
            6 -> BatchSendActivity.`$r8$lambda$wy7GMzDSWNrCSjE3ESUt3uuSJ14`(this.`f$0`)
            7 -> BatchSendActivity.`$r8$lambda$1CYkJcgBJRqBST7Zb9ooyPiuoDY`(this.`f$0`)
            8 -> BatchSendActivity.`$r8$lambda$c_13OQF6R6pwiib8p4L4kGyyNDg`(this.`f$0`)
            9 -> BatchSendActivity.`$r8$lambda$dUUAGC7PXkrN1xlXrkFuw6fS7dY`(this.`f$0`)
            10 -> BatchSendActivity.`$r8$lambda$8rDf2Th2ltN9AItJz_7SDKwy6Bk`(this.`f$0`)
            11 -> BatchSendActivity.`$r8$lambda$J0HZaPajDhz2XH4fZOwnXGXoQhc`(this.`f$0`)
            12 -> BatchSendActivity.`$r8$lambda$_egoo3_Rh1_xL49begP_VuRgA6E`(this.`f$0`)
            13 -> BatchSendActivity.`$r8$lambda$SyvXtrCQPV0H1WZetdq9ZRmpqXU`(this.`f$0`)
            14 -> BatchSendActivity.`$r8$lambda$SXS_pnOKM9QI7ufgnhHS_ENVyVY`(this.`f$0`)
            15 -> BatchSendActivity.`$r8$lambda$Gx_gDId4XqVNnLwDZ0mvPBe1U_g`(this.`f$0`)
            16 -> BatchSendActivity.`$r8$lambda$dXMAx1ZcR1dyHrtXmYU0MToNmtk`(this.`f$0`)
            17 -> BatchSendActivity.`$r8$lambda$Z_9Pz0lhClLGlYvwmXuci5ikx4s`(this.`f$0`)
            18 -> BatchSendActivity.`$r8$lambda$3iUq0fqbe4nke8RQjwmeApY9xi0`(this.`f$0`)
            19 -> BatchSendActivity.`$r8$lambda$uOshO0KRRvQ1KQJPZyr2_iEZ52g`(this.`f$0`)
            20 -> BatchSendActivity.`$r8$lambda$QhfLaF2Hu7_25HiyvXOelMj_9wo`(this.`f$0`)
            21 -> BatchSendActivity.`$r8$lambda$jEoOBANt7gKqu_MtNMkl0kwxiH8`(this.`f$0`)
            22 -> BatchSendActivity.`$r8$lambda$YmPkXgr7Am8VLIKK0m26wsrvouA`(this.`f$0`)
            23 -> BatchSendActivity.`$r8$lambda$4gbRqw4QnYYzPER4GSITop3zC_g`(this.`f$0`)
            24 -> BatchSendActivity.`$r8$lambda$IkcKFcDVBuPu2GfwTMlA3KY_EME`(this.`f$0`)
            25 -> BatchSendActivity.`$r8$lambda$wJavP7Dh8LU4uIqaYPWdwu5PoQc`(this.`f$0`)
            // Id 26 is the last explicit case, and 27 or any value outside 0 to 26, such as -1 or
            // 100, falls through to the else body below.
            26 -> BatchSendActivity.`$r8$lambda$VG54O3xwyrgown3UKo9lnp08K7k`(this.`f$0`)
            else -> BatchSendActivity.`$r8$lambda$5zA3saMxhHs9fH_n2XF57M3YmTY`(this.`f$0`)
        }
    }
}
