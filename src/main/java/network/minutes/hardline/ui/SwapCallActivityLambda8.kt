/*
 * Runs one of two static SwapCallActivity methods on the stored activity. Id 0 selects the second
 * method, and every other id selects the first.
 */
package network.minutes.hardline.ui

// Merged lambdas; id selects which one runs.
class SwapCallActivityLambda8(
    val activity: SwapCallActivity,
    val id: Int,
) : Runnable {
    override fun run() {
        if (id != 0) {
            SwapCallActivity.`$r8$lambda$DOPjm4dITPRZD4iQ9bNoCXXqJnE`(activity)
        } else {
            SwapCallActivity.`$r8$lambda$6hdB57Ixp6A5EJeNFdoeoco8HGo`(activity)
        }
    }
}
