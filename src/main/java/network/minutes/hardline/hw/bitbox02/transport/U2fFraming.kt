package network.minutes.hardline.hw.bitbox02.transport

import java.io.ByteArrayOutputStream
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwVendor

/**
 * BitBox02 U2F channel framing.
 *
 * A message is split across 64-byte HID reports:
 * - init: `[cid(4)][cmd(1)][len_hi][len_lo][payload…]` (payload up to 57 bytes)
 * - cont: `[cid(4)][seq(1)][payload…]` (payload up to 59 bytes per packet)
 */
internal object U2fFraming {
    /**
     * Goes out as bytes FF 00 FF 00.
     */
    const val CID: Int = 0xFF00FF00.toInt() // big-endian on the wire
    const val CMD_FIRMWARE: Int = 0xC1
    const val REPORT = 64
    /**
     * This is 57 bytes in the init packet plus 128 continuation packets (seq 0..127) of 59 bytes:
     * 57 + 128 × 59 = 7609.
     */
    const val MAX_PAYLOAD = 7609

    private fun getCid(b: ByteArray) = ((b[0].toInt() and 0xFF) shl 24) or ((b[1].toInt() and 0xFF) shl 16) or
        ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
    private fun putCid(b: ByteArray, v: Int) { b[0] = (v ushr 24).toByte(); b[1] = (v ushr 16).toByte()
        b[2] = (v ushr 8).toByte(); b[3] = v.toByte() }

    /** Split [payload] into 64-byte reports (no report-id byte). */
    fun encode(payload: ByteArray, cid: Int = CID, cmd: Int = CMD_FIRMWARE): List<ByteArray> {
        require(payload.size <= MAX_PAYLOAD) { "message too long for U2F framing: ${payload.size}" }
        val out = ArrayList<ByteArray>()
        val init = ByteArray(REPORT)
        putCid(init, cid); init[4] = cmd.toByte()
        init[5] = (payload.size ushr 8).toByte(); init[6] = payload.size.toByte()
        // E.g. a 100-byte payload puts 57 bytes in the init report and 43 bytes in one
        // continuation with seq 0. Unused bytes stay zero.
        var off = minOf(57, payload.size)
        System.arraycopy(payload, 0, init, 7, off)
        out.add(init)
        var seq = 0
        while (off < payload.size) {
            val cont = ByteArray(REPORT)
            putCid(cont, cid); cont[4] = seq.toByte()
            val n = minOf(59, payload.size - off)
            System.arraycopy(payload, off, cont, 5, n)
            off += n; seq++
            out.add(cont)
        }
        return out
    }

    /**
     * Read one framed response from [t], blocking at most [timeout] ms for the first packet and
     * 5 s for each continuation packet. Returns null if the first packet times out.
     */
    fun read(t: BitBoxTransport, timeout: Int, cid: Int = CID, cmd: Int = CMD_FIRMWARE): ByteArray? {
        var pkt: ByteArray
        // Skip reports of other CIDs / command types (e.g. leftovers).
        while (true) {
            pkt = t.readReport(timeout) ?: return null
            // Reports shorter than 7 bytes cannot hold the init header.
            if (pkt.size < 7) continue
            if (getCid(pkt) != cid) continue
            val rcmd = pkt[4].toInt() and 0xFF
            // A continuation report with the same CID is skipped here too, since its byte 4 is a
            // seq below 0x80, not cmd.
            if (rcmd == cmd) break
        }
        val len = ((pkt[5].toInt() and 0xFF) shl 8) or (pkt[6].toInt() and 0xFF)
        if (len > MAX_PAYLOAD) throw HardwareWalletException.DeviceError(HwVendor.BITBOX, "message too long: $len")
        val out = java.io.ByteArrayOutputStream(len)
        out.write(pkt, 7, minOf(len, pkt.size - 7))
        var seq = 0
        while (out.size() < len) {
            // Each continuation gets a fixed 5 s, independent of timeout.
            pkt = t.readReport(5_000) ?: throw HardwareWalletException.Timeout(HwVendor.BITBOX)
            // Reports from other CIDs are ignored, but a wrong seq on our CID aborts the read.
            if (pkt.size < 5 || getCid(pkt) != cid) continue
            val s = pkt[4].toInt() and 0xFF
            if (s != seq) throw HardwareWalletException.DeviceError(HwVendor.BITBOX, "out-of-order packet $s (wanted $seq)")
            seq++
            out.write(pkt, 5, minOf(len - out.size(), pkt.size - 5))
        }
        return out.toByteArray()
    }
}
