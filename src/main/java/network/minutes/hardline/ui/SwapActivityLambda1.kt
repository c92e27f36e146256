/*
 * Wraps a SwapActivity in a no-argument function. Invoke passes the activity to one of nine static
 * SwapActivity methods chosen by id and returns whatever that method returns.
 */
package network.minutes.hardline.ui

// Merged lambdas; id selects which one runs.
class SwapActivityLambda1(
    val activity: SwapActivity,
    val id: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        // Ids 0 through 7 each map to their own method. Id 8, or any other value including
        // negatives, takes the else branch.
        return when (id) {
            6 -> SwapActivity.`$r8$lambda$4OsfzelkgDL9wrAZRJJAs_1ktg4`(activity)
            5 -> SwapActivity.`$r8$lambda$0ml7m5teR0bHxCkIZLHOf36gkhk`(activity)
            1 -> SwapActivity.`$r8$lambda$PlAcnby7_2mP_nB2heojf10kH4I`(activity)
            0 -> SwapActivity.`$r8$lambda$g2XsHRwBb3D6zNbvUExxUUUGiZ4`(activity)
            4 -> SwapActivity.`$r8$lambda$kchm4TmqEp5L2gLBvRPhrkVKUtk`(activity)
            3 -> SwapActivity.`$r8$lambda$I7f86je5m0GQ8Pz_2yOg_ePKHsU`(activity)
            2 -> SwapActivity.`$r8$lambda$3gcCdzT6v3kkpyJ3D5eoWwTalxw`(activity)
            7 -> SwapActivity.`$r8$lambda$yUxMXPW77j9wtTn8sOjRnfvdl08`(activity)
            else -> SwapActivity.`$r8$lambda$zdehccZw6Ap1wG2LUOeO_1oc9bI`(activity)
        }
    }
}
