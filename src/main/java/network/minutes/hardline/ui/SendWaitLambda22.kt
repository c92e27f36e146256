/*
 * Holds the context for a URI-chosen callback in three flows: SendWait, CardanoSendActivity and
 * SpeedUpActivity. Each flow builds it through its own constructor, and invoke passes the stored
 * values plus the chosen Uri to the matching static handler. The five fields are shared slots
 * whose contents depend on the selector, so their names do not describe what they hold.
 */
package network.minutes.hardline.ui

import android.net.Uri

import network.minutes.hardline.hlp.RbfBump
import network.minutes.hardline.store.RbfBook

public class SendWaitLambda22 : (Any?) -> Any? {
  val `$classId`: Int

  val `$format`: Any?

  val `$digits`: Any?

  val `$seq`: Any?

  val `$stamp`: Long

  val `$uri`: Any?

  public constructor(format: String, label: SendWait, session: String, cap: Long, hex: String) {
    this.`$classId` = 0
    this.`$format` = format
    this.`$digits` = label
    this.`$seq` = session
    this.`$stamp` = cap
    this.`$uri` = hex
  }

  /**
   * Selector 1 shuffles the slots: the activity goes into $uri and the list goes into $digits, and
   * invoke reads them back from those same slots.
   */
  public constructor(format: CardanoSendActivity, label: String, session: String, cap: List<*>, hex: Long) {
    this.`$classId` = 1
    this.`$uri` = format
    this.`$format` = label
    this.`$seq` = session
    this.`$digits` = cap
    this.`$stamp` = hex
  }

  /**
   * Selector 2 stores the plan in $uri and the record in $seq. Changing any assignment here means
   * changing the matching cast in invoke.
   */
  public constructor(format: SpeedUpActivity, label: RbfBook.Rec, session: RbfBump.Plan.Ready, cap: ArrayList<*>, hex: Long) {
    this.`$classId` = 2
    this.`$format` = format
    this.`$seq` = label
    this.`$uri` = session
    this.`$digits` = cap
    this.`$stamp` = hex
  }

  override operator fun invoke(p: Any?): Any? {
    when (`$classId`) {
      // Every cast assumes the slot layout that the constructor set, and p must be a Uri.
      0 -> return SendWait.onUriChosen(`$format` as String, `$digits` as SendWait, `$seq` as String, `$stamp`, `$uri` as String, p as Uri)
      1 -> return CardanoSendActivity.onSendUriChosen(`$uri` as CardanoSendActivity, `$format` as String, `$seq` as String, `$digits` as List<*>, `$stamp`, p as Uri)
      else -> return SpeedUpActivity.onBumpUriChosen(`$format` as SpeedUpActivity, `$seq` as RbfBook.Rec, `$uri` as RbfBump.Plan.Ready, `$digits` as ArrayList<*>, `$stamp`, p as Uri)
    }
  }
}
