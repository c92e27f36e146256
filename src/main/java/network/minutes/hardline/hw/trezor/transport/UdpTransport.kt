package network.minutes.hardline.hw.trezor.transport

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwVendor
import network.minutes.hardline.hw.trezor.transport.WireCodec.REPORT

/**
 * UDP transport for a Trezor **emulator**. Each 64-byte wire report is one UDP datagram — no
 * framing, no chunking.
 *
 * [ping] sends the emulator's `PING` wake datagram and checks for the `PONG` reply.
 */
class UdpTransport(host: String, port: Int, private val vendor: HwVendor = HwVendor.TREZOR) : TrezorTransport {

    private val target = InetSocketAddress(host, port)
    /**
     * Connecting fixes the destination for send, and receive then accepts datagrams only from the
     * emulator.
     */
    private val socket = DatagramSocket().apply { connect(target) }

    override fun close() = socket.close()

    /**
     * Sends the emulator wake datagram (`"PINGPING"`) and waits up to [timeoutMs] for the
     * `"PONGPONG"` reply. Any failure (including timeout) returns false rather than throwing.
     */
    fun ping(timeoutMs: Int = 500): Boolean = try {
        socket.send(DatagramPacket("PINGPING".toByteArray(), 8))
        // Set on every call because ping and readReport share this socket and use different
        // timeouts.
        socket.soTimeout = timeoutMs
        val buf = ByteArray(64)
        val resp = DatagramPacket(buf, buf.size)
        socket.receive(resp)
        String(buf, 0, resp.length) == "PONGPONG"
    } catch (_: Exception) {
        false
    }

    override fun readReport(timeoutMs: Int): ByteArray? {
        // A soTimeout of 0 means wait forever, so zero or negative timeouts become 1 ms.
        socket.soTimeout = maxOf(1, timeoutMs)
        val buf = ByteArray(REPORT)
        val pkt = DatagramPacket(buf, buf.size)
        return try {
            socket.receive(pkt)
            // Returns only the bytes received, so a short datagram gives a shorter array.
            buf.copyOf(pkt.length)
        } catch (_: SocketTimeoutException) {
            null
        } catch (e: IOException) {
            // Any other socket error is reported as the device being gone.
            throw HardwareWalletException.Unplugged(vendor, e)
        }
    }

    override fun writeReport(report: ByteArray) {
        require(report.size == REPORT)
        socket.send(DatagramPacket(report, report.size))
    }
}
