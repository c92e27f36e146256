/*
 * Dispatches a one-argument callback to one of eleven HwConnectActivity handlers chosen by
 * classId: ids 0, 1 and 3 to 9 take a View, 2 takes a HardwareSigner, and any other id takes a
 * String.
 */
package network.minutes.hardline.ui.hw

import android.view.View

import network.minutes.hardline.hw.core.HardwareSigner

// Lambdas from HwConnectActivity
class HwConnectActivityLambda4(
  private val activity: HwConnectActivity,
  private val classId: Int
) : Function1<Any?, Any?> {
  /**
   * For example, classId 2 casts its argument to HardwareSigner and calls onSignerReady, and
   * passing a View there makes the cast fail.
   */
  override fun invoke(p0: Any?) : Any? = when(classId) {
    0 -> activity.onPrimaryClicked(p0 as View)
    1 -> activity.onSecondaryClicked(p0 as View)
    2 -> activity.onSignerReady(p0 as HardwareSigner)
    3 -> activity.onCloseClicked(p0 as View)
    4 -> activity.onBackClicked(p0 as View)
    5 -> activity.onRetryClicked(p0 as View)
    6 -> activity.onHelpClicked(p0 as View)
    7 -> activity.onCancelClicked(p0 as View)
    8 -> activity.onConfirmClicked(p0 as View)
    9 -> activity.onSettingsClicked(p0 as View)
    else -> activity.onTextResult(p0 as String)
  }
}
