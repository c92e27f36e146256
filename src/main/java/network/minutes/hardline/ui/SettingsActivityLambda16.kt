/*
 * Turns a SettingsActivity and an integer selector into a one-argument callback that expects a
 * View, so one class serves thirty view handlers. invoke casts its argument, then passes the
 * activity and the view to the static SettingsActivity routine chosen by classId. It returns that
 * routine's result unchanged.
 */
package network.minutes.hardline.ui

import android.view.View

/**
 * classId is read on every call but set only once, so a given instance always reaches the same
 * handler. Each handler needs its own instance.
 */
class SettingsActivityLambda16(val activity: SettingsActivity, val classId: Int) : Function1<Any?, Any?> {
  override fun invoke(p0: Any?): Any? {
    // A null or non-View argument makes this cast throw before any handler runs.
    val it = p0 as View
    // Ids 0 through 28 name separate handlers. Any other id, for example 29 or -1, reaches the
    // else branch, so adding an explicit case for 29 would take that id away from the fallback.
    return when (classId) {
      0 -> SettingsActivity.`$r8$lambda$Xw28mWXeVWrQwFDzAH7Stob_6tk`(activity, it)
      1 -> SettingsActivity.`$r8$lambda$82wln0vx4_PKVAzhB4YlNnNyWc4`(activity, it)
      2 -> SettingsActivity.`$r8$lambda$9RnAppHoYJSaDuNa71K0ShypEK4`(activity, it)
      3 -> SettingsActivity.`$r8$lambda$Ue2DbZL5nXr0lyWuiLa_fDy5l7k`(activity, it)
      4 -> SettingsActivity.`$r8$lambda$FT2UPyUplNCYjTqtXzs9cOMJ3qU`(activity, it)
      5 -> SettingsActivity.`$r8$lambda$QMULxfAcamSbbmJjmRB6SiVXCxc`(activity, it)
      6 -> SettingsActivity.`$r8$lambda$AW6Kq3FwaVlS9l4Jvm7CYCnREas`(activity, it)
      7 -> SettingsActivity.`$r8$lambda$FXuojNIh0XlvokwBP4ee_DA_Mu0`(activity, it)
      8 -> SettingsActivity.`$r8$lambda$fYU2OnnF8EguE1Fol4JUNO5CGXQ`(activity, it)
      9 -> SettingsActivity.`$r8$lambda$PDewSEeqxf7rsm1J1uRxIsRmIWE`(activity, it)
      10 -> SettingsActivity.`$r8$lambda$iPEhbgwcI2jSog0C9SoIbD0IM9M`(activity, it)
      11 -> SettingsActivity.`$r8$lambda$ycsmYmtvaOSQpn1k3wvgfIuNvm8`(activity, it)
      12 -> SettingsActivity.`$r8$lambda$0wqMN8VUpQknkV_iXOpc_jK6lBk`(activity, it)
      13 -> SettingsActivity.`$r8$lambda$M56wCxlzDP_53q75e9gIZjOcqQQ`(activity, it)
      14 -> SettingsActivity.`$r8$lambda$PeZ83939WvGA6vlW2SSvfGzBGyg`(activity, it)
      15 -> SettingsActivity.`$r8$lambda$L6E3s8KZqsgU9kVtx5Kg0Nr1Vd8`(activity, it)
      16 -> SettingsActivity.`$r8$lambda$fbGpsaxO2SSULwz1QKDv_lU2pn4`(activity, it)
      17 -> SettingsActivity.`$r8$lambda$IydNm_WZcbVbps_GubxHz4YM0V4`(activity, it)
      18 -> SettingsActivity.`$r8$lambda$yK6nGqUqxumV15uUhbuGzxNejZM`(activity, it)
      19 -> SettingsActivity.`$r8$lambda$rU1QoMf4snQZz_Dwjaq3ugXxttY`(activity, it)
      20 -> SettingsActivity.`$r8$lambda$d7s2_Fqbud_8pEvKfCykGs_cGNU`(activity, it)
      21 -> SettingsActivity.`$r8$lambda$6_dCtJ14l0MjJnorWHWas7JXQnE`(activity, it)
      22 -> SettingsActivity.`$r8$lambda$WQG1dbb8cj_mmOAg7R5gM2R_yK8`(activity, it)
      23 -> SettingsActivity.`$r8$lambda$u81f60MNZ1MM4RhzHPA3g9yjKoA`(activity, it)
      24 -> SettingsActivity.`$r8$lambda$shx5rpdz88GmHMQICVWT4crl8L4`(activity, it)
      25 -> SettingsActivity.`$r8$lambda$YAmX6xMkE01zLv_9xeLCW4WFxlI`(activity, it)
      26 -> SettingsActivity.`$r8$lambda$N1uCBiJwdWf_FPVFdFwdoTubcgA`(activity, it)
      27 -> SettingsActivity.`$r8$lambda$yywk0kzdSbicqHxhx0S9glrC0Q0`(activity, it)
      28 -> SettingsActivity.`$r8$lambda$a7PRgl6oSUTBxoriDFh2htd4HBg`(activity, it)
      else -> SettingsActivity.`$r8$lambda$1nr6rL7jmchBPhE1ykElnDY3mks`(activity, it)
    }
  }
}
