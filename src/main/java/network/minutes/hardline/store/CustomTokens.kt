/*
 * Keeps user-added tokens as one JSON array string in HiddenStore preferences, under a key that
 * ends with Accounts.hiddenSuffix(). Each call reads and rewrites the whole array, so list, add
 * and remove all act on the suffix in effect at the moment they run.
 */
package network.minutes.hardline.store

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object CustomTokens {

    data class T(
        val symbol: String,
        val name: String,
        val chainId: Long,
        val contract: String,
        val decimals: Int,
    )

    private fun prefs(ctx: Context) =
        HiddenStore.prefs(ctx)

    fun list(ctx: Context): List<T> {
        /**
         * A missing entry yields an empty list. A missing name falls back to the symbol, while any
         * other missing field throws from its JSON getter.
         */
        val arr = JSONArray(prefs(ctx).getString("custom_tokens" + Accounts.hiddenSuffix(), "[]") ?: "[]")
        val out = ArrayList<T>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out += T(
                o.getString("symbol"), o.optString("name", o.getString("symbol")),
                o.getLong("chainId"), o.getString("contract"), o.getInt("decimals"),
            )
        }
        return out
    }

    /**
     * Appends without checking for an existing contract, so duplicates can occur; remove later
     * drops all of them.
     */
    fun add(ctx: Context, t: T) {
        val arr = JSONArray(prefs(ctx).getString("custom_tokens" + Accounts.hiddenSuffix(), "[]"))
        arr.put(JSONObject()
            .put("symbol", t.symbol).put("name", t.name)
            .put("chainId", t.chainId).put("contract", t.contract)
            .put("decimals", t.decimals))
        prefs(ctx).edit()
            .putString("custom_tokens" + Accounts.hiddenSuffix(), arr.toString()).apply()
    }

    fun remove(ctx: Context, contract: String, chainId: Long) {
        val arr = JSONArray(prefs(ctx).getString("custom_tokens" + Accounts.hiddenSuffix(), "[]"))
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // The contract match ignores case, and the chain id must be equal. Every matching
            // entry is dropped, and the rest keep their order.
            val same = o.getString("contract").equals(contract, ignoreCase = true) &&
                o.getLong("chainId") == chainId
            if (!same) kept.put(o)
        }
        prefs(ctx).edit()
            .putString("custom_tokens" + Accounts.hiddenSuffix(), kept.toString()).apply()
    }

}
