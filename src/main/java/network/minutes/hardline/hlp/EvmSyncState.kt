/*
 * Parses a colon-separated EVM sync token into checked, normalized fields and stores it for the
 * current wallet. apply calls parse, then writes the nonce and fees, plus any balance, through
 * Prefs only when the token's address matches the session address or the stored one.
 */
package network.minutes.hardline.hlp

import android.content.Context
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session

// The 8008 EVM sync state: a compact HLS2:evm:<address>:<chainId>:<nonce>:
// <maxFee>:<priority>[:<balance>] token.
object EvmSyncState {
    private val ADDR = Regex("^0x[0-9a-fA-F]{40}$")
    data class Parsed(val address: String, val chainId: Long, val nonce: Long,
                      val maxFeeWei: String, val maxPrioWei: String, val balanceWei: String? = null)

    fun isEvmState(text: String) = text.trim().startsWith("HLS2:evm:")

    fun parse(text: String): Parsed? {
        val t = text.trim()
        if (!t.startsWith("HLS2:evm:")) return null
        // With limit 8, any further colons stay inside the balance field, where they make that
        // field unparseable, so only the balance is dropped and not the whole token.
        val p = t.split(":", limit = 8)
        if ((p.size !in 7..8) || p[0] != "HLS2" || p[1] != "evm") return null
        val addr = p[2].lowercase()
        if (!ADDR.matches(addr)) return null
        val chainId = p[3].toLongOrNull() ?: return null
        if (chainId <= 0) return null
        val nonce = p[4].toLongOrNull() ?: return null
        if (nonce < 0) return null
        val fee = p[5].toBigIntegerOrNull() ?: return null
        val prio = p[6].toBigIntegerOrNull() ?: return null
        // The fee must be positive and the priority no larger than it, so fee 100 with priority
        // 150 is rejected.
        if (fee.signum() <= 0 || prio.signum() < 0 || prio > fee) return null
        val bal = if (p.size == 8) p[7].toBigIntegerOrNull()?.takeIf { it.signum() >= 0 }?.toString(10) else null
        // Re-rendering in base 10 normalizes the digits, so "007" is stored as "7".
        return Parsed(addr, chainId, nonce, fee.toString(10), prio.toString(10), bal)
    }

    // null: not a valid EVM state; false: no address or a different one; true: stored.
    fun apply(ctx: Context, text: String): Boolean? {
        if (!isEvmState(text)) return null
        val p = parse(text) ?: return null
        val cur = Session.address ?: Prefs.address(ctx)
        // The comparison is made in lowercase because parse already lowercased the token's
        // address.
        if (cur == null || p.address != cur.lowercase()) return false
        val now = System.currentTimeMillis() / 1000
        Prefs.setEvmSync(ctx, p.chainId, p.address, p.nonce, p.maxFeeWei, p.maxPrioWei, now)
        p.balanceWei?.let { Prefs.setEvmBalance(ctx, p.chainId, p.address, it, now) }
        return true
    }
}
