/*
 * Binds a SwapCallActivity to ten static handlers, each taking the activity and a View. They sit
 * behind one one-argument function that selects a handler by id and returns its result.
 */
package network.minutes.hardline.ui

import android.view.View

// Merged lambdas; id selects which one runs.
class SwapCallActivityLambda2(
    val activity: SwapCallActivity,
    val id: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        // Ids 0 to 8 map one to one, and all others reach the tenth handler. Since every branch
        // casts p0 to a non-null View, a null or non-View argument throws.
        return when (id) {
            8 -> SwapCallActivity.`$r8$lambda$NQ1hEqMOSV1l5pvSR2KkJGDoutY`(activity, p0 as View)
            7 -> SwapCallActivity.`$r8$lambda$_2FWFH2OSjVrKlgO7_XRojDClSA`(activity, p0 as View)
            6 -> SwapCallActivity.`$r8$lambda$xWAXgopGl4HubLd2ZAoSOGlp93w`(activity, p0 as View)
            5 -> SwapCallActivity.`$r8$lambda$pLqYvhkOMnBkHsSImYe8opwMfWw`(activity, p0 as View)
            4 -> SwapCallActivity.`$r8$lambda$RiC0QJlknu1qEc7UZSI3vp_XVkc`(activity, p0 as View)
            3 -> SwapCallActivity.`$r8$lambda$vqezUQVHRhN50eP6ZCFsVO8hoGE`(activity, p0 as View)
            2 -> SwapCallActivity.`$r8$lambda$oxRty_8wgGoJiAA6t6V9zNAr3ag`(activity, p0 as View)
            1 -> SwapCallActivity.`$r8$lambda$_CTjp_4fb_DErIF4cT_xeGJ4CWQ`(activity, p0 as View)
            0 -> SwapCallActivity.`$r8$lambda$alkD3KggI_07I_ZCvwuEEhDlocM`(activity, p0 as View)
            else -> SwapCallActivity.`$r8$lambda$dXsre1tyXDqCzBKHjIlEORTgsY4`(activity, p0 as View)
        }
    }
}
