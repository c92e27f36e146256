package network.minutes.hardline.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.util.Locale
import network.minutes.hardline.R
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.hlp.CompactUtxo
import network.minutes.hardline.hlp.Midnight
import network.minutes.hardline.hlp.OwnUtxoBook
import network.minutes.hardline.hlp.RbfBump
import network.minutes.hardline.store.OwnCoins
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.PrevTxCache
import network.minutes.hardline.store.RbfBook
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.Wallets
import network.minutes.hardline.ui.kit.Snack

/**
 * Glue between the send pages and the coins stored on this phone
 * (OwnCoins / OwnUtxoBook): the "use coins on this phone" button, the
 * post-broadcast bookkeeping, and the record a later speed-up needs.
 */
object OwnCoinsUi {

    /**
     * Arms the post-broadcast state through [armSpent], but only when the
     * transaction id and its inputs are known.
     */
    fun armOnPlace(
        ctx: Context, tag: String, addr: String, network: String,
        txid: String?, utxos: List<BtcTx.Utxo>?, feeSats: Long,
        tel: Uri, uri: Uri? = null,
    ) {
        // Without the txid or the inputs nothing is armed, and no send state is written at all.
        if (txid == null || utxos == null) return
        // Each input becomes a (txid, vout) pair, with vout widened to Long.
        armSpent(
            ctx, tag, addr, network, txid,
            utxos.map { it.txid to it.vout.toLong() }, feeSats, tel, uri,
        )
    }

    /** Records the spent coins (OwnCoins), the broadcast txid awaiting
     *  confirmation, the number to redial and the optional raw fallback. */
    fun armSpent(
        ctx: Context, tag: String, addr: String, network: String,
        txid: String, spent: List<Pair<String, Long>>, feeSats: Long,
        tel: Uri, uri: Uri? = null,
    ) {
        OwnCoins.armSend(ctx, tag, addr, txid, spent, 1, feeSats)
        Prefs.setPendingConfirm(ctx, txid, network)
        // Overwrites whatever scope an earlier send left behind with 0 and an empty string.
        Prefs.setPendingConfirmScope(ctx, 0, "")
        Prefs.setRedial(ctx, tel.toString())
        // With no uri this passes null, not the text "null".
        Prefs.setRawFallback(ctx, uri?.toString())
    }

    /** The compact frame for the signed transaction, or null when
     *  CompactUtxo cannot encode it. [inputs] are the signed inputs,
     *  [known] the other coins the receiver may already know. */
    fun compactFrame(
        coin: BtcTx.Coin, signed: BtcTx.SignedTx,
        inputs: List<BtcTx.Utxo>, known: List<BtcTx.Utxo>, height: Long,
    ): String? {
        // Null from CompactUtxo.encode makes the whole result null.
        return CompactUtxo.encode(
            coin, signed.rawHex, inputs.map { CompactUtxo.Coin(it.txid, it.vout.toLong(), it.valueSats) },
            signed.recIds, known.map { CompactUtxo.Coin(it.txid, it.vout.toLong(), it.valueSats) },
            height,
        )?.frame
    }

