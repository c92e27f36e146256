/*
 * Binds a SendWait instance to its refresh, timeout or dismiss handler according to the selector.
 */
package network.minutes.hardline.ui

public class SendWaitLambda15(receiver: SendWait, val `$classId`: Int) : () -> Any? {
  val wait: SendWait

  init {
    wait = receiver
  }

  override operator fun invoke(): Any? {
    when (`$classId`) {
      0 -> return SendWait.onRefresh(wait)
      // Any selector other than 0 or 1 reaches onDismiss.
      1 -> return SendWait.onTimeout(wait)
      else -> return SendWait.onDismiss(wait)
    }
  }
}
