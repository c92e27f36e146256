/*
 * Packs a SettingsActivity reference and an integer selector into one no-argument function object
 * that can stand for any of fifteen static SettingsActivity routines. Calling invoke passes the
 * stored activity to the routine that classId picks and returns that routine's result. The
 * selector is set at construction and never changes.
 */
package network.minutes.hardline.ui

class SettingsActivityLambda0(val activity: SettingsActivity, val classId: Int) : Function0<Any?> {
  /**
   * Selectors 0 through 13 each map to their own routine. Any other value, such as 14, a negative
   * number or anything larger, falls to the final branch, so an out-of-range id is not rejected
   * here.
   */
  override fun invoke(): Any? = when (classId) {
    0 -> SettingsActivity.`$r8$lambda$XBaiRvX3bwsE1EzPEs6RfoGRU4Y`(activity)
    1 -> SettingsActivity.`$r8$lambda$tKyaGGE_DonsvQhMKNDdUDHuKE0`(activity)
    2 -> SettingsActivity.`$r8$lambda$Gy0lUNG5J4etKlvJQ6WdqKvarmU`(activity)
    3 -> SettingsActivity.`$r8$lambda$_kQiFyqlwfISJVKXYuiInWmLVY4`(activity)
    4 -> SettingsActivity.`$r8$lambda$F_XU1cPj_UU_ekDcZPgd5uq1n5c`(activity)
    5 -> SettingsActivity.`$r8$lambda$4pF79aJBUImHJS7iQkrAaOJhVTo`(activity)
    6 -> SettingsActivity.`$r8$lambda$NPW_OYKQ7lF8nVwKld2FJzSh394`(activity)
    7 -> SettingsActivity.`$r8$lambda$TqOSp0A7upaIcd56dOodLkaFxIs`(activity)
    8 -> SettingsActivity.`$r8$lambda$ZpfOwpOKmR_mCCwJu_zGKjweYk4`(activity)
    9 -> SettingsActivity.`$r8$lambda$K3gqt6aB3bwBnwR_LOaAwlD2hyk`(activity)
    10 -> SettingsActivity.`$r8$lambda$ECAP2_oqOh32BDtkdeWL7NlhW_M`(activity)
    11 -> SettingsActivity.`$r8$lambda$R5TjZ_Aun4okceguqu2sUFiBCYs`(activity)
    12 -> SettingsActivity.`$r8$lambda$bXsvvGc7P5ap_VxnBDQmkcviJqw`(activity)
    13 -> SettingsActivity.`$r8$lambda$hXmj3RzFxFCyTlzMkhsceyNGkr4`(activity)
    else -> SettingsActivity.`$r8$lambda$Nxqh1hk1VFytNVRGty45vieGvIM`(activity)
  }
}
