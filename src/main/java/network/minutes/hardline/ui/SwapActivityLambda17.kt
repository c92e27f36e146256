/*
 * Runs one of two SwapActivity methods on the stored activity as a Runnable.
 */
package network.minutes.hardline.ui

// Merged lambdas; id selects which one runs.
class SwapActivityLambda17(
    val activity: SwapActivity,
    val id: Int,
) : Runnable {
    override fun run() {
        // Only id 0 takes the second call, and any nonzero id takes the first.
        if (id != 0) {
            SwapActivity.`$r8$lambda$nOIfQbQjLVhDQzulhTdvAUDE7AA`(activity)
        } else {
            SwapActivity.`$r8$lambda$6agyVFUKvhIQbcvY1sJFom6Y7vU`(activity)
        }
    }
}
