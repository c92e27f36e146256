/*
 * Binds a fixed QrDevice to a no-argument HwConnectActivity callback.
 */
package network.minutes.hardline.ui.hw

import network.minutes.hardline.hw.qr.QrDevice

class HwConnectActivityLambda27(
  private val device: QrDevice,
  private val activity: HwConnectActivity,
  private val classId: Int) : Function0<Any?> {
  /**
   * classId 0 runs the device action, and any other id dismisses it.
   */
  override fun invoke(): Any? = when(classId) {
    0 ->
      activity.onQrDeviceAction(device)
    else ->
      activity.onQrDeviceDismiss(device)
  }
}
