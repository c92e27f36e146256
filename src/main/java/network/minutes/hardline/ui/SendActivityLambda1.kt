/*
 * Turns nine SendActivity callbacks into one no-argument function type. The selector fixed at
 * construction picks which static helper gets the bound activity, and invoke returns that helper's
 * result.
 */
package network.minutes.hardline.ui

public class SendActivityLambda1(val receiver: SendActivity, val `$classId`: Int) : Function0<Any?> {
  public override fun invoke(): Any? {
    when (`$classId`) {
      0 -> return SendActivity.`onCreate-$lambda-17`(receiver)
      1 -> return SendActivity.`onCreate-$lambda-3`(receiver)
      2 -> return SendActivity.`onCreate-$lambda-32`(receiver)
      3 -> return SendActivity.`onCreate-$lambda-36`(receiver)
      4 -> return SendActivity.`onCreate-$lambda-40`(receiver)
      5 -> return SendActivity.`onCreate-$lambda-42`(receiver)
      6 -> return SendActivity.`onCreate-$lambda-44`(receiver)
      // Selectors 0 to 7 map to named helpers; any other value, negatives included, falls to the
      // else branch and runs lambda-0.
      7 -> return SendActivity.`onCreate-$lambda-7`(receiver)
      else -> return SendActivity.`onCreate-$lambda-0`(receiver)
    }
  }
}
