package network.minutes.hardline.hw.trezor.transport

import java.io.ByteArrayOutputStream
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwVendor

/** Trezor v1 wire framing over 64-byte reports. Pure and transport-independent. */
object WireCodec {
    const val REPORT = 64
    private const val MAX_MESSAGE = 1 shl 20

    /** Encodes one message (type + payload) into 64-byte `?`-prefixed reports (`##` magic on the first). */
    fun encode(type: Int, payload: ByteArray): List<ByteArray> {
        // Header: "##", 2-byte big-endian type, 4-byte big-endian payload length.
        val msg = ByteArray(8 + payload.size)
        msg[0] = '#'.code.toByte(); msg[1] = '#'.code.toByte()
        msg[2] = (type ushr 8).toByte(); msg[3] = type.toByte()
        msg[4] = (payload.size ushr 24).toByte(); msg[5] = (payload.size ushr 16).toByte()
        msg[6] = (payload.size ushr 8).toByte(); msg[7] = payload.size.toByte()
        payload.copyInto(msg, 8)

        val reports = mutableListOf<ByteArray>()
        var off = 0
        // Each report carries 63 message bytes after '?'. A 100-byte payload makes a 108-byte
        // message, sent as 63 + 45 bytes, with the rest of the last report left zero.
        while (off < msg.size || reports.isEmpty()) {
            val r = ByteArray(REPORT)
            r[0] = '?'.code.toByte()
            val chunk = minOf(REPORT - 1, msg.size - off)
            msg.copyInto(r, 1, off, off + chunk)
            off += chunk
            reports.add(r)
        }
        return reports
    }

    /**
     * Reads one message's reports until complete. First report within [firstTimeoutMs]
     * (null ⇒ nothing arrived); continuation reports within 5 s (then Timeout). The expected
     * length comes from the header, so a shorter read desynchronizes the stream — always finish.
     */
    fun read(t: TrezorTransport, firstTimeoutMs: Int, vendor: HwVendor = HwVendor.TREZOR): Pair<Int, ByteArray>? {
        // Skip reports until one starts a message ('?' followed by the '##' magic).
        var first: ByteArray? = null
        while (true) {
            val r = t.readReport(firstTimeoutMs) ?: return null
            // Needs at least 9 bytes to hold '?' plus the 8-byte header.
            if (r.size < 9 || r[0] != '?'.code.toByte() || r[1] != '#'.code.toByte() || r[2] != '#'.code.toByte()) continue
            first = r; break
        }
        val f = first!!
        val type = ((f[3].toInt() and 0xff) shl 8) or (f[4].toInt() and 0xff)
        // Assembled as Long so a top byte ≥ 0x80 cannot go negative, and checked against the 1 MiB
        // limit before allocating.
        val msgSize = ((f[5].toLong() and 0xff) shl 24) or ((f[6].toLong() and 0xff) shl 16) or
                ((f[7].toLong() and 0xff) shl 8) or (f[8].toLong() and 0xff)
        if (msgSize > MAX_MESSAGE) throw HardwareWalletException.DeviceError(vendor, "message too long: $msgSize")

        val out = ByteArrayOutputStream(msgSize.toInt())
        // The first report holds up to 55 payload bytes. The cap stops zero padding from being
        // read as payload.
        out.write(f, 9, minOf(msgSize.toInt(), f.size - 9))
        while (out.size() < msgSize) {
            val r = t.readReport(5000) ?: throw HardwareWalletException.Timeout(vendor)
            if (r.isEmpty() || r[0] != '?'.code.toByte()) continue  // not a continuation report
            // Takes only the bytes still owed, so padding in the last report is dropped. For a
            // 100-byte payload this reads 55, then 45.
            out.write(r, 1, minOf(msgSize.toInt() - out.size(), r.size - 1))
        }
        return type to out.toByteArray()
    }
}
