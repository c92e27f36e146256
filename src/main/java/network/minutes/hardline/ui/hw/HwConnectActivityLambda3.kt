/*
 * Forwards an HwAccount chosen at call time back into HwConnectActivity, together with the chain,
 * the ls array and the callback captured at construction.
 */
package network.minutes.hardline.ui.hw

import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.hw.core.HwAccount

// Lambdas from HwConnectActivity
class HwConnectActivityLambda3(
  // Holds a HardwareSigner for classId 0 and an HwAccount otherwise
  private val accountOrSigner: Any?,
  private val activity: HwConnectActivity,
  private val chain: HwChain,
  private val ls: LongArray,
  private val callback: () -> Unit,
  private val classId: Int,
) : Function1<Any?, Any?> {
  override fun invoke(p1: Any?) : Any? = when(classId) {
    // With classId 0 the picked account goes with the captured HardwareSigner, and other ids put
    // the captured HwAccount first, so the captured object must match classId or the cast throws.
    0 ->
      activity.onSignerAccountSelected(chain, accountOrSigner as HardwareSigner, ls, callback, p1 as HwAccount)
    else ->
      activity.onAccountSelected(accountOrSigner as HwAccount, chain, ls, callback, p1 as HwAccount)
  }
}
