/*
 * Forwards a callback argument to HwConnectActivity for one fixed QrDevice, and the argument's
 * expected type depends on classId.
 */
package network.minutes.hardline.ui.hw

import android.view.View

import network.minutes.hardline.hw.qr.QrDevice

class HwConnectActivityLambda16(
  private val activity: HwConnectActivity,
  private val device: QrDevice,
  private val classId: Int
) : Function1<Any?, Any?> {
  /**
   * Ids 0 and 1 cast the argument to View, and any other id casts it to a Triple for the scan
   * result.
   */
  override fun invoke(p0: Any?): Any? = when(classId) {
    0 ->
      activity.onQrDeviceClicked(device, p0 as View)
    1 ->
      activity.onQrDeviceInfoClicked(device, p0 as View)
    else ->
      activity.onQrScanResult(device, p0 as Triple<*, *, *>)
  }
}
