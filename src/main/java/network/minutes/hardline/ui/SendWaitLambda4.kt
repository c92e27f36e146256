/*
 * One Function1 class serves 23 unrelated single-argument callbacks across many screens. The
 * selector passed at construction picks both the target helper and the cast applied to the
 * argument. No receiver is stored, so every target gets only the argument.
 */
package network.minutes.hardline.ui

import android.net.Uri
import android.view.View

import kotlin.Pair

import network.minutes.hardline.abi.Param
import network.minutes.hardline.ui.hw.HwQrStepActivity
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.swap.SwapSheets

public class SendWaitLambda4(val `$classId`: Int) : Function1<Any?, Any?> {
  public override fun invoke(p0: Any?): Any? {
    // The selector fixes the argument type: Uri for 0 and 10, Param for 1, Pair for 2,
    // HomeActivity.Item for 5, Holdings.H for 6, View for 4, 20, 21 and any unmatched value, and
    // String for the rest. A wrong type throws ClassCastException.
    return when (`$classId`) {
      0 -> SendWait.`onCreate$lambda-20`(p0 as Uri)
      1 -> ContractCallActivity.`inferAdapter$lambda-35`(p0 as Param)
      2 -> ContractCallActivity.`inferAdapter$lambda-50`(p0 as Pair<*, *>)
      3 -> DogecoinSendActivity.`resolveAlias$lambda-7`(p0 as String)
      4 -> HistoryUi.`safeIntent$lambda-50`(p0 as View)
      5 -> HomeActivity.`renderBase$lambda-6`(p0 as HomeActivity.Item)
      6 -> HomeActivity.`renderLedger$lambda-8`(p0 as Holdings.H)
      7 -> LitecoinSendActivity.`resolveAlias$lambda-7`(p0 as String)
      8 -> MidnightSendActivity.`resolveAlias$lambda-7`(p0 as String)
      9 -> NanoSendActivity.`resolveAlias$lambda-7`(p0 as String)
      10 -> SendWait.`onActivityResult$lambda-0`(p0 as Uri)
      11 -> SettingsActivity.`onCreate$lambda-25`(p0 as String)
      12 -> SolanaSendActivity.`resolveAlias$lambda-7`(p0 as String)
      13 -> SwapActivity.`onCreate$lambda-15`(p0 as String)
      14 -> SwapCallActivity.`resolveAlias$lambda-7`(p0 as String)
      15 -> TopUpActivity.`renderTiers$lambda-10`(p0 as String)
      16 -> TronSendActivity.`resolveAlias$lambda-7`(p0 as String)
      17 -> VerifyActivity.`onCreate$lambda-38`(p0 as String)
      18 -> XrpSendActivity.`resolveAlias$lambda-7`(p0 as String)
      19 -> HwQrStepActivity.Companion.`insert$lambda-9`(p0 as String)
      20 -> SwapSheets.`live$lambda-8`(p0 as View)
      // Any selector outside 0 to 21 reaches the else branch, which treats the argument as a View
      // for SwapSheets transaction.
      21 -> SwapSheets.`route$lambda-6`(p0 as View)
      else -> SwapSheets.`transaction$lambda-26`(p0 as View)
    }
  }
}
