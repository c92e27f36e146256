/*
 * Frames commands and unpacks replies over a Ledger Transport: command builds the header and data,
 * parse strips the trailing status word, send chains them through exchange, and call turns any
 * status but 9000 into the app's error.
 */
package network.minutes.hardline.hw.ledger.apdu

import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.ledger.Ledger
import network.minutes.hardline.hw.ledger.Ledger.V
import network.minutes.hardline.hw.ledger.transport.Transport

/**
 * Ledger APDU framing: 5-byte header + data, response = data + 2-byte SW.
 */
internal object Apdu {
    const val SW_OK = 0x9000
    const val SW_INVALID_DATA = 0x6A80
    const val SW_BTC_INTERRUPTED = 0xE000

    fun command(cla: Int, ins: Int, p1: Int, p2: Int, data: ByteArray = ByteArray(0)): ByteArray {
        require(data.size <= 255) { "APDU data over 255 bytes; chunk it" }
        // The fifth byte is the data length, so three data bytes give an eight-byte command.
        return byteArrayOf(cla.toByte(), ins.toByte(), p1.toByte(), p2.toByte(), data.size.toByte()) + data
    }

    fun parse(raw: ByteArray): Response {
        // A reply too short to hold a status word is treated as an unplugged device.
        if (raw.size < 2) throw HardwareWalletException.Unplugged(V)
        // Big-endian, so trailing bytes 0x90 0x00 give 0x9000.
        val sw = ((raw[raw.size - 2].toInt() and 0xFF) shl 8) or (raw[raw.size - 1].toInt() and 0xFF)
        return Response(raw.copyOfRange(0, raw.size - 2), sw)
    }

    fun send(t: Transport, cla: Int, ins: Int, p1: Int, p2: Int, data: ByteArray = ByteArray(0)): Response =
        parse(t.exchange(command(cla, ins, p1, p2, data)))

    /** Send and check SW, throwing the app's error on anything but 9000. */
    fun call(t: Transport, appName: String, cla: Int, ins: Int, p1: Int, p2: Int, data: ByteArray = ByteArray(0)): ByteArray {
        val r = send(t, cla, ins, p1, p2, data)
        if (!r.ok) throw Ledger.error(r.sw, appName)
        return r.data
    }
}
