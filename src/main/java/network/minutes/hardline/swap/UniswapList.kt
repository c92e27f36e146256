package network.minutes.hardline.swap

import android.content.Context
import org.json.JSONObject

/**
 * Per-chain token catalog loaded from the bundled asset
 * uniswap-tokens.json, plus a per-chain list of blocked addresses.
 */
object UniswapList {

    data class Entry(
        val address: String,      // "0x" followed by 40 hex digits
        val symbol: String,
        val name: String,
        val decimals: Int,        // 0..77, checked at load
        val logo: String?,        // null when the list gives none
    )

    /**
     * Null until the first load and never reset afterwards, so a failed or partial load stays
     * cached for the process.
     */
    @Volatile private var byChain: Map<Long, List<Entry>>? = null
    @Volatile private var version: String = ""
    // Curated bans ("chainId:lowercase-address"), folded in from the
    // JSON's "blocked" section at load.
    @Volatile private var blockedSet: Set<String> = emptySet()

    /**
     * Empty until load has run, and also when the asset has no "version".
     */
    fun getVersion(): String = version

    /** True when the curated list explicitly bans `address` on `chainId`. */
    fun blocked(c: Context, chainId: Long, address: String): Boolean {
        load(c)
        return "$chainId:${address.lowercase()}" in blockedSet
    }

    private val ADDRESS = Regex("^0x[0-9a-fA-F]{40}$")

    /** Whole-catalog load; once, then cached for the process. The asset
     *  is read from the APK's assets. */
    fun load(c: Context): Map<Long, List<Entry>> {
        // Lock-free fast path once loaded. The second check inside the lock stops two threads from
        // both parsing the asset.
        byChain?.let { return it }
        synchronized(this) {
            byChain?.let { return it }
            val out = HashMap<Long, List<Entry>>()
            val bans = HashSet<String>()
            try {
                val text = c.assets.open("uniswap-tokens.json")
                    .use { it.readBytes().toString(Charsets.UTF_8) }
                val root = JSONObject(text)
                version = root.optString("version")
                val chains = root.getJSONObject("chains")
                for (key in chains.keys()) {
                    // Keys that are not decimal numbers are skipped.
                    val id = key.toLongOrNull() ?: continue
                    // skip chains SwapChains doesn't know
                    SwapChains.byId(id) ?: continue
                    val arr = chains.getJSONArray(key)
                    val list = ArrayList<Entry>(arr.length())
                    for (i in 0 until arr.length()) {
                        val t = arr.getJSONObject(i)
                        val d = t.optInt("d", -1)
                        val a = t.optString("a")
                        if (d !in 0..77 || !ADDRESS.matches(a)) continue // hostile/garbled entry
                        // optString gives "" for a missing "l", which ifBlank turns into null.
                        list.add(Entry(a, t.optString("s"), t.optString("n"),
                            d, t.optString("l").ifBlank { null }))
                    }
                    out[id] = list
                }
                // Ban lists: JSON object { "<chainId>": ["0xaddr", ...] }
                // stored as "chainId:lowercased-address" for O(1) lookup.
                root.optJSONObject("blocked")?.let { obj ->
                    for (key in obj.keys()) {
                        // Ban keys are stored verbatim, unlike chain keys. Only a key written
                        // exactly as the decimal chainId will match in blocked().
                        val arr = obj.getJSONArray(key)
                        for (i in 0 until arr.length())
                            bans.add("$key:${arr.getString(i).lowercase()}")
                    }
                }
            } catch (_: Exception) {
                // missing/corrupt asset: keep whatever was parsed so far.
            }
            // Bans are published before byChain. A reader that sees byChain non-null on the fast
            // path also sees the matching ban set.
            blockedSet = bans
            byChain = out
            return out
        }
    }

    /**
     * Unknown or skipped chains give an empty list.
     */
    fun list(c: Context, chainId: Long): List<Entry> = load(c)[chainId] ?: emptyList()

    /** Exact-address hit, case-insensitive. */
    fun find(c: Context, chainId: Long, address: String): Entry? =
        list(c, chainId).firstOrNull { it.address.equals(address, ignoreCase = true) }

    /** Address of another token with the same symbol (case-insensitive)
     *  but a different address; SwapTokens is checked first, then the
     *  curated list. Null when there is no clash. */
    fun symbolClash(c: Context, chainId: Long, symbol: String, address: String): String? {
        SwapTokens.list(1, chainId)?.firstOrNull {
            it.symbol.equals(symbol, ignoreCase = true) &&
                !it.address.equals(address, ignoreCase = true)
        }?.let { return it.address }
        return list(c, chainId).firstOrNull {
            it.symbol.equals(symbol, ignoreCase = true) &&
                !it.address.equals(address, ignoreCase = true)
        }?.address
    }
}
