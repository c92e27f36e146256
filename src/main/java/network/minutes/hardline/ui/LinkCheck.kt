package network.minutes.hardline.ui

import android.content.Context
import android.content.Intent
import network.minutes.hardline.R
import network.minutes.hardline.hlp.CreditLink
import network.minutes.hardline.hlp.NoCreditRule
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.SyncKeys
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.EchoRetry
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Tok
import org.json.JSONArray

/**
 * Tracks which chains this wallet has linked to its billing address and
 * raises a home-screen card when the current wallet can derive chains that
 * the stored record does not show.
 *
 * It only reads and writes local preferences; it never calls the provider.
 */
object LinkCheck {

    /** A computed read, keyed to the address, index and device mode it was
     *  made for, so a read for one account is never served to another. */
    class Current(val key: String, val items: List<CreditLink.Item>)
    /** Last computed read; cleared when a new record is stored. */
    @Volatile private var cache: Current? = null
    @Volatile private var working: String? = null

    /**
     * Uses an empty address when signed out, so such reads share one key.
     */
    private fun curKey(): String =
        "${Session.address ?: ""}#${Session.index}#${Session.hw != null}"

    /** The chains this wallet can link, each with its address. */
    private fun collect(ctx: android.content.Context): List<CreditLink.Item> {
        val hw = Session.hw
        // Hardware wallets take their items from the device path, without the catalog walk or the
        // own-address filter below.
        if (hw != null) return network.minutes.hardline.hw.HwCreditLink
            .items(hw, Session.index)
        val addr = Session.address ?: return emptyList()
        val me = addr.lowercase()
        // This wallet's own entry is NOT a linkable item -- never prompt a
        // user to link the key they are already on.
        val out = ArrayList<CreditLink.Item>()
        for (e in network.minutes.hardline.hlp.ReceiveCatalog.entries(ctx)) {
            val tag = network.minutes.hardline.hlp.CreditLink.TAGS[e.ticker]
                ?: continue
            // Only the first catalog entry for a tag is kept.
            if (out.any { it.tag == tag }) continue
            // An entry whose address cannot be derived is skipped, not fatal.
            val a = try { e.addr(ctx) } catch (_: Exception) { continue }
            // A blank or "-" address means there is nothing to link.
            if (a.isBlank() || a == "-") continue
            if (a.lowercase() == me) continue
            out.add(network.minutes.hardline.hlp.CreditLink.Item(
                tag, e.name,
                network.minutes.hardline.hlp.CreditLink.entryOf(tag, a)))
        }
        return out
    }

    /** Build the b22 card for the home screen, or null when nothing is missing,
     *  the card was dismissed, or the read is still being computed. The read
     *  is cached per wallet+index instead of recomputed on every paint. */
    fun homeCard(a: android.app.Activity, repaint: () -> Unit): android.view.View? {
        val address = Session.address ?: return null
        val addrs = linked(a, address)
        val legacy = legacy(a, address)
        // No record and no legacy link: stay silent. An empty record is a
        // real state -- the user linked nothing -- and still counts.
        if (addrs == null && !legacy) return null
        val key = curKey()
        val hit = cache?.takeIf { it.key == key }
        if (hit == null) {
            // Computing the read is slow; do it off the UI thread and cache it.
            if (working == key) return null
            working = key
            val kApp = a.applicationContext
            Thread {
                val got = try { collect(kApp) } catch (_: Exception) { emptyList() }
                // Stored only if the wallet, index and device mode are unchanged; a read finished
                // after a switch is dropped, so another account's chains are never cached.
                if (curKey() == key) cache = Current(key, got)
                // Cleared even when the result was dropped, so the next paint for the new key can
                // start its own read.
                working = null
                a.runOnUiThread {
                    // No repaint after the activity is finishing, or for a key that is no longer
                    // current.
                    if (!a.isFinishing && curKey() == key) repaint()
                }
            }.start()
            return null
        }
        val missing = NoCreditRule.missing(
            hit.items.map { it.tag to it.address }, addrs, legacy)
        if (missing.isEmpty()) return null
        val fp = NoCreditRule.fingerprint(missing)
        // The dismissal matches one fingerprint of the missing set. When that set changes, the
        // card shows again.
        if (Prefs.raw(a).getString(kDismiss(address), null) == fp) return null

        val names = ArrayList<String>()
        for ((tag, _) in missing) {
            // Names come only from missing tags that have an item, so the list can be empty.
            // joinNames then shows the generic label.
            hit.items.firstOrNull { it.tag == tag }?.chain?.let { names.add(it) }
        }
        // One banner, with a close button that dismisses this exact set.
        return Banner.row(
            a, Banner.Kind.INFO,
            a.getString(R.string.b22_unlinked_card_t),
            a.getString(R.string.b22_unlinked_card_b,
                joinNames(a, names.distinct())),
            a.getString(R.string.b22_link_all),
            { a.startActivity(Intent(a, CreditLinkActivity::class.java)) }
        ).also {
            it.addView(Kit.iconButton(
                a, R.drawable.ic_close, a.getString(R.string.a20_relink_later),
                Tok.DIM
            ) { Prefs.raw(a).edit().putString(kDismiss(address), fp).apply(); repaint() })
        }
    }

