package network.minutes.hardline.store

import android.content.Context
import network.minutes.hardline.hlp.TopUpCall

/**
 * The top-up by call that awaits its result: the deposit's txid, when it was placed, and the
 * result the line called back with ("C:<cents>" credited, "F" failed).
 */
object TopUpStore {

    private fun prefs(ctx: Context) = HiddenStore.prefs(ctx)

    /** A top-up call was placed for the deposit [txid]; its result is awaited from now on. */
    fun start(ctx: Context, txid: String) =
        prefs(ctx).edit().putString("topup_txid", txid).putLong("topup_at", System.currentTimeMillis())
            .remove("topup_result").apply()

    fun at(ctx: Context): Long = prefs(ctx).getLong("topup_at", 0L)

    fun txid(ctx: Context): String? = prefs(ctx).getString("topup_txid", null)

    /** Whether a top-up placed within [TopUpCall.WINDOW_MS] still awaits its result. */
    fun listening(ctx: Context): Boolean =
        result(ctx) == null && System.currentTimeMillis() - at(ctx) in 0 until TopUpCall.WINDOW_MS

    fun setResult(ctx: Context, result: String) = prefs(ctx).edit().putString("topup_result", result).apply()

    fun result(ctx: Context): String? = prefs(ctx).getString("topup_result", null)
}
