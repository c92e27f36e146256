/*
 * Turns a View click into a call on HwConnectActivity for one fixed HwChain.
 */
package network.minutes.hardline.ui.hw

import android.view.View

import network.minutes.hardline.hw.HwChain

class HwConnectActivityLambda1(
  private val activity: HwConnectActivity,
  private val chain: HwChain,
  private val classId: Int,
) : Function1<View, Any?> {
  /**
   * classId 0 handles the chain click, and any other id handles the info click.
   */
  override fun invoke(p0: View): Any? = when(classId) {
    0 -> activity.onChainClicked(chain, p0)
    else -> activity.onChainInfoClicked(chain, p0)
  }
}
