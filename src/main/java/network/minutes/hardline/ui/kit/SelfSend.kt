package network.minutes.hardline.ui.kit

import android.content.Context
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import org.json.JSONObject

/**
 * Recipient ownership against the open session. EVM addresses compare case-insensitively,
 * since users can enter a checksum-variant recipient.
 */
object SelfSend {
    fun isSelf(ctx: Context, to: String, ticker: String?, chain: String?, from: String? = null): Boolean {
        val tgt = to.trim()
        if (tgt.isEmpty()) return false
        if (isEvm(tgt)) {
            // [from] is used only if it looks like an EVM address. Otherwise the session address
            // is used, then the stored address. With none, the result is not self.
            val who = from?.takeIf(::isEvm) ?: Session.address ?: Prefs.address(ctx) ?: return false
            return tgt.equals(who, ignoreCase = true)
        }
        // Non-EVM addresses compare exactly, including case. An unresolved own address means not
        // self.
        return tgt == own(ctx, ticker, chain) ?: return false
    }

    /** Convenience for JSON activity rows; only sends whose amount starts with a digit count. */
    fun isSelf(ctx: Context, o: JSONObject): Boolean {
        if (o.optString("type", "send") != "send") return false
        val amount = o.optString("amount")
        if (amount.isBlank() || !amount[0].isDigit()) return false
        // The ticker is the last space-separated token: "0.5 ETH" gives "ETH". With no space, as
        // in "12", the ticker is null.
        val ticker = amount.substringAfterLast(' ', amount).let { if (it.isBlank() || it == amount) null else it }
        return isSelf(ctx, o.optString("to").ifEmpty { o.optString("subtitle") },
            ticker, o.optString("chain").ifBlank { null }, o.optString("from").ifBlank { null })
    }

    /**
     * 42 = "0x" plus 40 characters. The characters are not checked to be hex.
     */
    private fun isEvm(s: String) = s.length == 42 && s.startsWith("0x", ignoreCase = true)

    // Resolved own addresses, cached per session address; per-row calls hit the cache.
    private val cache = HashMap<String, String>()
    private var cacheFor: String? = null
    private fun own(ctx: Context, ticker: String?, chain: String?): String? {
        val me = Session.address ?: return null
        if (!Session.isOpen()) return null            // closed session: no in-memory identity
        if (cacheFor != me) { cache.clear(); cacheFor = me }   // identity changed → drop prior slots
        val key = (ticker ?: "").uppercase() + "|" + (chain ?: "")
        cache[key]?.let { return it.ifEmpty { null } }         // "" = resolved-unknown, never re-resolve
        // Catalog failures are not cached, so the next call retries.
        val all = try { ReceiveCatalog.entries(ctx) } catch (ex: Exception) { return null }
        // Preference order: chain and ticker together, then chain alone, then ticker alone.
        val e = all.firstOrNull { chain != null && it.network == chain && (ticker == null || it.ticker.equals(ticker, true)) }
            ?: all.firstOrNull { chain != null && it.network == chain }
            ?: all.firstOrNull { ticker != null && it.ticker.equals(ticker, true) }
        // A failed lookup is cached as "" and is not retried until the session address changes.
        val resolved = try { e?.addr(ctx) } catch (ex: Exception) { null }
            ?.let { if (it == "-") null else it }     // "-" = no address
        cache[key] = resolved ?: ""
        return cache[key]?.ifEmpty { null }
    }
}
