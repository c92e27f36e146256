package network.minutes.hardline.store

import android.content.Context
import network.minutes.hardline.hlp.EvmPending
import network.minutes.hardline.hlp.EvmReplace
import network.minutes.hardline.hlp.Hlp
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device book of broadcast EVM spends with their raw signed hex, so a stuck transaction can be
 * replaced. Keeps at most [MAX] records.
 */
object EvmSendBook {
    private const val KEY = "evm_send_book"
    private const val MAX = 30

    data class Rec(
        val txid: String,
        val rawHex: String,
        val chainId: Long,
        val network: String,
        val symbol: String,
        val amount: String,
        val payee: String,
        val owner: String,
        val walletId: Int,
        val account: Long,
        val ref: Int,         // the history row's ref, used for status updates
        val at: Long,
        val replacedBy: String? = null,   // txid of the transaction that replaced this one
        val kind: String = "send",
        val parent: String? = null        // the txid this record replaced
    )

    /**
     * Each hidden-account suffix gets its own book under a separate key.
     */
    private fun key() = KEY + Accounts.hiddenSuffix()

    /**
     * A missing or unparseable value reads as an empty book, and the next save overwrites it.
     */
    private fun load(ctx: Context): JSONArray =
        try { JSONArray(Prefs.raw(ctx).getString(key(), "[]")) } catch (_: Exception) { JSONArray() }

    private fun save(ctx: Context, arr: JSONArray) {
        val trimmed = JSONArray()
        // Keeps only the newest MAX entries: with 33 on file, copying starts at index 3 and
        // indexes 0 to 2 are dropped.
        var i = maxOf(0, arr.length() - MAX)
        while (i < arr.length()) { trimmed.put(arr[i]); i++ }
        Prefs.raw(ctx).edit().putString(key(), trimmed.toString()).apply()
    }

    private fun Rec.json() = JSONObject().apply {
        // Txids are stored lowercased, so the exact comparisons in record and replaced match any
        // input casing.
        put("txid", txid.lowercase()); put("raw", rawHex); put("chain", chainId)
        put("net", network); put("sym", symbol); put("amt", amount); put("to", payee)
        put("own", owner); put("wid", walletId); put("acct", account); put("ref", ref); put("at", at)
        replacedBy?.let { put("by", it) }
        put("kind", kind)
        parent?.let { put("parent", it) }
    }

    /**
     * A record missing any required field reads as null; missing ref or at read as 0, and an empty
     * "by" reads as null.
     */
    private fun JSONObject.rec() = try {
        Rec(getString("txid"), getString("raw"), getLong("chain"), getString("net"),
            getString("sym"), getString("amt"), getString("to"), getString("own"),
            getInt("wid"), getLong("acct"), optInt("ref"), optLong("at"),
            optString("by").takeIf { it.isNotEmpty() },
            kind = optString("kind", "send"), parent = optString("parent").takeIf { it.isNotEmpty() })
    } catch (_: Exception) { null }

    fun record(ctx: Context, r: Rec) {
        val arr = load(ctx)
        // Already on file: keep the existing record.
        for (i in 0 until arr.length()) {
            if (arr.optJSONObject(i)?.optString("txid") == r.txid.lowercase()) return
        }
        arr.put(r.json()); save(ctx, arr)
    }

    fun get(ctx: Context, txid: String): Rec? {
        val arr = load(ctx)
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            if (o?.optString("txid")?.equals(txid, true) == true) return o.rec()
        }
        return null
    }

    /** Mark [old]'s row as replaced by [rec] and record [rec] itself if it is not on file yet. */
    fun replaced(ctx: Context, old: String, rec: Rec) {
        val arr = load(ctx)
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            // Every row with the old txid is marked, not just the first.
            if (o?.optString("txid")?.equals(old, true) == true) o.put("by", rec.txid.lowercase())
        }
        // Both changes go out in the single save below.
        if ((0 until arr.length()).none {
                arr.optJSONObject(it)?.optString("txid") == rec.txid.lowercase() }) arr.put(rec.json())
        save(ctx, arr)
    }

    /** Apply a replacement's settlement to its parent's history row; returns the resulting state. */
    fun settle(ctx: Context, txid: String, state: String): String {
        // An unknown txid or a record with no parent returns the state unchanged.
        val me = get(ctx, txid) ?: return state
        val parent = me.parent ?: return state   // not a replacement
        val old = get(ctx, parent)
        return when (state) {
            "included" -> {
                // The replaced parent's row is marked as replaced.
                if (old?.ref != null && old.ref > 0) History.setSendStatus(ctx, old.ref, "replaced")
                state
            }
            "nonce-fixed" -> {
                // Clearing the link lets the parent count as waiting again in waitingNonces, which
                // skips replaced records.
                unreplace(ctx, parent)
                if (old?.ref != null && old.ref > 0) History.setSendStatus(ctx, old.ref, "landed")
                EvmPending.replacementOutcome(state)
            }
            else -> state
        }
    }

    /** Clear a parent's replaced-by link. */
    fun unreplace(ctx: Context, old: String) {
        val arr = load(ctx)
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            if (o?.optString("txid")?.equals(old, true) == true) o.remove("by")
        }
        // Saves even when nothing matched, which also trims the book to MAX.
        save(ctx, arr)
    }

    /** Every readable record on file. */
    fun all(ctx: Context): List<Rec> {
        val arr = load(ctx); val out = ArrayList<Rec>()
        // Records that fail to parse are skipped, not reported.
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.rec()?.let { out += it }
        return out
    }

    /** Nonces of [owner]'s records on [chainId] that are neither replaced nor settled. [status] maps
     *  a record's history ref to its current status. */
    fun waitingNonces(ctx: Context, chainId: Long, owner: String,
                      status: (Int) -> String?): List<Long> =
        all(ctx).filter {
            // Owner addresses compare ignoring case; records whose raw hex yields no nonce are
            // dropped by mapNotNull.
            it.chainId == chainId && it.owner.equals(owner, true) && it.replacedBy == null &&
                status(it.ref) !in EvmPending.SETTLED
        }.mapNotNull { EvmReplace.decode(Hlp.hex(it.rawHex))?.nonce }
}
