/*
 * One preference listener type is shared by SendWait, EchoPanel and LiveState. The selector names
 * the owner class, and the stored object is cast to that class before the change is forwarded
 * along with the preferences and key, either of which may be null.
 */
package network.minutes.hardline.ui

import android.content.SharedPreferences

import network.minutes.hardline.ui.kit.EchoPanel
import network.minutes.hardline.ui.kit.LiveState

public class SendWaitLambda5(val `$classId`: Int, receiver: Any?) : SharedPreferences.OnSharedPreferenceChangeListener {
  val `$flags`: Any?

  init {
    // The field is untyped so it can hold whichever owner the selector names; a mismatched pair
    // fails with ClassCastException on the first change.
    `$flags` = receiver
  }

  override fun onSharedPreferenceChanged(p0: SharedPreferences?, p1: String?) {
    when (`$classId`) {
      0 -> SendWait.onPrefsChanged(`$flags` as SendWait, p0, p1)
      1 -> EchoPanel.onPrefsChanged(`$flags` as EchoPanel, p0, p1)
      else -> LiveState.onPrefsChanged(`$flags` as LiveState, p0, p1)
    }
  }
}
