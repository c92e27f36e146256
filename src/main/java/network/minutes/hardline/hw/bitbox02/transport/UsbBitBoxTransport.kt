/*
 * Exposes an Android USB host connection to a BitBox02 as 64-byte HID reports. The constructor
 * picks the interface and endpoints, opens the device and claims the interface, so a built
 * instance is ready to use, and close() undoes this once. Reads poll in short slices up to a
 * deadline. Both reads and writes turn a failed transfer on a device that is no longer listed into
 * Unplugged.
 */
package network.minutes.hardline.hw.bitbox02.transport

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwVendor

/** OTG USB HID transport: claims the HID interface and exchanges 64-byte reports via the IN endpoint and an OUT endpoint or SET_REPORT control transfers. */
class UsbBitBoxTransport(
    private val manager: UsbManager,
    private val device: UsbDevice,
) : BitBoxTransport {
    private val iface: UsbInterface
    private val epIn: UsbEndpoint
    /**
     * Null when the interface has no OUT endpoint, in which case writeReport falls back to a
     * control transfer.
     */
    private val epOut: UsbEndpoint?
    private val conn: UsbDeviceConnection
    /**
     * Volatile so that a close() on one thread is seen by a read loop running on another.
     */
    @Volatile private var closed = false

    init {
        val cands = (0 until device.interfaceCount).map { device.getInterface(it) }
        // Prefer HID interface 0; otherwise the first HID-class interface.
        iface = cands.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID && it.id == 0 }
            ?: cands.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID }
            ?: throw HardwareWalletException.UnsupportedDevice(HwVendor.BITBOX, "no BitBox02 USB interface")
        val eps = (0 until iface.endpointCount).map { iface.getEndpoint(it) }
        epIn = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
            ?: throw HardwareWalletException.UnsupportedDevice(HwVendor.BITBOX, "no IN endpoint")
        epOut = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
        // The device is opened only after endpoint discovery, so an unsupported device fails
        // before any connection exists; a null connection is reported as PermissionDenied.
        conn = manager.openDevice(device) ?: throw HardwareWalletException.PermissionDenied(HwVendor.BITBOX)
        // Claims with force set; on failure the connection is closed before Busy is thrown so it
        // is not left open.
        if (!conn.claimInterface(iface, true)) {
            conn.close()
            throw HardwareWalletException.Busy(HwVendor.BITBOX)
        }
    }

    private fun stillAttached(): Boolean =
        manager.deviceList.values.any { it.deviceName == device.deviceName }

    override fun close() {
        if (closed) return
        closed = true
        // Release errors are ignored so that the connection is still closed.
        try {
            conn.releaseInterface(iface)
        } catch (e: Exception) {
        }
        conn.close()
    }

    override fun readReport(timeoutMs: Int): ByteArray? {
        val deadline = System.currentTimeMillis() + timeoutMs
        val buf = ByteArray(64)
        while (true) {
            if (closed) throw HardwareWalletException.Unplugged(HwVendor.BITBOX)
            // Each transfer waits at most 500 ms so that closing and unplugging are noticed; for
            // example, timeoutMs 1200 gives waits of about 500, 500 and then 200 ms before null is
            // returned.
            val remaining = (deadline - System.currentTimeMillis()).coerceAtMost(500L).toInt()
            if (remaining <= 0) return null
            val n = conn.bulkTransfer(epIn, buf, buf.size, remaining)
            if (n > 0) return buf.copyOf(n)
            if (!stillAttached()) throw HardwareWalletException.Unplugged(HwVendor.BITBOX)
            // No data yet: keep polling until the overall deadline.
        }
    }

    override fun writeReport(report: ByteArray) {
        require(report.size == 64)
        if (closed) throw HardwareWalletException.Unplugged(HwVendor.BITBOX)
        val wrote = if (epOut != null) conn.bulkTransfer(epOut, report, report.size, 5000)
                    else conn.controlTransfer(0x21, 0x09, 0x0200, iface.id, report, report.size, 5000)
        // A short or failed write is reported as Unplugged if the device has left the manager's
        // list, and as Timeout otherwise.
        if (wrote != report.size) {
            if (!stillAttached()) throw HardwareWalletException.Unplugged(HwVendor.BITBOX)
            throw HardwareWalletException.Timeout(HwVendor.BITBOX)
        }
    }
}
