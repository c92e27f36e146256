/*
 * Routes a View callback to one of two static SettingsActivity routines: classId 0 picks the
 * first, and any other value picks the second.
 */
package network.minutes.hardline.ui

import android.view.View

class SettingsActivityLambda53(val activity: SettingsActivity, val classId: Int) : Function1<Any?, Any?> {
  override fun invoke(p0: Any?): Any? {
    val it = p0 as View
    return when (classId) {
      0 -> SettingsActivity.`$r8$lambda$SMfJ_nciAL9Ooun7X8cdEGvmSog`(activity, it)
      else -> SettingsActivity.`$r8$lambda$FKMERIsLqATGIGz6bcYCeFtKPFI`(activity, it)
    }
  }
}