    // "A, B and C". Never empty: with no names a generic label is shown.
    fun joinNames(c: android.content.Context, names: List<String>): String = when {
        names.isEmpty() -> c.getString(R.string.b22_some_chains)
        names.size == 1 -> names[0]
        else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
    }

    /** True when there is no stored record for [address] but the older
     *  sync-key link says it was linked. */
    fun legacy(ctx: Context, address: String?): Boolean =
        address != null && linked(ctx, address) == null && SyncKeys.linked(ctx, address)

    fun linked(ctx: android.content.Context, address: String?): Set<String>? {
        if (address == null) return null
        val raw = Prefs.raw(ctx).getString(linkedKey(address), null) ?: return null
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } catch (_: Exception) { null }
    }

    /** The verdict for one copy count, from what this wallet has recorded.
     *  Nothing new is stored. */
    fun classify(ctx: android.content.Context, c: Int): NoCreditRule.Case {
        val address = Session.address
        val req = EchoRetry.requested(ctx)
        val tag = req?.first
        val liveIdx = req?.second
        return NoCreditRule.classify(c,
            tag, liveIdx,
            linked(ctx, address),
            legacy(ctx, address),
            Prefs.creditSeen(ctx) || Prefs.creditAdded(ctx),
            // Whether this wallet already proved delivery of the requested echo.
            tag != null && liveIdx != null && address != null &&
                NoCreditRule.entry(tag, liveIdx) in proven(ctx, address))
    }

    /** The chains this wallet can link, each with its address. Recomputed on
     *  every call. */
    fun currentItems(ctx: android.content.Context): List<network.minutes.hardline.hlp.CreditLink.Item> =
        collect(ctx)

    /** Records that the requested echo reached this wallet. Never throws. */
    fun noteDelivered(ctx: android.content.Context) {
        try {
            val a = Session.address ?: return
            val r = EchoRetry.requested(ctx) ?: return
            val tag = r.first ?: return
            val status = r.second ?: return
            val e = NoCreditRule.entry(tag, status)
            val cur = proven(ctx, a)
            // Already recorded, so nothing is written.
            if (e in cur) return
            val arr = JSONArray()
            // Keeps the newest 64 entries: with 64 stored, adding one drops the oldest.
            for (x in (cur.toList() + e).takeLast(64)) arr.put(x)
            Prefs.raw(ctx).edit().putString(kProven(a), arr.toString()).apply()
        } catch (_: Exception) {
        }
    }

    /** What this wallet has proven: the entries recorded by [noteDelivered].
     *  Stored as a JSON array, bounded to the last 64 entries; empty when
     *  nothing is stored or the stored value cannot be read. */
    fun proven(ctx: android.content.Context, billing: String): Set<String> {
        val raw = Prefs.raw(ctx).getString(kProven(billing), null) ?: return emptySet()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } catch (_: Exception) { emptySet() }
    }

    /** Record the chains this wallet is now linked for on a given billing
     *  address, and drop the cached read. */
    fun record(ctx: Context, billing: String, items: List<CreditLink.Item>) {
        val arr = JSONArray()
        for (item in items) arr.put(NoCreditRule.entry(item.tag, item.address))
        Prefs.raw(ctx).edit().putString(linkedKey(billing), arr.toString()).apply()
        // The next home paint recomputes the read.
        cache = null
    }

    /**
     * Lowercased and stripped of "0x", so "0xAbC1" and "abc1" share the key "lk_dismiss_abc1".
     */
    private fun kDismiss(k: String) = "lk_dismiss_${k.lowercase().removePrefix("0x")}"
    private fun kProven(k: String) = "lk_proven_${k.lowercase().removePrefix("0x")}"

    /**
     * Same normalisation as the dismiss and proven keys, so all three match for one address.
     */
    private fun linkedKey(k: String): String =
        "lk_set_" + k.lowercase().removePrefix("0x")
}
