/*
 * Wraps three input widgets as a one-argument callback whose argument type depends on classId.
 * Selector 0 treats the argument as a View, and any other selector treats it as a String; each
 * case passes the widgets and the argument to a static SettingsActivity routine.
 */
package network.minutes.hardline.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView

class SettingsActivityLambda12 private constructor(
  val textinhaServer: EditText,
  val textinhaRelay: EditText,
  val slider: TextView,
  val classId: Int
) : Function1<Any?, Any?> {
  /**
   * The casts throw if the argument is null or of the other type, so the selector must match what
   * the caller passes.
   */
  override fun invoke(p0: Any?): Any? = when (classId) {
    0 -> SettingsActivity.`$r8$lambda$1luNzZ7Oxjnfj8ZptBMCSh1HpvE`(textinhaServer, textinhaRelay,
        slider, p0 as View)
    1 -> SettingsActivity.`$r8$lambda$___qemiMLzbQTaVyUYR4ZUcKsvU`(textinhaServer, slider, textinhaRelay,
        p0 as String)
    else -> SettingsActivity.`$r8$lambda$rN69gQ29MEzIA2H9obcwMai6Nck`(textinhaServer, slider, textinhaRelay,
        p0 as String)
  }

  /**
   * Fixes classId to 0, the branch that takes a View.
   */
  constructor(textinhaServer: EditText, textinhaRelay: EditText, slider: TextView) : this(textinhaServer,
      textinhaRelay, slider, 0)

  /**
   * Moves slider and textinhaRelay back into the primary order. Passing 0 here also reaches the
   * View branch.
   */
  constructor(textinhaServer: EditText, slider: TextView, textinhaRelay: EditText, classId: Int) : this(textinhaServer,
      textinhaRelay, slider, classId)
}
