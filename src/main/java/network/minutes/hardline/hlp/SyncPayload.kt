package network.minutes.hardline.hlp

import android.content.Context

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.util.regex.Pattern

import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session

/**
 * Sync string: `HLS1:0x<addr>:<usdcMicro>:<ethWei>:<unixSec>`.
 */
object SyncPayload {

    data class Parsed(val address: String, val usdc: String, val eth: String, val ts: Long)

    fun isSync(text: String): Boolean = text.trim().startsWith("HLS1:")

    fun parse(text: String): Parsed? {
        val s = text.trim()
        if (!s.startsWith("HLS1:")) return null
        /**
         * Fields after the fourth are ignored.
         */
        val parts = s.removePrefix("HLS1:").split(":")
        if (parts.size < 4) return null
        val addr = parts[0].lowercase()
        /**
         * The address is lowercased first, so mixed-case hex passes and later compares equal to
         * the lowercased own address.
         */
        if (!Pattern.compile("^0x[0-9a-f]{40}$").matcher(addr).matches()) return null
        val usdcU = parts[1].toBigIntegerOrNull() ?: return null
        val ethU = parts[2].toBigIntegerOrNull() ?: return null
        val ts = parts[3].toLongOrNull() ?: return null
        if (usdcU < BigInteger.ZERO || ethU < BigInteger.ZERO) return null

        // USDC is truncated to cents; ETH is truncated to six places with trailing zeros trimmed.
        val usdc6 = BigDecimal(usdcU).movePointLeft(6)
            .setScale(2, RoundingMode.DOWN).toPlainString()
        /**
         * Both amounts are truncated, never rounded: 1234567890000000000 wei gives "1.234567", and
         * 1234567 micro-USDC gives "1.23".
         */
        val eth18 = if (ethU.signum() == 0) "0" else {
            val q = BigDecimal(ethU).movePointLeft(18).setScale(6, RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString()
            q
        }
        return Parsed(addr, usdc6, eth18, ts)
    }

    /**
     * Apply a sync string to the live session.
     * @return null = not a sync string at all; true = applied; false = no own address is
     * known, or it named an address other than yours, and was refused.
     */
    fun apply(ctx: Context, text: String): Boolean? {
        if (!isSync(text)) return null
        // A string that has the prefix but fails to parse also returns null, not false.
        val p = parse(text) ?: return null
        // The live session address is used before the stored one. With neither, nothing is
        // applied.
        val me = Session.address ?: Prefs.address(ctx) ?: return false
        if (p.address != me.lowercase()) return false
        Prefs.setSync(ctx, p.usdc, p.eth, p.ts, p.address)
        return true
    }
}
