/*
 * Turns ten SendActivity click handlers into one View.OnClickListener type. The selector set at
 * construction decides which static helper gets the bound activity and the clicked view on each
 * click.
 */
package network.minutes.hardline.ui

import android.view.View

public class SendActivityLambda12(val receiver: SendActivity, val `$classId`: Int) : View.OnClickListener {
  public override fun onClick(p0: View) {
    when (`$classId`) {
      0 -> SendActivity.`initialRouteFromIntent$lambda-40`(receiver, p0)
      1 -> SendActivity.`initialRouteFromIntent$lambda-4`(receiver, p0)
      2 -> SendActivity.`initialRouteFromIntent$lambda-47`(receiver, p0)
      3 -> SendActivity.`initialRouteFromIntent$lambda-52`(receiver, p0)
      4 -> SendActivity.`initialRouteFromIntent$lambda-55`(receiver, p0)
      5 -> SendActivity.`initialRouteFromIntent$lambda-9`(receiver, p0)
      6 -> SendActivity.`onCreate$lambda-10`(receiver, p0)
      7 -> SendActivity.`onCreate$lambda-12`(receiver, p0)
      // Selectors 6 to 8 reach onCreate helpers rather than initialRouteFromIntent ones, and any
      // value outside 0 to 8 reaches onCreate lambda-8.
      8 -> SendActivity.`onCreate$lambda-14`(receiver, p0)
      else -> SendActivity.`onCreate$lambda-8`(receiver, p0)
    }
  }
}
