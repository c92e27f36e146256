/*
 * Wraps one of six no-argument HwConnectActivity actions as a Function0, chosen by classId; any id
 * outside 0 to 4 runs the close action.
 */
package network.minutes.hardline.ui.hw

// Lambdas from HwConnectActivity
class HwConnectActivityLambda0(private val activity: HwConnectActivity, private val classId: Int) : Function0<Any?> {
  override fun invoke(): Any? = when (classId) {
    0 -> activity.runPendingAction()
    1 -> activity.runRetryAction()
    2 -> activity.runCancelAction()
    3 -> activity.runDismissAction()
    4 -> activity.runRefreshAction()
    else -> activity.runCloseAction()
  }
}
