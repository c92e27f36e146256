package network.minutes.hardline.store

import android.content.Context
import android.content.SharedPreferences
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved recipients: labeled, family-scoped addresses kept as one JSON array
 * under `address_book` in the hidden-store prefs. Entries are matched on
 * address and family together.
 */
object AddressBook {

    /**
     * A used value of 0 means the entry has never been used, so it sorts last in listFor.
     */
    data class R(val label: String, val address: String, val family: String, val used: Long = 0, val memo: String = "")

    @JvmField
    val FAMILIES = listOf("evm", "btc", "sol", "xrp", "trx", "ada", "ltc", "doge", "atom", "xlm", "ton", "xtz", "near", "bch", "xno")

    /** How a family takes a destination memo or tag. */
    enum class MemoKind { XRP_TAG, MEMO, TON_COMMENT }

    @JvmStatic
    fun memoKind(family: String): MemoKind? = when (family) {
        "xrp" -> MemoKind.XRP_TAG
        "xlm", "atom" -> MemoKind.MEMO
        "ton" -> MemoKind.TON_COMMENT
        else -> null
    }

    /** Wire-safe memo: trimmed; empty for a blank memo, null when it breaks the
     *  family's rules or the family takes no memo. */
    @JvmStatic
    fun cleanMemo(family: String, memo: String): String? {
        val m = memo.trim()
        // An empty result means "no memo" and lets setMemo clear it; null means the memo is
        // rejected.
        if (m.isEmpty()) return ""
        return when (family) {
            "xrp" -> m.takeIf { it.length <= 10 && it.all { c -> c in '0'..'9' } && m.toLong() <= 0xFFFFFFFFL }?.toLong()?.toString()
            "xlm" -> m.takeIf { m.toByteArray().size <= 28 || (m.all { it in '0'..'9' } && BigInteger(m) < BigInteger.ONE.shiftLeft(64)) }
            "atom" -> m.takeIf { m.toByteArray().size <= 255 }
            "ton" -> m.takeIf { m.toByteArray().size <= 120 }
            else -> null
        }
    }

    fun list(ctx: Context): List<R> {
        val arr = JSONArray(sharedPrefs(ctx).getString("address_book${Accounts.hiddenSuffix()}", "[]") ?: "[]")
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            R(o.getString("label"), o.getString("address"), o.getString("family"), o.optLong("used", 0), o.optString("memo", ""))
        }
    }

    /** Newest-used first; ties keep saved order. */
    fun listFor(ctx: Context, family: String) =
        list(ctx).filter { it.family.equals(family, true) }.sortedByDescending { it.used }

    fun has(ctx: Context, address: String, family: String) =
        list(ctx).any { it.address.equals(address.trim(), true) && it.family.equals(family, true) }

    fun labelTaken(ctx: Context, label: String, exceptAddress: String? = null) =
        list(ctx).any { it.label.equals(label.trim(), true) && !it.address.equals(exceptAddress ?: "", true) }

    fun add(ctx: Context, r: R) {
        // has trims the address and ignores case, so a differently cased copy is not added twice.
        if (has(ctx, r.address, r.family)) return // same address+family already saved
        val arr = JSONArray(sharedPrefs(ctx).getString("address_book${Accounts.hiddenSuffix()}", "[]"))
        val entry = JSONObject()
            .put("label", r.label.trim().ifEmpty { r.address.trim() })
            .put("address", r.address.trim())
            .put("family", r.family)
        // An invalid or blank memo is dropped, but the entry is still saved.
        cleanMemo(r.family, r.memo)?.takeIf { it.isNotEmpty() }?.let { entry.put("memo", it) }
        arr.put(entry)
        sharedPrefs(ctx).edit().putString("address_book${Accounts.hiddenSuffix()}", arr.toString()).apply()
    }

    fun remove(ctx: Context, address: String, family: String) {
        val arr = JSONArray(sharedPrefs(ctx).getString("address_book${Accounts.hiddenSuffix()}", "[]"))
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // All entries matching address and family are dropped, including duplicates.
            if (!(o.getString("address").equals(address.trim(), true) && o.getString("family").equals(family, true))) kept.put(o)
        }
        sharedPrefs(ctx).edit().putString("address_book${Accounts.hiddenSuffix()}", kept.toString()).apply()
    }

    /** In-place field edit on the entry matching (address, family) — add()
     *  is first-write-wins, so renames/memo changes can't go through it. */
    private fun edit(ctx: Context, address: String, family: String, mutate: (JSONObject) -> Unit) {
        val arr = JSONArray(sharedPrefs(ctx).getString("address_book${Accounts.hiddenSuffix()}", "[]"))
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Every matching entry is changed, not only the first.
            if (o.getString("address").equals(address.trim(), true) && o.getString("family").equals(family, true)) mutate(o)
        }
        sharedPrefs(ctx).edit().putString("address_book${Accounts.hiddenSuffix()}", arr.toString()).apply()
    }

    /**
     * A blank label falls back to the address, as in add.
     */
    fun rename(ctx: Context, address: String, family: String, label: String) =
        edit(ctx, address, family) { it.put("label", label.trim().ifEmpty { address.trim() }) }

    /** The saved memo for one entry, or null when none is set. */
    fun memoFor(ctx: Context, family: String, address: String): String? =
        list(ctx).firstOrNull { it.family.equals(family, true) && it.address.equals(address.trim(), true) }?.memo?.takeIf { it.isNotBlank() }

    fun setMemo(ctx: Context, address: String, family: String, memo: String) {
        // A rejected memo leaves the stored one untouched, and an empty one removes the field.
        cleanMemo(family, memo)?.let { m -> edit(ctx, address, family) { if (m.isEmpty()) it.remove("memo") else it.put("memo", m) } }
    }

    /** Stamp an entry as just used, for the recents sort. */
    fun touch(ctx: Context, address: String, family: String) =
        edit(ctx, address, family) { it.put("used", System.currentTimeMillis()) }

    /** Display name for an address: exact address match, or a
     *  case-insensitive one for evm entries. */
    @JvmStatic
    fun nameFor(entries: List<R>, address: String): String? {
        val a = address.trim()
        if (a.isEmpty()) return null
        // Non-evm addresses must match exactly, although has and remove ignore case.
        return entries.firstOrNull { it.address == a || (it.family == "evm" && it.address.equals(a, true)) }
            ?.label?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun sharedPrefs(ctx: Context): SharedPreferences = network.minutes.hardline.store.HiddenStore.prefs(ctx)
}
