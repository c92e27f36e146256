package network.minutes.hardline.hw.ledger.transport

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.ledger.Ledger.V
import network.minutes.hardline.hw.ledger.util.Bytes

/**
 * A Ledger over Android USB host. APDUs go in 64-byte HID reports, each
 * `[channel 0x0101][tag 0x05][sequence BE16]`, the first followed by the APDU length (BE16);
 * the reply comes back framed the same way.
 */
object LedgerUsb {
    private const val CHANNEL = 0x0101
    private const val TAG_APDU = 0x05
    private const val REPORT = 64

    /** Claims the device's HID interface; the transport holds it until closed. */
    fun open(ctx: Context, device: UsbDevice): Transport {
        val manager = ctx.getSystemService(UsbManager::class.java)
        val iface = (0 until device.interfaceCount).map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID }
            ?: throw HardwareWalletException.UnsupportedDevice(V, "no Ledger HID interface")
        val eps = (0 until iface.endpointCount).map { iface.getEndpoint(it) }
        val epIn = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
            ?: throw HardwareWalletException.UnsupportedDevice(V, "no IN endpoint")
        val epOut = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
            ?: throw HardwareWalletException.UnsupportedDevice(V, "no OUT endpoint")
        val conn = manager.openDevice(device) ?: throw HardwareWalletException.PermissionDenied(V)
        if (!conn.claimInterface(iface, true)) {
            conn.close()
            throw HardwareWalletException.Busy(V)
        }
        return Hid(manager, device, conn, iface, epIn, epOut)
    }

    /** The model from the product id: its high byte, or on older firmware the id itself (1 = Nano S ... 7 = Flex). */
    fun modelName(device: UsbDevice): String {
        val pid = device.productId
        return when (if (pid > 0xFF) pid ushr 8 else pid shl 4) {
            0x10 -> "Ledger Nano S"
            0x40 -> "Ledger Nano X"
            0x50 -> "Ledger Nano S Plus"
            0x60 -> "Ledger Stax"
            0x70 -> "Ledger Flex"
            else -> "Ledger"
        }
    }

    private class Hid(
        private val manager: UsbManager,
        private val device: UsbDevice,
        private val conn: UsbDeviceConnection,
        private val iface: UsbInterface,
        private val epIn: UsbEndpoint,
        private val epOut: UsbEndpoint,
    ) : Transport {
        @Volatile private var closed = false

        private fun header(seq: Int) = Bytes.be16(CHANNEL) + byteArrayOf(TAG_APDU.toByte()) + Bytes.be16(seq)

        private fun attached() = !closed && manager.deviceList.values.any { it.deviceName == device.deviceName }

        override fun exchange(packet: ByteArray): ByteArray {
            Bytes.chunks(Bytes.be16(packet.size) + packet, REPORT - 5).forEachIndexed { seq, chunk ->
                val report = (header(seq) + chunk).copyOf(REPORT)
                if (closed || conn.bulkTransfer(epOut, report, REPORT, 5000) != REPORT) {
                    throw if (attached()) HardwareWalletException.Timeout(V) else HardwareWalletException.Unplugged(V)
                }
            }
            val out = ByteArrayOutputStream()
            var len = -1
            var seq = 0
            // The device answers only once the user has confirmed, so the wait has no deadline;
            // it ends when the device is unplugged or the transport closed.
            while (len < 0 || out.size() < len) {
                val buf = ByteArray(REPORT)
                val n = if (closed) -1 else conn.bulkTransfer(epIn, buf, REPORT, 500)
                if (n <= 0) {
                    if (!attached()) throw HardwareWalletException.Unplugged(V)
                    continue
                }
                // Reports of another channel or out of sequence are not this reply.
                if (n < 7 || !buf.copyOfRange(0, 5).contentEquals(header(seq))) continue
                if (seq++ == 0) {
                    len = ((buf[5].toInt() and 0xFF) shl 8) or (buf[6].toInt() and 0xFF)
                    out.write(buf, 7, n - 7)
                } else out.write(buf, 5, n - 5)
            }
            return out.toByteArray().copyOf(len)
        }

        override fun close() {
            if (closed) return
            closed = true
            try { conn.releaseInterface(iface) } catch (_: Exception) {}
            conn.close()
        }
    }
}
