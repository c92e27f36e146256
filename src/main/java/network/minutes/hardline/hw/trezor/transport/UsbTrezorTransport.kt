/*
 * Wraps one opened Android USB connection to a Trezor as a TrezorTransport that moves single
 * 64-byte reports. The constructor picks an interface and its IN/OUT endpoints, opens the device
 * and claims the interface, and throws before any I/O if a step fails. Reads and writes use bulk
 * transfers. A failed transfer counts as Unplugged when the device has left deviceList, and
 * otherwise as a timeout. close can be called more than once, and it makes a pending readReport
 * give up within one slice.
 */
package network.minutes.hardline.hw.trezor.transport

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwVendor
import network.minutes.hardline.hw.trezor.transport.WireCodec.REPORT

/** TrezorTransport over Android USB host (OTG). The interface is claimed for the whole session. */
class UsbTrezorTransport(
    private val manager: UsbManager,
    private val device: UsbDevice,
    private val vendor: HwVendor = HwVendor.TREZOR,
) : TrezorTransport {

    private val iface: UsbInterface
    private val epIn: UsbEndpoint
    private val epOut: UsbEndpoint
    private val conn: UsbDeviceConnection

    @Volatile private var closed = false

    init {
        val ifaces = (0 until device.interfaceCount).map { device.getInterface(it) }
        // Preference order: vendor-specific interface 0, then any vendor-specific interface, then
        // HID.
        iface = ifaces.firstOrNull { it.interfaceClass == 0xff && it.id == 0 }
            ?: ifaces.firstOrNull { it.interfaceClass == 0xff }
            ?: ifaces.firstOrNull { it.interfaceClass == 3 }  // HID
            ?: throw HardwareWalletException.UnsupportedDevice(vendor, "no ${vendor.displayName} USB interface")

        val eps = (0 until iface.endpointCount).map { iface.getEndpoint(it) }
        epIn = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
            ?: throw HardwareWalletException.UnsupportedDevice(vendor, "no IN endpoint")
        epOut = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
            ?: throw HardwareWalletException.UnsupportedDevice(vendor, "no OUT endpoint")

        conn = manager.openDevice(device) ?: throw HardwareWalletException.PermissionDenied(vendor)
        // force = true lets the claim detach a kernel driver bound to the interface. On failure
        // the connection is closed before Busy is thrown, so it is not left open.
        if (!conn.claimInterface(iface, true)) {
            conn.close()
            throw HardwareWalletException.Busy(vendor)
        }
    }

    /**
     * Matches by deviceName, which stays the same for the same attachment, so this tells "no data
     * yet" apart from "cable pulled".
     */
    private fun stillAttached(): Boolean = manager.deviceList.values.any { it.deviceName == device.deviceName }

    override fun close() {
        if (closed) return
        // Set before releasing so a concurrent readReport loop sees it on its next check;
        // @Volatile makes the write visible across threads.
        closed = true
        try {
            conn.releaseInterface(iface)
        } catch (_: Exception) {
        }
        conn.close()
    }

    override fun readReport(timeoutMs: Int): ByteArray? {
        val deadline = System.currentTimeMillis() + timeoutMs
        val buf = ByteArray(REPORT)
        // Short slices so a close() ends the wait promptly.
        while (!closed) {
            // Waits in slices of at most 500 ms. With timeoutMs = 1200 the slices are 500, 500,
            // then about 200, after which left is 0 and null is returned. A zero or negative
            // timeoutMs returns null without any transfer.
            val left = (deadline - System.currentTimeMillis()).coerceAtMost(500L).toInt()
            if (left <= 0) return null
            val n = conn.bulkTransfer(epIn, buf, REPORT, left)
            if (n > 0) return buf.copyOf(n)
            // A non-positive transfer result counts as an empty slice unless the device is gone
            // from deviceList.
            if (!stillAttached()) throw HardwareWalletException.Unplugged(vendor)
        }
        throw HardwareWalletException.Unplugged(vendor)  // closed mid-wait
    }

    override fun writeReport(report: ByteArray) {
        require(report.size == REPORT)
        if (closed) throw HardwareWalletException.Unplugged(vendor)
        // A short or negative transfer is a failure. The attachment check decides between
        // Unplugged and Timeout.
        if (conn.bulkTransfer(epOut, report, report.size, 5000) != report.size) {
            if (!stillAttached()) throw HardwareWalletException.Unplugged(vendor)
            throw HardwareWalletException.Timeout(vendor)
        }
    }
}
