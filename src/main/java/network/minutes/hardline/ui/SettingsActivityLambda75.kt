/*
 * Runnable that calls one of two static SettingsActivity routines with the activity: classId 0
 * picks the first, and any other value picks the second.
 */
package network.minutes.hardline.ui

class SettingsActivityLambda75(val activity: SettingsActivity, val classId: Int) : java.lang.Runnable {
  override fun run() {
    when (classId) {
      0 -> SettingsActivity.`$r8$lambda$6YCeqJqJcTYkX_Z6wpAjYZHTDig`(activity)
      else -> SettingsActivity.`$r8$lambda$foUc_IC4po87Y7_0WsH6GtcE_EA`(activity)
    }
  }
}
