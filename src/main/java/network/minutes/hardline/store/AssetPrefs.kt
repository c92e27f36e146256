package network.minutes.hardline.store

import android.content.Context
import android.content.SharedPreferences
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.TokenRegistry
import org.json.JSONArray

/** Asset-list display preferences: per-entry hidden flags, user order and hide toggles. */
object AssetPrefs {
    private fun prefs(ctx: Context) = HiddenStore.prefs(ctx)

    /**
     * Every key carries Accounts.hiddenSuffix(), so each suffix keeps its own hidden set, order
     * and toggles.
     */
    fun hidden(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("asset_hidden${Accounts.hiddenSuffix()}", emptySet())?.toSet() ?: emptySet()

    fun setHidden(ctx: Context, key: String, hide: Boolean) {
        // A fresh HashSet is edited and written back, because the set SharedPreferences returns
        // must not be modified in place.
        val s = hidden(ctx).toHashSet()
        if (hide) s.add(key) else s.remove(key)
        prefs(ctx).edit().putStringSet("asset_hidden${Accounts.hiddenSuffix()}", s).apply()
    }

    fun hideZero(ctx: Context): Boolean =
        prefs(ctx).getBoolean("asset_hide_zero${Accounts.hiddenSuffix()}", false)

    fun setHideZero(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("asset_hide_zero${Accounts.hiddenSuffix()}", v).apply()

    /** History's hide-dust toggle. Default ON. */
    fun hideDust(ctx: Context): Boolean = prefs(ctx).getBoolean("hist_hide_dust${Accounts.hiddenSuffix()}", true)
    fun setHideDust(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("hist_hide_dust${Accounts.hiddenSuffix()}", v).apply()

    /** Hide unverified assets from the "Tokens" list. Default OFF (show them). */
    fun hideUnverified(ctx: Context): Boolean = prefs(ctx).getBoolean("asset_hide_unverified${Accounts.hiddenSuffix()}", false)
    fun setHideUnverified(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("asset_hide_unverified${Accounts.hiddenSuffix()}", v).apply()

    /** Keys ("SYMBOL|chain name") of the user's [CustomTokens] that are not among the built-in
     *  [TokenRegistry] tokens. Empty if the custom tokens can't be read. */
    fun unverifiedKeys(ctx: Context): Set<String> {
        // Built-in tokens are matched by chainId, but the returned keys use the chain's name, or
        // "EVM" when the id is unknown.
        val verified = TokenRegistry.all.map { "${it.symbol.uppercase()}|${it.chainId}" }.toSet()
        return try {
            CustomTokens.list(ctx)
                .filter { "${it.symbol.uppercase()}|${it.chainId}" !in verified }
                .map { t -> val ch = EvmChains.byId(t.chainId)?.name ?: "EVM"; "${t.symbol.uppercase()}|$ch" }
                .toSet()
        } catch (_: Exception) { emptySet() }
    }

    /** True if a display-ready amount string is numerically zero ("0", "0.00", "0.0000", …).
     *  Non-numeric text is not zero. */
    fun isZero(amount: String): Boolean = amount.trim().toBigDecimalOrNull()?.signum() == 0

    /**
     * Stored as a JSON array string. A missing key reads as an empty list.
     */
    fun order(ctx: Context): List<String> =
        JSONArray(prefs(ctx).getString("asset_order${Accounts.hiddenSuffix()}", "[]") ?: "[]").let { a -> List(a.length()) { a.getString(it) } }

    fun setOrder(ctx: Context, keys: List<String>) {
        prefs(ctx).edit().putString("asset_order${Accounts.hiddenSuffix()}", JSONArray(keys).toString()).apply()
    }

    /** Order known keys by the user's saved order; unknown entries keep their original relative spot (appended). */
    fun <T> sorted(ctx: Context, items: List<T>, key: (T) -> String): List<T> {
        val ord = order(ctx)
        if (ord.isEmpty()) return items
        // If a key appears twice in the saved order, its last index wins.
        val pos = ord.withIndex().associate { (i, k) -> k to i }
        // Example: saved [b, a] with items [x, a, b] gives [b, a, x]. Unlisted items sort after
        // listed ones and keep their input order.
        return items.withIndex()
            .sortedWith(compareBy({ pos[key(it.value)] ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }
    }
}
