package network.minutes.hardline.store

import android.content.Context
import network.minutes.hardline.crypto.Base58
import network.minutes.hardline.hlp.FileStamp
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.VersionedCache
import network.minutes.hardline.swap.SwapResultEcho
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.regex.Pattern
import kotlin.LazyThreadSafetyMode

/**
 * The local log of what this device did: transaction broadcasts and swaps,
 * plus local markers for balance checks and state syncs. Stored in the hidden
 * store while it is open, otherwise in a file in the app's files directory.
 */
object History {
    /**
     * Allows watch or unwatch while changed() is iterating.
     */
    private val watchers = CopyOnWriteArraySet<() -> Unit>()
    fun watch(w: () -> Unit) { watchers.add(w) }
    fun unwatch(w: () -> Unit) { watchers.remove(w) }
    private fun changed() {
        for (w in watchers) {
            // A throwing watcher does not stop the others.
            try { w.invoke() } catch (_: Exception) {}
        }
    }

    private val cache = VersionedCache<JSONArray>()

    private fun file(ctx: Context): File = File(ctx.filesDir, "history.json")

    // Cache key: the hidden store's key when it has one, else the file's stamp.
    private fun keyNow(ctx: Context): Any {
        // While the hidden store has a key, it takes precedence over the file stamp.
        HiddenStore.historyKey()?.let { return it }
        val f = file(ctx)
        // A missing file always gives the same stamp, so repeated loads still hit the cache.
        return if (f.exists()) FileStamp(true, f.lastModified(), f.length())
        else FileStamp(false, 0L, 0L)
    }

    /**
     * Unlike all(), no copy is made here.
     */
    fun snapshot(ctx: Context): JSONArray = load(ctx)

    private fun copyOf(a: JSONArray): JSONArray = JSONArray().also { out ->
        for (i in 0 until a.length()) out.put(copyValue(a.opt(i)))
    }

    private fun copyValue(value: Any?): Any? = when (value) {
        is JSONObject -> JSONObject().also { object_ ->
            for (key in value.keys()) object_.put(key, copyValue(value.opt(key)))
        }
        is JSONArray -> copyOf(value)
        else -> value
    }

    // Detached copy for the caller to mutate and store().
    fun all(ctx: Context): JSONArray = copyOf(load(ctx))

    fun invalidate() { cache.clear(); StateGen.bump() }

    /**
     * The cache lock serialises load with store().
     */
    private fun load(ctx: Context): JSONArray = synchronized(cache) {
        cache.get(keyNow(ctx)) { loadFromDisk(ctx) }
    }

