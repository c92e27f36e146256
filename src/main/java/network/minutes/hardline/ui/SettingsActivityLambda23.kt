/*
 * Adapts a two-argument callback that receives a Switch and its checked flag. It calls one of
 * eight static SettingsActivity routines, chosen by classId, and passes each the activity, the
 * switch and the flag.
 */
package network.minutes.hardline.ui

import android.widget.Switch

class SettingsActivityLambda23(
  val activity: SettingsActivity,
  val classId: Int
) : Function2<Any?, Any?, Any?> {
  override fun invoke(p0: Any?, p1: Any?): Any? {
    val me = p0 as Switch
    // Casting to Boolean unboxes the value, so a null second argument throws instead of reaching a
    // handler.
    val checked = p1 as Boolean
    // Ids 0 to 6 are explicit, and any other id uses the fallback.
    return when (classId) {
      0 -> SettingsActivity.`$r8$lambda$35kLKzggnlnWTlGOUc_3vJbkEOg`(activity, me, checked)
      1 -> SettingsActivity.`$r8$lambda$bZuyq_MGsd1d1GiCTWbcTA8Kl5o`(activity, me, checked)
      2 -> SettingsActivity.`$r8$lambda$3ZOUyDxYJ6IY2iVsJ7r59EnCrh4`(activity, me, checked)
      3 -> SettingsActivity.`$r8$lambda$lAhKQjsnvheGBx2_akdVjnGCj7E`(activity, me, checked)
      4 -> SettingsActivity.`$r8$lambda$WkLQzgiu7FZ5BSPIAU14esDp7Wk`(activity, me, checked)
      5 -> SettingsActivity.`$r8$lambda$2uuPim4V5DJ7F_Bm8D2Yew9Wie0`(activity, me, checked)
      6 -> SettingsActivity.`$r8$lambda$EpQqxd7i1ZK_3hLDVeJPR0IR_Y0`(activity, me, checked)
      else -> SettingsActivity.`$r8$lambda$6uB0QKXalbI8hZrET0JsP7ltpAo`(activity, me, checked)
    }
  }
}
