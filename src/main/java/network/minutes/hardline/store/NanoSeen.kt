package network.minutes.hardline.store

import android.content.Context
import java.math.BigInteger
import network.minutes.hardline.hlp.NanoGuard

/**
 * The last Nano balance recorded for an address and when it was recorded, combined with the account's
 * filed echo balance into the bar computed by [network.minutes.hardline.hlp.NanoGuard].
 */
object NanoSeen {

    private fun own(ctx: Context, address: String): NanoGuard.Seen? {
        // A missing or unparseable stored balance means this address has no record of its own.
        val raw = Prefs.raw(ctx).getString(key(address), null)?.toBigIntegerOrNull() ?: return null
        // A missing time reads as 0. The false flag marks this as the address's own record, unlike
        // the filed one.
        return NanoGuard.Seen(raw, Prefs.raw(ctx).getLong(atKey(address), 0L), false)
    }

    /** This address's bar: its own record joined with the account's filed balance via NanoGuard.bar. */
    fun seen(ctx: Context, address: String): NanoGuard.Seen? =
        NanoGuard.bar(own(ctx, address), filed(ctx))

    fun set(ctx: Context, address: String, raw: BigInteger) {
        // An empty address or a negative balance is ignored and the previous record is kept.
        if (address.isEmpty() || raw.signum() < 0) return
        Prefs.raw(ctx).edit()
            .putString(key(address), raw.toString())
            .putLong(atKey(address), System.currentTimeMillis())
            .apply()
    }

    private fun key(address: String) = "chainsync_nanoseen_$address"
    private fun atKey(address: String) = "chainsync_nanoseen_at_$address"

    /** The account-scoped echo balance filed under XNO|Nano, with its time converted to milliseconds. */
    private fun filed(ctx: Context): NanoGuard.Seen? {
        // The account scope is appended directly after "XNO|Nano", so each account has its own
        // filed balance.
        val balanceKey = "XNO|Nano${Accounts.scope(ctx)}"
        val raw = NanoGuard.rawOf(Prefs.echoBalance(ctx, balanceKey)) ?: return null
        // The filed time is in seconds, so 1700000000 becomes 1700000000000 ms.
        val at = Prefs.echoBalanceAt(ctx, balanceKey) * 1000L
        return NanoGuard.Seen(raw, at, true)
    }
}
