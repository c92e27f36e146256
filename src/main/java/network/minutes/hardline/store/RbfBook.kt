/*
 * Keeps a JSON array of signed payment records in one preferences string, so that a later fee bump
 * can find a payment by txid and rebuild it. Each write loads the whole array, changes it and
 * saves it back trimmed to the newest entries. Reads parse each entry with fromJson and skip any
 * that fail to parse. Txids are stored lowercased and compared case-insensitively.
 */
package network.minutes.hardline.store

import android.content.Context
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.hlp.RbfBump
import org.json.JSONArray
import org.json.JSONObject

/** Remembers the shape of payments this phone signed (inputs, payments, change
 *  address, fee and size) so a later RBF bump can rebuild them by txid.
 *  Only the most recent [MAX] records are kept. */
object RbfBook {
    private const val KEY = "rbf_book"
    private const val MAX = 20

    data class Rec(
        val txid: String, val tag: String, val walletId: Int, val account: Long, val ownAddr: String,
        val original: RbfBump.Original, val ref: Int, val at: Long, val replacedBy: String? = null,
    )

    fun record(ctx: Context, r: Rec) {
        val arr = load(ctx)
        /**
         * A txid that is already stored makes this return before saving, so the earlier record
         * stays unchanged.
         */
        for (i in 0 until arr.length()) if (arr.optJSONObject(i)?.optString("txid") == r.txid.lowercase()) return
        arr.put(toJson(r))
        save(ctx, arr)
    }

    /**
     * Returns the first record whose txid matches in any letter case, or null if none matches or
     * that entry is malformed.
     */
    fun get(ctx: Context, txid: String): Rec? {
        val arr = load(ctx)
        for (i in 0 until arr.length()) {
            val j = arr.optJSONObject(i) ?: continue
            if (j.optString("txid").equals(txid, true)) return fromJson(j)
        }
        return null
    }

    /** True if any recorded payment spends an output of [txid]. */
    fun spentByLater(ctx: Context, txid: String): Boolean {
        val arr = load(ctx)
        for (i in 0 until arr.length()) {
            // Each input's first element is the txid of the output it spends.
            val r = fromJson(arr.optJSONObject(i) ?: continue) ?: continue
            if (r.original.inputs.any { it.first.equals(txid, true) }) return true
        }
        return false
    }

    /** Marks every record of [oldTxid] as replaced by [newRec], then records
     *  [newRec] itself. */
    fun replaced(ctx: Context, oldTxid: String, newRec: Rec) {
        val arr = load(ctx)
        for (i in 0 until arr.length()) {
            val j = arr.optJSONObject(i) ?: continue
            // Every matching entry is marked, not just the first.
            if (j.optString("txid").equals(oldTxid, true)) j.put("by", newRec.txid.lowercase())
        }
        // newRec is appended without the duplicate check that record applies.
        arr.put(toJson(newRec))
        save(ctx, arr)
    }

    /**
     * Missing or corrupt stored data reads as an empty array, so the next save overwrites it.
     */
    private fun load(ctx: Context): JSONArray = try {
        JSONArray(Prefs.raw(ctx).getString(KEY, "[]"))
    } catch (_: Exception) { JSONArray() }

    private fun save(ctx: Context, arr: JSONArray) {
        val trimmed = JSONArray()
        // Keeps only the last MAX entries: with 21 entries, indexes 1 to 20 are saved and the
        // oldest is dropped.
        for (i in maxOf(0, arr.length() - MAX) until arr.length()) trimmed.put(arr.get(i))
        Prefs.raw(ctx).edit().putString(KEY, trimmed.toString()).apply()
    }

    private fun toJson(r: Rec): JSONObject = JSONObject().apply {
        put("txid", r.txid.lowercase()); put("tag", r.tag); put("wid", r.walletId)
        put("acct", r.account); put("own", r.ownAddr); put("ref", r.ref); put("at", r.at)
        if (r.replacedBy != null) put("by", r.replacedBy)
        put("fee", r.original.fee); put("vb", r.original.vbytes); put("chg", r.original.changeAddress)
        // Each input is stored as a three-element array, and each payment below as a two-element
        // array, matching the order fromJson reads them in.
        put("in", JSONArray().apply { r.original.inputs.forEach { put(JSONArray().put(it.first).put(it.second).put(it.third)) } })
        put("pay", JSONArray().apply { r.original.payments.forEach { put(JSONArray().put(it.first).put(it.second)) } })
    }

    private fun fromJson(j: JSONObject): Rec? = try {
        val ins = j.getJSONArray("in").let { a ->
            (0 until a.length()).map { val q = a.getJSONArray(it); Triple(q.getString(0), q.getInt(1), q.getLong(2)) }
        }
        val pays = j.getJSONArray("pay").let { a ->
            (0 until a.length()).map { val q = a.getJSONArray(it); q.getString(0) to q.getLong(1) }
        }
        Rec(
            txid = j.getString("txid"), tag = j.getString("tag"), walletId = j.getInt("wid"),
            account = j.getLong("acct"), ownAddr = j.getString("own"),
            original = RbfBump.Original(
                if (j.getString("tag") == "ltc") BtcTx.Coin.LITECOIN else BtcTx.Coin.BITCOIN,
                ins, pays, j.getString("chg"), j.getLong("fee"), j.getInt("vb"),
            ),
            ref = j.optInt("ref"), at = j.optLong("at"), replacedBy = j.optString("by").ifEmpty { null },
        )
    } catch (_: Exception) { null }
}
