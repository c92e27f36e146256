package network.minutes.hardline.hlp

import java.nio.ByteBuffer

/**
 * The signed dial plan a fmt_ver 4 reply series carries (DP3): `body ‖ Ed25519 signature`,
 * signed over the request token ([DialPlanSig.message]). The body, big-endian:
 *
 *   version u16 · country 2 ASCII · caps u16 · count u8, then per number len u8 + ASCII "+E164" ·
 *   balance len u8 (0 = none) + ASCII · latest flag u8; when 1: code u32, below-minimum u8,
 *   name len u8 + UTF-8.
 */
object DialPlanEcho {

    class Latest(val latestCode: Int, val name: String, val belowMinimum: Boolean)

    class Reply(
        val version: Int,
        val country: String,
        val numbers: List<String>,
        val balanceLine: String?,
        val caps: Int,
        val latest: Latest?,
    )

    /** The reply for [country]'s request [reqToken], or null when the signature or layout is wrong. */
    fun decodeV3(blob: ByteArray, country: String, reqToken: String, pub32: ByteArray): Reply? = try {
        val b = ByteBuffer.wrap(DialPlanSig.verify(pub32, reqToken, blob) ?: return null)
        fun text(n: Int) = ByteArray(n).also { b.get(it) }.toString(Charsets.UTF_8)
        val version = b.short.toInt() and 0xFFFF
        val c = text(2)
        val caps = b.short.toInt() and 0xFFFF
        val numbers = (0 until (b.get().toInt() and 0xFF)).map { text(b.get().toInt() and 0xFF) }
        val balance = text(b.get().toInt() and 0xFF).ifEmpty { null }
        val latest = if (b.get().toInt() == 1) {
            val code = b.int
            val below = b.get().toInt() != 0
            Latest(code, text(b.get().toInt() and 0xFF), below)
        } else null
        if (b.hasRemaining() || !c.equals(country, ignoreCase = true)) null
        else Reply(version, c.uppercase(), numbers, balance, caps, latest)
    } catch (_: Exception) { null }
}
