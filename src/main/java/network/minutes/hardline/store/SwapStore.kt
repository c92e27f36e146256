package network.minutes.hardline.store

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Local persistence for the Swap page. Every setter stores plain primitives or
 * JSON strings in the shared preferences file.
 */
object SwapStore {

    private const val WATCH_MS = 40 * 60_000L

    /**
     * The key ends with "_" so the account suffix attaches directly. The "swap_appr_" prefix is
     * what clearAllAllowanceSteps matches on.
     */
    private fun apprKey(chainId: Long, tokenId: String): String = "swap_appr_${chainId}_${tokenId}_"

    private fun prefs(ctx: Context): SharedPreferences = Prefs.raw(ctx)

    // Account scope: the session address, else the stored address, lowercased.
    private fun scope(ctx: Context): String = (Session.address ?: Prefs.address(ctx) ?: "").lowercase()

    /** Per-account suffix for the allowance and revoke keys. */
    private fun scopeKey(ctx: Context): String = scope(ctx).takeLast(8)

    /**
     * Counts stored allowance-step stamps newer than [since], not after [now] and
     * less than 30 minutes old. The stored value is either a comma-separated list of
     * timestamps or the "count|timestamp" form (count capped at 4).
     */
    @JvmStatic
    fun stepsConfirmedAfter(raw: String?, since: Long, now: Long): Int {
        if (raw == null || raw.isBlank()) return 0
        val stamps: List<Long> = if (raw.contains('|')) {
            val count = raw.substringBefore('|').toIntOrNull() ?: 0
            val at = raw.substringAfter('|').toLongOrNull() ?: 0L
            // The "count|timestamp" form expands to count copies of one stamp, so all of them pass
            // or fail the window together. "7|500" gives four stamps at 500.
            List(count.coerceIn(0, 4)) { at }
        } else {
            raw.split(',').mapNotNull { it.trim().toLongOrNull() }
        }
        // A stamp counts only if it is after since, not in the future, and under 1,800,000 ms (30
        // minutes) old. With now = 10,000,000, a stamp at 8,200,000 is exactly 30 minutes old and
        // is dropped.
        return stamps.count { it > since && it <= now && now - it < 1800000L }
    }

    fun allowanceSteps(ctx: Context, chainId: Long, tokenId: String, since: Long): Int =
        stepsConfirmedAfter(
            prefs(ctx).getString(apprKey(chainId, tokenId) + scopeKey(ctx), null),
            since,
            System.currentTimeMillis()
        )

    /** Appends the current time to this account's step list for the token. */
    fun noteAllowanceStep(ctx: Context, chainId: Long, tokenId: String) {
        val k = apprKey(chainId, tokenId) + scopeKey(ctx)
        // A stored "count|timestamp" value is discarded, not appended to, so the list restarts
        // with just the current time.
        val prior = prefs(ctx).getString(k, null)?.takeIf { !it.contains('|') }?.let { "$it," } ?: ""
        prefs(ctx).edit().putString(k, prior + System.currentTimeMillis()).apply()
    }

    // Draft form inputs, stored per account as a JSON string under one key.
    fun setDraft(ctx: Context, o: JSONObject) {
        prefs(ctx).edit().putString("swap_draft_${scope(ctx)}", o.toString()).apply()
    }

    fun draft(ctx: Context): JSONObject? =
        prefs(ctx).getString("swap_draft_${scope(ctx)}", null)?.let {
            // Malformed JSON yields null rather than throwing.
            try { JSONObject(it) } catch (e: Exception) { null }
        }

    /** Per-account slot for the last quote. */
    fun setQuote(ctx: Context, o: JSONObject) {
        prefs(ctx).edit().putString("swap_q_last_${scope(ctx)}", o.toString()).apply()
    }
    fun quote(ctx: Context): JSONObject? =
        prefs(ctx).getString("swap_q_last_${scope(ctx)}", null)?.let {
            try { JSONObject(it) } catch (e: Exception) { null }
        }
    fun clearQuote(ctx: Context) = prefs(ctx).edit().remove("swap_q_last_${scope(ctx)}").apply()