    private fun loadFromDisk(ctx: Context): JSONArray {
        var dirty = false
        // A missing file yields an empty list; unparsable file text throws.
        val arr = HiddenStore.history()
            ?: if (file(ctx).exists()) JSONArray(file(ctx).readText()) else JSONArray()
        // Migrate older rows in place and persist if any changed.
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            if (o != null && HistoryTitles.migrate(o)) dirty = true
        }
        // The write changes the file stamp. The entry cached under the key taken before this load
        // then no longer matches, so the next load reads the source again.
        if (dirty) writeOut(ctx, arr)
        return arr
    }

    private fun writeOut(ctx: Context, arr: JSONArray) {
        if (HiddenStore.isOpen())
            HiddenStore.setHistory(arr)
        else file(ctx).writeText(arr.toString())
        StateGen.bump()
    }

    private fun store(ctx: Context, arr: JSONArray) = synchronized(cache) {
        writeOut(ctx, arr)
        // The key must be taken after writeOut. Taken before, it would hold the old file stamp and
        // the next load would miss the cache. The cache keeps arr itself, so callers must not
        // change arr after storing it.
        cache.put(keyNow(ctx), arr)
    }

    private fun append(ctx: Context, obj: JSONObject) {
        // Stamp the signing address so mine() can match the row.
        if (!obj.has("from")) Session.address?.let { obj.put("from", it) }
        // Tag the active wallet; rows without a tag belong to the default wallet (id 1).
        val wid = Wallets.active(ctx)
        if (wid != 1) obj.put("wid", wid)
        // The cache lock keeps the copy, append and store together so concurrent writers do not
        // overwrite each other.
        synchronized(cache) { val arr = all(ctx); arr.put(obj); store(ctx, arr) }; changed()
    }

    /**
     * Attach the pending TxNotes review note to a freshly appended row.
     * Best-effort: the row is already recorded if this throws.
     */
    private fun attachReviewNote(ctx: Context, obj: JSONObject) {
        try {
            val notes = TxNotes
            // This runs after append(), so idOf() sees the row with its "from" and "wid" already
            // stamped.
            notes.takeReviewNote(ctx, System.currentTimeMillis())
                ?.let { notes.set(ctx, notes.idOf(obj), it) }
        } catch (_: Exception) {}
    }

    /**
     * A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US fixes the
     * month names so timeOf() can parse "ts" back with the same pattern.
     */
    private fun stamp(): String = SimpleDateFormat("d MMM yyyy · HH:mm", Locale.US).format(Date())

    fun addBalanceCheck(ctx: Context, coin: String, method: String) =
        append(ctx, JSONObject().apply {
            put("type", "balance")
            put("ts", stamp())
            put("t", System.currentTimeMillis())
            put("title", "Balance check · $coin")
            put("subtitle", if (method == "phone") "By phone" else "By website")
        })

    fun addSync(ctx: Context, coin: String, network: String, line: String, title: String? = null) =
        append(ctx, JSONObject().apply {
            put("type", "sync")
            put("ts", stamp())
            put("t", System.currentTimeMillis())
            put("title", title ?: "Synced $coin state")
            put("subtitle", if (line.isNotBlank()) "$network · line $line"
                else network)
        })

    fun addSend(
        ctx: Context,
        to: String,
        amount: String,
        ref: Int,
        line: String,
        chain: String? = null,
        txid: String? = null,
        dtDisplay: String? = null,
        memoDisplay: String? = null,
        rawHex: String? = null,
        feeDisplay: String? = null,
        titleOverride: String? = null,
    ) = JSONObject().apply {
        put("type", "send")
        put("ts", stamp())
        put("t", System.currentTimeMillis())
        if (!chain.isNullOrBlank()) put("chain", chain)
        if (!txid.isNullOrBlank()) put("txid", txid)
        put("title", titleOverride ?: "Broadcast $amount")
        put("subtitle", to)
        put("to", to)
        put("amount", amount)
        put("ref", ref)
        put("line", line)
        // Sender of record, matched by mine().
        put("from", Session.address ?: "")
        if (!dtDisplay.isNullOrBlank()) put("dt", dtDisplay)
        if (!memoDisplay.isNullOrBlank()) put("memo", memoDisplay)
        // Stored without a leading 0x.
        if (!rawHex.isNullOrBlank()) put("raw", rawHex.removePrefix("0x"))
        if (!feeDisplay.isNullOrBlank()) put("fee", feeDisplay)
    }.let { append(ctx, it); attachReviewNote(ctx, it) }

    /**
     * Records a swap send. chainId, tokenId, symbol, outSym/toSelf and feeMax
     * are stored only when set.
     */
    fun addSwap(
        ctx: Context,
        kind: String,
        title: String,
        amount: String,
        sub: String,
        ref: Int,
        line: String,
        chain: String,
        txid: String,
        chainId: Long = 0,
        tokenId: String = "",
        symbol: String = "",
        outSym: String = "",
        toSelf: Boolean = false,
        feeMaxWei: String = "",
    ) = JSONObject().apply {
        // Swap rows use type "send" so setSendStatus() and adoptOutcome() reach them; "swapKind"
        // tells them apart.
        put("type", "send")
        // Machine-readable kind; "title" stays the human label shown on the row.
        put("swapKind", kind)
        // 0 means no chain id and is not stored.
        if (chainId != 0L) put("chainId", chainId)
        if (tokenId.isNotBlank()) put("tokenId", tokenId)
        if (symbol.isNotBlank()) put("symbol", symbol)
        put("ts", stamp())
        put("t", System.currentTimeMillis())
        put("chain", chain)
        put("txid", txid)
        put("title", title)
        put("subtitle", sub)
        put("to", sub)
        put("amount", amount)
        put("ref", ref)
        put("line", line)
        // Sender of record — see addSend.
        put("from", Session.address ?: "")
        // toSelf is recorded only together with outSym.
        if (outSym.isNotBlank()) { put("outSym", outSym); put("toSelf", toSelf) }
        if (feeMaxWei.isNotBlank()) put("feeMax", feeMaxWei)
    }.let { append(ctx, it); attachReviewNote(ctx, it) }

    // Attach the latest echo to the newest swap row with this txid and, once,
    // a result label parsed from it.
    fun noteSwapEcho(ctx: Context, txid: String, raw: String) { synchronized(cache) {
        if (txid.isBlank()) return
        val arr = all(ctx)
        for (i in arr.length() - 1 downTo 0) {
            val o = arr.optJSONObject(i)
            if (o == null || !o.has("swapKind")) continue
            if (!o.optString("txid").equals(txid, ignoreCase = true)) continue
            // An unchanged echo returns without a write or a notification.
            if (o.optString("swapEcho") == raw) return   // already attached
            o.put("swapEcho", raw)
            if (o.optString("swapResult").isBlank()) {   // set once — never overwrite
                val r = SwapResultEcho.parse(raw)
                if (r is SwapResultEcho.Result.Swapped) {
                    // For example, 1.500 becomes "1.5" and 1E+2 becomes "100", giving "Got 1.5
                    // <outSym>".
                    val amt = r.amount.stripTrailingZeros().toPlainString()
                    val sym = o.optString("outSym").ifBlank { null }
                    o.put("swapResult", "Got $amt${sym?.let { " $it" } ?: ""}")
                } else if (r is SwapResultEcho.Result.NotSwapped) {
                    o.put("swapResult", if (r.reason == 5) "Not included yet" else "Not swapped")
                }
            }
            // A new echo is stored even when swapResult was already set.
            store(ctx, arr); changed(); return
        }
    } }

    // Same on-chain transaction? Equal ignoring case, or one side is 128 hex
    // digits whose bytes Base58-encode to the other side.
    private val HEX128 = Pattern.compile("^[0-9a-fA-F]{128}\$")
    fun sameTx(rowTxid: String, echoTxid: String): Boolean {
        val a = rowTxid.trim().removePrefix("0x"); val b = echoTxid.trim().removePrefix("0x")
        if (a.isEmpty() || b.isEmpty()) return false
        if (a.equals(b, ignoreCase = true)) return true
        return try {
            when {
                // Only when exactly one side is 128 hex digits. The 64 decoded bytes are
                // Base58-encoded and compared case-sensitively; two hex sides were already
                // compared above.
                HEX128.matcher(b).matches() && !HEX128.matcher(a).matches() ->
                    Base58.encode(Hlp.hex(b)) == a
                HEX128.matcher(a).matches() && !HEX128.matcher(b).matches() ->
                    Base58.encode(Hlp.hex(a)) == b
                else -> false
            }
        } catch (e: Exception) { false }
    }

    // Set the status of the newest send row with this ref.
    fun setSendStatus(ctx: Context, ref: Int, status: String) { synchronized(cache) {
        val arr = all(ctx)
        for (i in arr.length() - 1 downTo 0) {
            val o = arr.optJSONObject(i) ?: continue
            // A row without "type" counts as a send.
            if (o.optString("type", "send") == "send" && o.optInt("ref", -1) == ref) {
                o.put("status", status); store(ctx, arr); changed(); return
            }
        }
    } }

    /**
     * Attach the result label to the newest swap row with this ref; nothing is
     * written when the label is unchanged.
     */
    fun setSwapResult(ctx: Context, ref: Int, result: String) { synchronized(cache) {
        val arr = all(ctx)
        for (i in arr.length() - 1 downTo 0) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.has("swapKind") && o.optInt("ref", -1) == ref) {
                if (o.optString("swapResult") != result) { o.put("swapResult", result); store(ctx, arr); changed() }
                return
            }
        }
    } }

    // Adopt an outcome for the newest send row with this txid. A row whose
    // status is already set and not reopenable is left alone.
    fun adoptOutcome(ctx: Context, txid: String, state: String): Boolean { synchronized(cache) {
        // Resending states are never adopted; the caller gets false.
        if (txid.isBlank() || state.isBlank() || state == "resending" || state == "resending-raw")
            return false
        val arr = all(ctx)
        for (i in arr.length() - 1 downTo 0) {
            val o = arr.optJSONObject(i) ?: continue
            val type = o.optString("type", "send")
            if (type != "send") continue
            if (!sameTx(o.optString("txid"), txid)) continue
            val status = o.optString("status")
            // Only the newest matching row decides. An older row with the same txid is never
            // reopened.
            if (status.isNotEmpty() && status !in REOPENABLE) return false
            o.put("status", state); store(ctx, arr); changed()
            // Settled with the row's stored txid, which may be in a different encoding from the
            // argument. A failure here is ignored because the row is already stored.
            try { EvmSendBook.settle(ctx, o.optString("txid"), state) } catch (_: Exception) {}
            return true
        }
        return false
    } }

    fun timeOf(o: JSONObject): Date? {
        // A missing or non-positive "t" falls back to parsing "ts"; if that fails, the result is
        // null.
        val t = o.optLong("t", 0L)
        if (t > 0) return Date(t)
        return try {
            SimpleDateFormat("d MMM yyyy · HH:mm", Locale.US).parse(o.optString("ts"))
        } catch (e: Exception) { null }
    }

    /**
     * Predicate for rows belonging to the active wallet and account, with the
     * wallet and address resolved once for all rows.
     */
    fun mine(ctx: Context): (JSONObject) -> Boolean {
        val wid = Wallets.active(ctx)
        val addr = Session.address ?: Prefs.address(ctx)
        // Computed once, without locking, on the first row that has no "from"; it is not computed
        // when mine() is called.
        val publicAcct by lazy(LazyThreadSafetyMode.NONE) { !Accounts.hiddenOpen() &&
            Prefs.accountIndex(ctx) == 0L }
        return pl@{ o ->
            // Rows without a wid belong to the default wallet (id 1).
            if (o.optInt("wid", 1) != wid) return@pl false
            // Rows with a stamped sender match on it; rows without one pass
            // only for the public account.
            if (addr == null) true
            else o.optString("from").let { if (it.isNotBlank()) it.equals(addr, ignoreCase = true) else publicAcct }
        }
    }

    /** Convenience single-row check — mine(ctx) for loops. */
    fun isMine(ctx: Context, o: JSONObject): Boolean = mine(ctx).invoke(o)

    /**
     * A later outcome may replace these statuses.
     */
    private val REOPENABLE = setOf("resending", "no-echo", "resend-exhausted",
        "no-credit", "maintenance")

}