    /**
     * If coins for [tag]/[addr] are stored on this phone, adds a summary line
     * and a "Use coins on this phone" button just above the scan button.
     * Does nothing when there is no stored book.
     */
    fun install(
        act: Activity, tag: String, addr: String, symbol: String,
        onUse: (hls1: String) -> Unit,
    ) {
        // Nothing is added without an address, a stored book and at least one coin.
        if (addr.isEmpty()) return
        val book = OwnCoins.book(act, tag, addr) ?: return
        if (book.coins.isEmpty()) return
        // A Doge book is only offered when every coin's previous
        // transaction is cached right now.
        if (tag == "doge" && book.coins.any { PrevTxCache.get(act, it.txid) == null }) return
        val scanBtn = act.findViewById<View>(R.id.scanBtn) ?: return
        val col = scanBtn.parent as? LinearLayout ?: return
        // The label goes in at the scan button's index, which pushes the scan button down. The
        // button then goes one below, so the order is label, button, scan.
        val insertAt = col.indexOfChild(scanBtn)
        val dp = act.resources.displayMetrics.density
        // Base units become whole coins: 6 decimals for ada and mn, 8 otherwise. For example,
        // 150000000 becomes "1.5" and 2500000 ada becomes "2.5". toPlainString keeps 1000000000 as
        // "10" rather than "1E+1".
        val total = BigDecimal.valueOf(book.total)
            .movePointLeft(if (tag == "ada" || tag == "mn") 6 else 8)
            .stripTrailingZeros().toPlainString()
        val n = book.coins.size
        // Where the stored coins came from.
        val kinds = buildList {
            // When both counts are zero the parentheses are left empty.
            if (book.lineCount > 0) add("${book.lineCount} confirmed by the line")
            if (book.syncedCount > 0) add("${book.syncedCount} from your last sync")
        }.joinToString(", ")
        col.addView(TextView(act, null, 0, R.style.HL_Label).apply {
            text = "On this phone: $n ${if (n == 1) "coin" else "coins"}, " +
                "$total $symbol ($kinds). Send with these and skip the sync."
            // -2 is WRAP_CONTENT and -1 is MATCH_PARENT; sizes are dp times display density.
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = (24 * dp).toInt()
            }
        }, insertAt)
        col.addView(
            Button(act, null, 0, R.style.HL_Button).apply {
                text = "Use coins on this phone"
                minHeight = (52 * dp).toInt()
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = (10 * dp).toInt()
                }
                setOnClickListener { onUseTapped(act, tag, addr, onUse, it) }
            },
            insertAt + 1,
        )
    }

    /** The button body: re-reads the book at tap time and hands the
     *  resulting payload to [onUse], or shows why nothing was sent. */
    private fun onUseTapped(
        act: Activity, tag: String, addr: String, onUse: (String) -> Unit,
        host: View,
    ) {
        Fx.tick(host)
        // The book is read again because it may have changed since the button was added.
        val book = OwnCoins.book(act, tag, addr)
        if (book == null || book.coins.isEmpty()) return Snack.show(
            act, "No coins are stored on this phone now. Please sync.",
            Snack.Kind.ERROR,
        )
        if (tag == "mn") {
            val drafts = book.coins.map { Midnight.Coin(it.txid, it.vout, it.value) }
            val lifted = Midnight.bookHls2(addr, drafts)
            if (lifted != null) return onUse(lifted)
            return Snack.show(
                act,
                "These coins need a fresh sync before they can be sent. " +
                    "Nothing was sent. Please sync.",
                Snack.Kind.ERROR,
            )
        }
        if (tag == "ada") {
            // Current Unix time in seconds; a null result means the coins cannot be lifted and
            // nothing is sent.
            val lifted = OwnUtxoBook.adaHls2(addr, book, System.currentTimeMillis() / 1000)
                ?: return Snack.show(
                    act,
                    "These coins need a fresh sync before they can be sent. " +
                        "Nothing was sent. Please sync.",
                    Snack.Kind.ERROR,
                )
            return onUse(lifted)
        }
        // Doge needs the cached previous transactions spliced in.
        onUse(
            OwnUtxoBook.hls2(
                tag, addr, book,
                if (tag == "doge") ({ t: String -> PrevTxCache.get(act, t) }) else null,
            )
        )
    }

    /** Records a completed sync; for Doge also prunes the previous-transaction
     *  cache down to the synced txids plus the pending one. */
    fun noteSync(
        ctx: Context, tag: String, addr: String, syncedAt: Long,
        utxos: List<Triple<String, Long, Long>>,
    ) {
        OwnCoins.recordSync(ctx, tag, addr, syncedAt, utxos)
        if (tag == "doge") {
            // Txids are lowercased with Locale.ROOT so the device locale's case rules cannot
            // change them.
            val knownTxids = utxos.map { it.first.lowercase(Locale.ROOT) }
            // The pending txid stays in the keep set along with the synced ones.
            PrevTxCache.prune(
                ctx, (knownTxids + listOfNotNull(OwnCoins.pendingTxid(ctx))).toSet()
            )
        }
    }

    /** Stores what a later fee bump needs: the signed inputs, the payment
     *  leg, the change, the signed size and the send's reference. Nothing is
     *  stored without a txid, inputs or a positive size. */
    fun recordForSpeedUp(
        ctx: Context, tag: String, addr: String, txid: String?,
        utxos: List<BtcTx.Utxo>?, dest: String, amount: Long, change: Long,
        vbytes: Int, ref: Int,
    ) {
        // Nothing is recorded unless a txid, the inputs and a positive size are all present.
        if (txid == null || utxos == null || vbytes <= 0) return
        // Any tag other than ltc is treated as Bitcoin.
        val coin = if (tag == "ltc") BtcTx.Coin.LITECOIN else BtcTx.Coin.BITCOIN
        val totalIn = utxos.sumOf { it.valueSats }
        // The fee is whatever the inputs leave beyond payment and change. For example, 100000 in,
        // 60000 paid and 38500 change leave 1500.
        val fee = totalIn - amount - change
        RbfBook.record(ctx, RbfBook.Rec(
            txid = txid, tag = tag, walletId = Wallets.active(ctx), account = Session.index,
            ownAddr = addr, ref = ref, at = System.currentTimeMillis(),
            original = RbfBump.Original(
                coin, utxos.map { Triple(it.txid, it.vout, it.valueSats) }, listOf(dest to amount),
                addr, fee, vbytes,
            ),
        ))
    }
}
