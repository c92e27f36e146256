/*
 * Passes one callback argument to HwConnectActivity for a fixed UsbDevice, using classId to decide
 * what the argument is.
 */
package network.minutes.hardline.ui.hw

import android.hardware.usb.UsbDevice
import android.view.View

// Lambdas from HwConnectActivity
class HwConnectActivityLambda10(
  private val activity: HwConnectActivity,
  private val device: UsbDevice,
  private val classId: Int
) : Function1<Any?, Any?> {
  /**
   * classId 0 expects a Boolean permission result and other ids a View, so an argument of the
   * wrong type makes the cast throw.
   */
  override fun invoke(p0: Any?): Any? = when(classId) {
    0 ->
      activity.onUsbPermissionResult(device, p0 as Boolean)
    else ->
      activity.onUsbDeviceClicked(device, p0 as View)
  }
}
