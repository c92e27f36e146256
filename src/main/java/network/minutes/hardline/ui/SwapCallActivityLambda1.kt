/*
 * Wraps a SwapCallActivity as a no-argument function that calls one of four static
 * SwapCallActivity methods by id and returns its result.
 */
package network.minutes.hardline.ui

// Merged lambdas; id selects which one runs.
class SwapCallActivityLambda1(
    val activity: SwapCallActivity,
    val id: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        // Ids other than 0, 1 and 2 share the last method.
        return when (id) {
            2 -> SwapCallActivity.`$r8$lambda$NprXpaDO5rSzmWZbJKbW80itZQo`(activity)
            1 -> SwapCallActivity.`$r8$lambda$ZruB3mbdGwasRezQUboDiKnmqlQ`(activity)
            0 -> SwapCallActivity.`$r8$lambda$9s0h7W_bR1ACsEc0BVZ4cPxwlnU`(activity)
            else -> SwapCallActivity.`$r8$lambda$0NzLebr8Gcy0tAk8hMJhKq_4jGQ`(activity)
        }
    }
}
