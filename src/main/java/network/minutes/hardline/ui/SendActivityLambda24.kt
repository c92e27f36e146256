/*
 * Wraps a text callback that needs both an EditText and the activity. The constructor that is
 * called sets the selector, so argument order alone chooses between the auto-scan prefill handler
 * and the address handler.
 */
package network.minutes.hardline.ui

import android.widget.EditText

public class SendActivityLambda24 : Function1<String, Any?> {
  val `$classId`: Int

  val input: EditText

  val receiver: SendActivity

  /**
   * The (input, receiver) order sets selector 1, which invoke sends to openAddress.
   */
  public constructor(input: EditText, receiver: SendActivity) {
    this.`$classId` = 1
    this.input = input
    this.receiver = receiver
  }

  /**
   * The (receiver, input) order sets selector 0, which invoke sends to preFillAutoScan.
   */
  public constructor(receiver: SendActivity, input: EditText) {
    this.`$classId` = 0
    this.receiver = receiver
    this.input = input
  }

  public override fun invoke(p0: String): Any? {
    when (`$classId`) {
      0 -> return SendActivity.`preFillAutoScan$lambda-48`(input, receiver, p0)
      else -> return SendActivity.`openAddress$lambda-2`(input, receiver, p0)
    }
  }
}
