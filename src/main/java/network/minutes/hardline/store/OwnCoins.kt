package network.minutes.hardline.store

import android.content.Context
import network.minutes.hardline.hlp.OwnUtxoBook

/**
 * Per-(tag, address) spendable UTXO book kept in prefs, plus one wallet-wide slot
 * for the pending send awaiting confirmation. Format: [OwnUtxoBook].
 */
object OwnCoins {
    private const val PENDING = "own_utxo_pending"

    private fun prefs(context: Context) = Prefs.raw(context)
    private fun key(tag: String, addr: String) = "own_utxo_" + tag + "_" + addr

    fun book(ctx: Context, tag: String, addr: String): OwnUtxoBook.Book? =
        OwnUtxoBook.decode(prefs(ctx).getString(key(tag, addr), null))

    /**
     * Drop the spent outputs from the book, then arm the pending slot for the change
     * output, or clear the slot when there is no change.
     */
    fun armSend(
        ctx: Context, tag: String, addr: String, txid: String,
        spent: List<Pair<String, Long>>, changeN: Long, changeValue: Long,
    ) {
        // With no book stored, nothing is spent, but the pending slot below is still set.
        book(ctx, tag, addr)?.let { put(ctx, tag, addr, OwnUtxoBook.spend(it, spent)) }
        // There is one pending slot for the whole wallet: a new send replaces the previous one,
        // and a send with no change clears it.
        if (changeValue > 0L) {
            prefs(ctx).edit()
                .putString(PENDING, OwnUtxoBook.Pending(tag, addr, txid.lowercase(), changeN, changeValue).encode())
                .apply()
        } else {
            prefs(ctx).edit().remove(PENDING).apply()
        }
    }

    /** Fold the pending send into its book once [OwnUtxoBook.applyConfirm] accepts [txid], then clear the slot. */
    fun onConfirmIncluded(ctx: Context, txid: String) {
        val pending = OwnUtxoBook.Pending.decode(prefs(ctx).getString(PENDING, null)) ?: return
        // When applyConfirm rejects the txid, the slot stays armed and the book is left unchanged.
        val folded = OwnUtxoBook.applyConfirm(book(ctx, pending.tag, pending.addr), pending, txid)
            ?: return
        put(ctx, pending.tag, pending.addr, folded)
        // The book is written before the slot is cleared.
        prefs(ctx).edit().remove(PENDING).apply()
    }

    /** The pending send's txid, or null. */
    fun pendingTxid(ctx: Context): String? =
        OwnUtxoBook.Pending.decode(prefs(ctx).getString(PENDING, null))?.txid

    private fun put(ctx: Context, tag: String, addr: String, book: OwnUtxoBook.Book) {
        prefs(ctx).edit().putString(key(tag, addr), OwnUtxoBook.encode(book)).apply()
    }

    /** Disarm the pending slot. */
    fun dropPending(ctx: Context) {
        prefs(ctx).edit().remove(PENDING).apply()
    }

    fun forget(ctx: Context, tag: String, addr: String) {
        prefs(ctx).edit().remove(key(tag, addr)).apply()
    }

    /** Drop a single output from the book. */
    fun forgetOutput(ctx: Context, tag: String, addr: String, txid: String, n: Long) {
        book(ctx, tag, addr)?.let { put(ctx, tag, addr, OwnUtxoBook.spend(it, listOf(txid to n))) }
    }

    /** Replace the book with a synced view of the unspent outputs at [tip]. */
    fun recordSync(ctx: Context, tag: String, addr: String, tip: Long, utxos: List<Triple<String, Long, Long>>) {
        // Only this book is replaced; the wallet-wide pending slot is left as it is.
        put(ctx, tag, addr, OwnUtxoBook.fromSync(tip, utxos))
    }
}
