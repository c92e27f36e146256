/*
 * Binds a Sheet and a SettingsActivity to a View callback. The callback passes both, plus the
 * view, to one of four static SettingsActivity routines chosen by classId.
 */
package network.minutes.hardline.ui

import android.view.View

import network.minutes.hardline.ui.kit.Sheet

class SettingsActivityLambda58(val honorific: Sheet, val activity: SettingsActivity, val classId: Int) : Function1<Any?, Any?> {
  override fun invoke(p0: Any?): Any? {
    val it = p0 as View
    return when (classId) {
      // Targets take the activity before the sheet, the reverse of the constructor order.
      0 -> SettingsActivity.`$r8$lambda$DPzSzard28C2Suv_bGI5NtA_S_0`(activity, honorific, it)
      1 -> SettingsActivity.`$r8$lambda$2DZ8zOlF23Ki6lzsydA7mMUr1uU`(activity, honorific, it)
      2 -> SettingsActivity.`$r8$lambda$2SGiw2e3HYVnt2msblx_1srIL_s`(activity, honorific, it)
      else -> SettingsActivity.`$r8$lambda$Rmr1VPO41pCuZWlzU4vofWrWPp4`(activity, honorific, it)
    }
  }

  constructor(honorific: Sheet, activity: SettingsActivity) : this(honorific, activity, 0)
}
