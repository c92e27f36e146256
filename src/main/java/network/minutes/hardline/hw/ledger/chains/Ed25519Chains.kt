package network.minutes.hardline.hw.ledger.chains

import java.io.ByteArrayOutputStream

/** Encodes `value` in 7-bit groups, lowest first, with the high bit set on every byte but the last. */
fun shortvec(value: Int): ByteArray {
    val out = ByteArrayOutputStream(); var rest = value
    while (true) {
        // For example, 300 becomes 0xAC, 0x02, and 0 becomes a single 0x00. Because ushr is
        // unsigned, a negative value is encoded as its 32-bit pattern in five bytes.
        val low = rest and 0x7F; rest = rest ushr 7
        if (rest == 0) { out.write(low); break }
        out.write(low or 0x80)
    }
    return out.toByteArray()
}
