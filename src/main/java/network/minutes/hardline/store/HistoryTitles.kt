package network.minutes.hardline.store

import org.json.JSONException
import org.json.JSONObject

/**
 * Migrates the titles of sync entries already stored in history from their old "Synced … state"
 * wording to the current one.
 */
object HistoryTitles {
    /**
     * Anchored at both ends. The first group is greedy, so "Synced A to B to C price state" splits
     * into "A to B" and "C".
     */
    private val PRICE = Regex("^Synced (.+) to (.+) price state$")
    /** The current title for a row written with an old one, or null to leave it alone. */
    @JvmStatic
    fun current(title: String): String? {
        // "Synced BTC to USD price state" becomes "Price check: BTC to USD".
        PRICE.matchEntire(title)?.let { return "Price check: ${it.groupValues[1]} to ${it.groupValues[2]}" }
        return when (title) {
            "Synced Line numbers state" -> "Line numbers refreshed"
            "Synced Contract call prepared state" -> "Contract call prepared"
            "Synced Echo test state" -> "Call-back test"
            "Synced Contract read state" -> "Contract read"
            else -> null
        }
    }

    /** Rewrites a stored sync row's title when it is an old one. Returns whether it changed. */
    @JvmStatic
    @Throws(JSONException::class)
    fun migrate(o: JSONObject): Boolean {
        // Only sync rows are touched. Every other row is left unchanged and reported as unchanged.
        if (o.optString("type") != "sync") return false
        val fresh = current(o.optString("title")) ?: return false
        o.put("title", fresh)
        return true
    }
}
