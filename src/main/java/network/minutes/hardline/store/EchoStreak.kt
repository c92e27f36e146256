package network.minutes.hardline.store

import android.content.Context
import network.minutes.hardline.hlp.EchoStreakRule
import network.minutes.hardline.hlp.UsLine

/**
 * Streak state and the last prompted payment code live in the shared prefs under these keys.
 */
object EchoStreak {
    private const val K_COUNT = "es_count"
    private const val K_REQ = "es_req"
    private const val K_DELIV = "es_deliv"
    private const val K_DECL = "es_decl"
    private const val K_PROMPTED = "es_prompted"

    fun state(ctx: Context): EchoStreakRule.State {
        val p = Prefs.raw(ctx)
        return EchoStreakRule.State(
            p.getInt(K_COUNT, 0), p.getLong(K_REQ, 0), p.getLong(K_DELIV, 0), p.getInt(K_DECL, 0))
    }

    private fun save(ctx: Context, s: EchoStreakRule.State) {
        Prefs.raw(ctx).edit()
            .putInt(K_COUNT, s.count)
            .putLong(K_REQ, s.lastReqAt)
            .putLong(K_DELIV, s.deliveredAt)
            .putInt(K_DECL, s.declinedAt)
            .apply()
    }

    /** A echoed confirmation landed. */
    fun noteDelivered(ctx: Context) {
        // Any failure while recording a delivery is swallowed, so callers never see an exception
        // from here.
        try {
            save(ctx, EchoStreakRule.afterDelivered(state(ctx), System.currentTimeMillis()))
        } catch (_: Exception) { }
    }

    /** A request got no echo; saved only if the rule changes the state. */
    fun noteNonArrival(ctx: Context, at: Long) {
        val s = state(ctx)
        val t = EchoStreakRule.afterNonArrival(s, at)
        // Skips the write when the rule returns a state equal to the stored one.
        if (t != s) save(ctx, t)
    }

    /** The user declined a prompt. */
    fun noteDeclined(ctx: Context) = save(ctx, EchoStreakRule.afterDeclined(state(ctx)))

    /**
     * Show the prompt for the payment identified by [code2raw] — at most once per payment, and
     * only when the rule says so. Returns whether it should show now.
     */
    fun takePrompt(ctx: Context, code2raw: Long): Boolean {
        val p = Prefs.raw(ctx)
        // A zero or negative code never prompts.
        if (code2raw <= 0) return false
        // Only the highest code prompted is kept, so any code at or below it also counts as
        // prompted: stored 120 blocks 118 and 120, allows 121.
        if (p.getLong(K_PROMPTED, 0) >= code2raw) return false   // this payment already prompted
        if (!EchoStreakRule.shouldPrompt(state(ctx), codesFirst(ctx))) return false
        // Stored before returning true, so a second call with the same code returns false.
        p.edit().putLong(K_PROMPTED, code2raw).apply()
        return true
    }

    /** The explicit codes-first preference if one is set, otherwise inferred from the phone line. */
    fun codesFirst(ctx: Context): Boolean {
        val p = Prefs.raw(ctx)
        // A missing key yields null rather than false, so the phone line decides until the user
        // sets a value.
        val explicit = if (p.contains("codes_first")) p.getBoolean("codes_first", false) else null
        return UsLine.codesFirst(explicit, usPhone(ctx))
    }

    fun setCodesFirst(ctx: Context, on: Boolean) {
        Prefs.raw(ctx).edit().putBoolean("codes_first", on).apply()
    }

    fun count(ctx: Context): Int = state(ctx).count

    /**
     * Any exception while reading the SIM country or saved number counts as not a US phone.
     */
    fun usPhone(ctx: Context): Boolean = try {
        UsLine.usPhone(DialPlan.simIso(), Prefs.savedCallbackNumber(ctx))
    } catch (_: Exception) { false }
}