    fun setSettings(ctx: Context, s: Settings) {
        // The placeholder values are written so that settings() filters them back to null.
        prefs(ctx).edit().putString("swap_set_${scope(ctx)}", JSONObject()
            .put("slip", s.slippageBps ?: -1)        // -1 = not set
            .put("dl", s.deadlineMinutes)
            .put("fee", s.pinnedFee ?: 0)            // 0 = not pinned
            .put("direct", s.directOnly)
            .put("exact", s.exactApproval)
            .put("to", s.recipient ?: "").toString())    // "" = no recipient
            .apply()
    }
    fun settings(ctx: Context): Settings {
        // A missing or unparseable entry falls back to default Settings.
        val stored = prefs(ctx).getString("swap_set_${scope(ctx)}", null) ?: return Settings()
        return try {
            val j = JSONObject(stored)
            // Stored values outside the accepted ranges read back as null or clamped. A slippage
            // of 0 or less becomes null, the deadline is held to 5..60, only the four fee tiers
            // are kept, and a recipient must be 42 characters.
            Settings(
                slippageBps = j.optInt("slip", -1).takeIf { it > 0 },
                deadlineMinutes = j.optInt("dl", 20).coerceIn(5, 60),
                pinnedFee = j.optInt("fee", 0).takeIf { it in listOf(100, 500, 3000, 10000) },
                directOnly = j.optBoolean("direct", false),
                exactApproval = j.optBoolean("exact", false),
                recipient = j.optString("to", "").takeIf { it.length == 42 },
            )
        } catch (e: Exception) { Settings() }
    }

    /** Raw boolean preferences by key; returns whether the write committed. */
    fun setRaw(ctx: Context, k: String, on: Boolean): Boolean =
        prefs(ctx).edit().putBoolean(k, on).commit()
    fun raw(ctx: Context, k: String): Boolean =
        prefs(ctx).getBoolean(k, false)

    /** A pending read parked for its result ("cr_pending"). */
    fun setPendingRead(ctx: Context, o: JSONObject) {
        // This slot is shared by all accounts, unlike the draft and quote keys.
        prefs(ctx).edit().putString("cr_pending", o.toString()).apply()
    }
    fun pendingRead(ctx: Context): JSONObject? =
        prefs(ctx).getString("cr_pending", null)?.let {
            try { JSONObject(it) } catch (e: Exception) { null }
        }
    fun clearPendingRead(ctx: Context) { prefs(ctx).edit().remove("cr_pending").apply() }

    /** A pending quote parked for its result ("swap_q_pending"). */
    fun setPendingQuote(ctx: Context, o: JSONObject) {
        prefs(ctx).edit().putString("swap_q_pending", o.toString()).apply()
    }
    fun pendingQuote(ctx: Context): JSONObject? =
        prefs(ctx).getString("swap_q_pending", null)?.let {
            try { JSONObject(it) } catch (e: Exception) { null }
        }
    fun clearPendingQuote(ctx: Context) { prefs(ctx).edit().remove("swap_q_pending").apply() }

    fun devTools(ctx: Context): Boolean = prefs(ctx).getBoolean("dev_tools", false)
    fun setDevTools(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("dev_tools", on).apply()
    }

    /** Last rate for a pair with the time it was stored, stored as "rate|millis". */
    fun lastRate(ctx: Context, pair: String): Pair<String, Long>? {
        val stored = prefs(ctx).getString("swap_rate_$pair", null) ?: return null
        val i = stored.lastIndexOf('|')
        if (i < 0) return null
        // The last '|' is the split point, so a rate that itself contains '|' still reads back
        // whole.
        val rate = stored.substring(0, i)
        val at = stored.substring(i + 1).toLongOrNull() ?: return null
        return Pair(rate, at)
    }

