package network.minutes.hardline.store

import android.content.Context
import network.minutes.hardline.crypto.Bip32
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.hw.HwDescriptor

object Accounts {
    fun open(ctx: Context, mnemonic: String, passphrase: String) {
        // Close any open hidden store before the seed changes.
        HiddenStore.close()
        Session.unlock(mnemonic, passphrase, 0L)
        // A hidden session opens its store, seeded with account 0's address.
        if (Session.hidden) {
            HiddenStore.open(
                ctx, Session.seed!!, Session.seedTag, listOf(Session.addressAt(0))
            )
        }
        // Restore the persisted account index (clamped to the user's max).
        val max = Prefs.maxIndex(ctx)
        // coerceIn throws when max < min, so the bound is raised to 0 first; a negative max pins
        // the index to 0.
        val start = Prefs.accountIndex(ctx).coerceIn(0L, max.coerceAtLeast(0L))
        // Unlock already opened account 0, so only a nonzero index needs a switch.
        if (start != 0L) Session.switch_(start)
        // A hidden session registers its derived addresses in the background.
        if (Session.hidden) learnHiddenAddresses(ctx)
        // Throws if no address is set.
        val opened = Session.address!!
        Prefs.setAddress(ctx, opened)
        // Only a passphrase-less open is remembered as the last phrase.
        if (passphrase.isEmpty()) Wallets.setLastPhrase(ctx, Wallets.active(ctx))
    }

    /** Open the active hardware-wallet profile from its stored descriptor. */
    fun openHardware(ctx: Context): Boolean {
        val phrase = Wallets.active(ctx)
        // Closed before loading, so a failed open still leaves no hidden store.
        HiddenStore.close()
        // A missing or unparsable descriptor returns false with no session opened.
        val json = Vault.loadHardware(ctx, phrase) ?: return false
        val hw = try { HwDescriptor.fromJson(json) } catch (_: Exception) { return false }
        Session.openHardware(hw, 0L)
        // Restore the persisted hardware account if the descriptor has it.
        val start = Prefs.accountIndex(ctx)
        // An index the descriptor lacks leaves the session on account 0.
        if (start != 0L && hw.account(start) != null) Session.switch_(start)
        Prefs.setAddress(ctx, Session.address!!)
        return true
    }

    /** Derive the hidden session's EVM addresses for accounts 0..min(max, 50)
     *  plus the receive-catalog addresses (except ADA) on a background thread
     *  and register them with the hidden store. */
    private fun learnHiddenAddresses(ctx: Context) {
        val app = ctx.applicationContext
        // Captured on the calling thread so the worker can tell when the session changes.
        val mySeed = Session.seed ?: return
        val mySession = Session.index
        // At most 51 EVM addresses, indices 0 through 50 inclusive; a negative max yields index 0
        // only.
        val max = 50L.coerceAtMost(Prefs.maxIndex(ctx).coerceAtLeast(0L))
        Thread {
            try {
                // EVM addresses derived from the seed.
                val addrs = ArrayList<String>()
                for (i in 0..max) {
                    addrs.add(Hlp.toHex(Secp.ethAddress(Bip32.ethKey(mySeed, i))))
                }
                // Plus the receive-catalog addresses; ADA entries are skipped.
                for (c in ReceiveCatalog.entries(app)) {
                    if (c.ticker == "ADA") continue
                    // Skip entries while the session differs from the one that started.
                    if (Session.seed != mySeed || Session.index != mySession) continue
                    try {
                        // Results shorter than 20 characters are dropped.
                        c.addr(app).takeIf { it.length >= 20 }?.let { addrs.add(it) }
                    } catch (_: Exception) { /* address unavailable — skipped */ }
                }
                // Identity check: a replaced seed discards everything gathered.
                if (Session.seed !== mySeed) return@Thread
                HiddenStore.addAddresses(addrs)
            } catch (_: Exception) { /* derivation failed — nothing is registered */ }
        }.start()
    }

    /** Suffix for a hidden session's tag; empty when there is no tag. */
    @JvmStatic
    fun hiddenSuffixOf(tag: String) = if (tag.isEmpty()) "" else "_h$tag"

    /**
     * The tag applies only while a seed is loaded.
     */
    fun hiddenSuffix(): String = hiddenSuffixOf(if (Session.seed != null) Session.seedTag else "")
    /**
     * "foo" in wallet 2, account 3 becomes "foo#w2a3"; in wallet 1, account 0 it stays "foo".
     */
    fun key(ctx: Context, plain: String) = plain + scope(ctx)

    fun hiddenOpen(): Boolean = Session.seed != null && Session.hidden

    /** Scope of the open account; defaults to the persisted index before one is open. */
    fun scope(ctx: Context): String =
        scopeFor(ctx, Session.index.takeIf { Session.isOpen() } ?: Prefs.accountIndex(ctx))

    /**
     * Tag "x", account 1 gives "#hxa1" whatever the wallet.
     */
    fun scopeFor(ctx: Context, accountIndex: Long): String =
        scopeOf(Wallets.active(ctx), accountIndex, if (Session.seed != null) Session.seedTag else "")

    // Hidden sessions are scoped by tag; wallet 1's account 0 is unscoped;
    // everything else is scoped by wallet and account.
    @JvmStatic
    fun scopeOf(wallet: Int, accountIndex: Long, tag: String): String =
        if (tag.isNotEmpty()) "#h${tag}a$accountIndex"
        else if (wallet == 1 && accountIndex == 0L) "" else "#w${wallet}a$accountIndex"
}
