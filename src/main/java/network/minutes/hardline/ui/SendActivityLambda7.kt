/*
 * Single-argument callback whose selector also fixes the argument type: selector 1 casts the input
 * to View, and 0 or any other value casts it to String.
 */
package network.minutes.hardline.ui

import android.view.View

public class SendActivityLambda7(val receiver: SendActivity, val `$classId`: Int) : Function1<Any?, Any?> {
  public override fun invoke(p0: Any?): Any? {
    when (`$classId`) {
      // An argument of the wrong type throws ClassCastException here, before any helper runs.
      0 -> return SendActivity.`handleContract$lambda-16`(receiver, p0 as String)
      1 -> return SendActivity.`onCreate$lambda-15`(receiver, p0 as View)
      else -> return SendActivity.`handleContract$lambda-14`(receiver, p0 as String)
    }
  }
}
