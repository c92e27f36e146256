package network.minutes.hardline.store

import android.content.Context
import android.content.SharedPreferences

import network.minutes.hardline.hw.HwVendor

import org.json.JSONArray
import org.json.JSONObject

/** Multiple wallets, each in its own vault slot (a phrase or a hardware descriptor).
 *  Slot 1 is the "Main" wallet. Wallet-scoped values follow the active wallet. */
object Wallets {
    data class W(val id: Int, val name: String, val hw: String? = null)  // hw = vendor key for hardware
    const val DEFAULT_FIRST = "Main wallet"
    const val HIDDEN_NAME = "Hidden wallet"

    private fun prefs(ctx: Context) = HiddenStore.prefs(ctx)

    fun list(ctx: Context): List<W> {
        val out = mutableListOf<W>()
        prefs(ctx).getString("wallets", null)?.let { json ->
            try {
                val a = JSONArray(json)
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    // A missing or blank "hw" becomes null, which marks a phrase wallet.
                    out.add(W(o.getInt("id"), o.optString("name"),
                        o.optString("hw").ifBlank { null }))
                }
            } catch (_: Exception) {}
        }
        // Wallet 1 is listed as a phrase wallet whenever its vault is present.
        if (out.none { it.id == 1 } && Vault.slotExists(ctx, 1)) out.add(0, W(1, ""))
        // only list wallets whose vault/descriptor exists
        return out.filter { exists(ctx, it) }.sortedBy { it.id }
    }

    private fun exists(ctx: Context, w: W): Boolean =
        if (w.hw != null) Vault.hwExists(ctx, w.id) else Vault.slotExists(ctx, w.id)

    private fun save(ctx: Context, list: List<W>) {
        val a = JSONArray()
        list.forEach {
            val o = JSONObject().put("id", it.id).put("name", it.name)
            if (it.hw != null) o.put("hw", it.hw)
            a.put(o)
        }
        prefs(ctx).edit().putString("wallets", a.toString()).apply()
    }

    fun active(ctx: Context): Int {
        val id = prefs(ctx).getInt("wallet_active", 1)
        // Either a phrase slot or a hardware descriptor makes the stored id valid; otherwise the
        // lowest listed id is used, or 1.
        return if (Vault.slotExists(ctx, id) || Vault.hwExists(ctx, id)) id
               else list(ctx).firstOrNull()?.id ?: 1
    }

    fun name(ctx: Context, id: Int): String {
        list(ctx).firstOrNull { it.id == id }?.let { if (it.name.isNotBlank()) return it.name }
        return if (id == 1) DEFAULT_FIRST else "Wallet $id"
    }

    /** Name to show for a wallet. While the hidden wallet is open, the active entry is
     *  shown as "Hidden wallet"; hardware wallets show their vendor label. */
    fun displayName(ctx: Context, id: Int): String {
        // The hidden check comes first, so it overrides the vendor label.
        if (Accounts.hiddenOpen() && id == active(ctx)) return HIDDEN_NAME
        vendorOf(ctx, id)?.let { v ->
            val label = HwVendor.label(v)
            val n = list(ctx).firstOrNull { it.id == id }?.name.orEmpty()
            return if (n.isNotBlank()) "$label · $n" else label
        }
        return name(ctx, id)
    }

    /** Returns the new wallet's id. */
    fun add(ctx: Context, mnemonic: String, name: String): Int {
        // never reuse an id that already holds a wallet
        val id = maxOf(prefs(ctx).getInt("wallet_next", 2), (list(ctx).maxOfOrNull { it.id } ?: 1) + 1)
        // The vault is written before the entry is saved, because list() drops entries whose vault
        // or descriptor is missing.
        Vault.saveMnemonicTo(ctx, id, mnemonic)
        prefs(ctx).edit().putInt("wallet_next", id + 1).apply()
        save(ctx, list(ctx) + W(id, name.trim().take(32)))
        return id
    }

    /** Add a hardware-wallet entry (id allocation shared with phrase wallets). */
    fun addHardware(ctx: Context, vendor: String, descriptorJson: String, name: String): Int {
        val id = maxOf(prefs(ctx).getInt("wallet_next", 2), (list(ctx).maxOfOrNull { it.id } ?: 1) + 1)
        Vault.saveHardware(ctx, id, descriptorJson)
        prefs(ctx).edit().putInt("wallet_next", id + 1).apply()
        save(ctx, list(ctx) + W(id, name.trim().take(32), vendor))
        return id
    }

    fun vendorOf(ctx: Context, id: Int): String? = list(ctx).firstOrNull { it.id == id }?.hw
    fun isHardware(ctx: Context, id: Int): Boolean = list(ctx).firstOrNull { it.id == id }?.hw != null

    /** Replace a hardware wallet's stored descriptor. */
    fun updateHardware(ctx: Context, id: Int, descriptorJson: String) {
        require(isHardware(ctx, id)) { "not a hardware wallet" }
        Vault.saveHardware(ctx, id, descriptorJson)
    }

    fun rename(ctx: Context, id: Int, name: String) {
        save(ctx, list(ctx).map { if (it.id == id) it.copy(name = name.trim().take(32)) else it })
    }

    /** Delete a wallet (its vault is wiped). Keeps at least one wallet. Returns false if not allowed. */
    fun delete(ctx: Context, id: Int): Boolean {
        val all = list(ctx)
        if (all.size <= 1) return false
        val target = all.firstOrNull { it.id == id } ?: return false
        // the last phrase wallet can't be deleted; hardware wallets can
        if (target.hw == null && all.count { it.hw == null } <= 1) return false
        Vault.wipeSlot(ctx, id)
        save(ctx, all.filter { it.id != id })
        // remove this wallet's per-wallet prefs
        if (id != 1) {
            // Wallet 1's values use bare base keys, so they can't be picked out by suffix and are
            // left in place.
            val sp = prefs(ctx); val ed = sp.edit()
            // These patterns mirror keyOf: "_w$id" at the end, the same with a hidden suffix after
            // it (which contains "_w${id}_h"), and keys starting "w${id}_".
            sp.all.keys.filter { it.endsWith("_w$id") || it.startsWith("w${id}_") || it.contains("_w${id}_h") }
                .forEach { ed.remove(it) }
            ed.apply()
        }
        // The stored id is checked too, because active() already falls back to another wallet once
        // the vault is wiped.
        if (active(ctx) == id || prefs(ctx).getInt("wallet_active", 1) == id)
            // At least one wallet remains, because deletion requires more than one.
            setActive(ctx, list(ctx).first().id)
        return true
    }

    fun setActive(ctx: Context, id: Int) {
        prefs(ctx).edit().putInt("wallet_active", id).apply()
    }

    fun key(ctx: Context, base: String): String = keyOf(base, active(ctx), Accounts.hiddenSuffix())

    /** Key for a wallet-shared value: follows the active wallet but carries no hidden suffix. */
    fun phraseKey(ctx: Context, base: String): String = keyOf(base, active(ctx), "")
    /**
     * For example, keyOf("bal", 3, "") = "bal_w3", while wallet 1 gives just "bal".
     */
    @JvmStatic
    fun keyOf(base: String, walletId: Int, hiddenSuffix: String): String =
        (if (walletId == 1) base else "${base}_w$walletId") + hiddenSuffix

    /** Phrase wallets only (no hardware entries). */
    fun phraseWallets(ctx: Context): List<W> = list(ctx).filter { it.hw == null }

    /** The wallet the last phrase was generated for; falls back to the first phrase wallet. */
    fun lastPhrase(ctx: Context): Int {
        val id = prefs(ctx).getInt("wallet_last_phrase", 1)
        // Only phrase slots count, so a stored hardware id falls back.
        return if (Vault.slotExists(ctx, id)) id else phraseWallets(ctx).firstOrNull()?.id ?: 1
    }
    fun setLastPhrase(ctx: Context, id: Int) {
        prefs(ctx).edit().putInt("wallet_last_phrase", id).apply()
    }
}
