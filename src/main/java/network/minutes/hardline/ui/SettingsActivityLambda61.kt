/*
 * Captures two EditText fields, a TextView, the activity and a Sheet for a View callback. The
 * callback passes all of them, plus the view, to one of two static SettingsActivity routines.
 */
package network.minutes.hardline.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView

import network.minutes.hardline.ui.kit.Sheet

/**
 * The primary constructor is private, so the selector is set only through the two public
 * constructors. They differ only in whether activity or slider comes third.
 */
class SettingsActivityLambda61 private constructor(
  val textinhaServer: EditText,
  val textinhaPort: EditText,
  val slider: TextView,
  val activity: SettingsActivity,
  val honorific: Sheet,
  val classId: Int
) : Function1<Any?, Any?> {
  override fun invoke(p0: Any?): Any? {
    val it = p0 as View
    return when (classId) {
      0 -> SettingsActivity.`$r8$lambda$k_TNh5ZOgv_fyFQpLsTpZKmrrL8`(textinhaServer, textinhaPort, slider,
          activity, honorific, it)
      else -> SettingsActivity.`$r8$lambda$iA2f5jx8o34zwyFPxz0f3Vu_2W0`(textinhaServer, textinhaPort, slider,
          activity, honorific, it)
    }
  }

  constructor(
    textinhaServer: EditText,
    textinhaPort: EditText,
    slider: TextView,
    activity: SettingsActivity,
    honorific: Sheet
  ) : this(textinhaServer, textinhaPort, slider, activity, honorific, 0)

  /**
   * Putting activity before slider selects classId 1; each value still lands in the same field
   * either way.
   */
  constructor(
    textinhaServer: EditText,
    textinhaPort: EditText,
    activity: SettingsActivity,
    slider: TextView,
    honorific: Sheet
  ) : this(textinhaServer, textinhaPort, slider, activity, honorific, 1)
}