    fun setLastRate(ctx: Context, pair: String, rate: String) {
        prefs(ctx).edit().putString("swap_rate_$pair", rate + "|" + System.currentTimeMillis()).apply()
    }

    /** Arms the watch for a swap transaction and clears any previous result;
     *  returns true only when the prefs write committed. */
    fun armWatch(ctx: Context, txid: String, o: JSONObject): Boolean =
        prefs(ctx).edit()
            .putString("swap_w_txid", txid.lowercase())
            .putLong("swap_w_at", System.currentTimeMillis())
            .putString("swap_w_info", o.toString())
            .remove("swap_w_result")
            .remove("swap_w_result_at")
            .commit()

    fun watchOpen(ctx: Context): Boolean {
        val at = prefs(ctx).getLong("swap_w_at", 0L)
        // The watch is open for 40 minutes after arming. A clock set back before the arm time
        // gives a negative difference and closes it.
        return at > 0 && System.currentTimeMillis() - at in 0 until WATCH_MS &&
            prefs(ctx).getString("swap_w_txid", null) != null
    }

    fun watchTxid(ctx: Context): String? = prefs(ctx).getString("swap_w_txid", null)
    fun watchInfo(ctx: Context): JSONObject? =
        prefs(ctx).getString("swap_w_info", null)?.let {
            try { JSONObject(it) } catch (e: Exception) { null }
        }

    /** Stores the watched transaction's result; returns true only when the write committed. */
    fun setResult(ctx: Context, txid: String, raw: String): Boolean =
        prefs(ctx).edit()
            .putString("swap_w_result", raw)
            .putString("swap_w_result_tx", txid.lowercase())
            .putLong("swap_w_result_at", System.currentTimeMillis())
            .commit()
    /**
     * A result is returned only when the stored txid matches, ignoring case, so a result for
     * another transaction is never handed out.
     */
    fun result(ctx: Context, txid: String): String? =
        if (prefs(ctx).getString("swap_w_result_tx", null).equals(txid, ignoreCase = true))
            prefs(ctx).getString("swap_w_result", null) else null

    /** Clears this account's step list for the token. */
    fun clearAllowanceSteps(ctx: Context, chainId: Long, tokenId: String) {
        prefs(ctx).edit().remove(apprKey(chainId, tokenId) + scopeKey(ctx)).apply()
    }

    /** Clears the step lists of every account in one edit. */
    fun clearAllAllowanceSteps(ctx: Context) {
        val e = prefs(ctx).edit()
        // This removes matching keys for every account, not just the current scope, and applies
        // them in one edit.
        prefs(ctx).all.keys.filter { it.startsWith("swap_appr_") }.forEach(e::remove)
        e.apply()
    }

    /** Stamps this account's revoke time for a symbol. */
    fun markRevoked(ctx: Context, chainId: Long, symbol: String) {
        // The symbol is uppercased, so different casings share one stamp.
        val k = "swap_revoked_${chainId}_${symbol.uppercase()}_${scopeKey(ctx)}"
        prefs(ctx).edit().putLong(k, System.currentTimeMillis()).apply()
    }

    /** The symbol's revoke stamp (0 = none). */
    fun revokedAt(ctx: Context, chainId: Long, symbol: String): Long =
        prefs(ctx).getLong("swap_revoked_${chainId}_${symbol.uppercase()}_${scopeKey(ctx)}", 0L)

    fun key(k: String): Boolean = k.startsWith("swap_w_") || k.startsWith("swap_q_") || k.startsWith("ff_result_") ||
        k.startsWith("confirm_result_") || k.startsWith("ff_") || k.startsWith("ff2_") || k.startsWith("er_")

    data class Settings(
        val slippageBps: Int? = null,
        val deadlineMinutes: Int = 20,
        val pinnedFee: Int? = null,
        val directOnly: Boolean = false,
        val exactApproval: Boolean = false,
        val recipient: String? = null,
    )
}
