/*
 * Turns nine SendWait button handlers into one function type; the selector chosen at construction
 * decides which handler gets the bound SendWait and the clicked view.
 */
package network.minutes.hardline.ui

import android.view.View

public class SendWaitLambda6(val wait: SendWait, val `$classId`: Int) : (Any?) -> Any? {
  override operator fun invoke(p1: Any?): Any? {
    // The cast is to a nullable View, so a null argument reaches the handler instead of failing,
    // while any other non-View type throws.
    val p0 = p1 as View?
    when (`$classId`) {
      0 -> return SendWait.onCopyClick(wait, p0)
      1 -> return SendWait.onShareClick(wait, p0)
      2 -> return SendWait.onExplorerClick(wait, p0)
      3 -> return SendWait.onRetryClick(wait, p0)
      4 -> return SendWait.onCancelClick(wait, p0)
      5 -> return SendWait.onDoneClick(wait, p0)
      6 -> return SendWait.onSpeedUpClick(wait, p0)
      // Any selector outside 0 to 7 reaches onCloseClick.
      7 -> return SendWait.onDetailsClick(wait, p0)
      else -> return SendWait.onCloseClick(wait, p0)
    }
  }
}
