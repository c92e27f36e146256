/*
 * Builds and shows a sheet of token allowances rebuilt from the wallet's own swap history, then
 * leads from a row's Remove button to signing a zero approve. entries scans History's snapshot,
 * and show renders one row per result. Each row's action dismisses the list before confirmRemove
 * opens its own sheet. confirmRemove needs the session address plus the max fee and priority fee
 * stored in Prefs for that chain and address; without the fees it only explains what to do. The
 * signed call is passed as intent extras to SwapCallActivity.
 */
package network.minutes.hardline.ui.swap

import android.app.Activity
import android.content.Intent

import java.math.BigInteger

import network.minutes.hardline.R
import network.minutes.hardline.abi.Format
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.SwapStore
import network.minutes.hardline.swap.SwapChains
import network.minutes.hardline.swap.SwapIntent
import network.minutes.hardline.swap.SwapMath
import network.minutes.hardline.swap.SwapPlanner
import network.minutes.hardline.swap.TxFees
import network.minutes.hardline.ui.SwapCallActivity
import network.minutes.hardline.ui.kit.HoldButton
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

import org.json.JSONArray
import org.json.JSONObject

/**
 * Token-permission sheet: one row per token allowance this phone signed for
 * Uniswap's swap contract. Allowances are rebuilt from local history, so the
 * list only covers what this phone signed; allowances given through other apps
 * are not listed, and the copy says so.
 *
 * Confirming signs an approve of zero for the token and hands the signed call
 * to SwapCallActivity; if signing fails, nothing is sent.
 */
object TokenPermissions {
    private val ICON = R.drawable.ic_shield

    /**
     * at carries the history entry's ts string as stored, without parsing.
     */
    data class Entry(val chain: SwapChains.Chain, val tokenId: String, val symbol: String, val at: String)

    /** Live allowances: one row per (chain, token), taken from the last included
     *  approve or revoke this wallet signed; tokens whose last one is a revoke,
     *  or whose approve predates a recorded revoke, are left out. */
    fun entries(a: Activity): List<Entry> {
        val h = History
        val hist: JSONArray = h.snapshot(a)
        val mine = h.mine(a)
        val revokedAt = SwapStore

        /**
         * Keeps only included approve or revoke entries that mine accepts. An approve is also
         * dropped when its t is at least 1 and below the revoke time SwapStore holds for that
         * chain and symbol. With a revoke at 500, an approve at 300 is dropped and one at 600 is
         * kept. An approve whose t is missing or 0 is never dropped this way.
         */
        fun isLiveAllowance(e: JSONObject): Boolean {
            val kind = e.optString("swapKind")
            if (kind != "approve" && kind != "revoke") return false
            if (!mine(e)) return false
            if (e.optString("status") != "included") return false
            if (e.optString("swapKind") == "approve") {
                val at = revokedAt.revokedAt(a, e.optLong("chainId"), e.optString("symbol"))
                val t = e.optLong("t", 0L)
                if (t in 1 until at) return false // superseded by a later revoke
            }
            return true
        }

        /**
         * Keyed by chainId|tokenId. A later entry in snapshot order replaces an earlier one with
         * the same key, so a revoke after an approve hides the token. Replacing a value keeps the
         * key's first-seen position in the map.
         */
        val newestPerToken = LinkedHashMap<String, JSONObject>()
        for (i in 0 until hist.length()) {
            val e = hist.optJSONObject(i) ?: continue
            if (!isLiveAllowance(e)) continue
            newestPerToken["${e.optLong("chainId")}|${e.optString("tokenId")}"] = e
        }
        /**
         * Only keys whose surviving entry is an approve become rows. Entries whose chainId
         * SwapChains.byId can't resolve are dropped. The result is reversed, so the key first seen
         * last in the snapshot comes first.
         */
        return newestPerToken.values.filter { it.optString("swapKind") == "approve" }.mapNotNull { e ->
            val chain = SwapChains.byId(e.optLong("chainId")) ?: return@mapNotNull null
            Entry(chain, e.optString("tokenId"), e.optString("symbol"), e.optString("ts"))
        }.reversed()
    }

    fun show(a: Activity) {
        val sheet = Sheet(a, "Token permissions")
        sheet.note(
            "Allowances this phone signed for swaps. Each lets Uniswap's swap contract " +
                "move that token, only when you sign a swap. Allowances made in other apps " +
                "aren't listed here.",
            top = 0,
        )
        val entries = entries(a)
        // An empty list gets a plain note instead of an empty table.
        if (entries.isEmpty()) {
            sheet.note("You haven't allowed any token yet.",
                Tok.Type.BODY, Tok.TEXT, 16)
        } else {
            // Each row prefers the coin icon of the token found by chain and id, and falls back to
            // a generic coin built from the symbol and chain name.
            val table = SwapUi.raisedGroup(a, entries.map { e ->
                val icon = SwapUi.byId(a, e.chain, e.tokenId)?.let { SwapUi.coin(a, e.chain, it) }
                    ?: Kit.coinFor(a, e.symbol, e.chain.name)
                Kit.assetRow(a, icon, e.symbol, "Uniswap router on ${e.chain.name}",
                    "Remove", Tok.TEXT, "", Tok.MUTED) {
                    // The list sheet is closed first; confirmRemove then opens a separate sheet.
                    sheet.dismiss()
                    confirmRemove(a, e)
                }
            }, 72)
            SwapUi.onSheet(sheet.body, table, 16)
        }
        sheet.foot(Kit.primary(a, "Done") { sheet.dismiss() }, 20)
        sheet.show()
    }

    /** Consequences before signing; removal takes one hold. */
    private fun confirmRemove(a: Activity, e: Entry) {
        val ui = SwapUi
        val t = ui.byId(a, e.chain, e.tokenId)
        // If the token can no longer be found by chain and id, only a snack is shown and no sheet
        // opens.
        if (t == null) {
            Snack.show(a, "That token isn't on this phone's list any more.")
            return
        }
        // With no session address there is no fee or nonce lookup possible, so it returns without
        // any message.
        val address = Session.address ?: return
        val prefs = Prefs
        val fee = prefs.evmMaxFee(a, e.chain.chainId, address)
        val prio = prefs.evmMaxPriority(a, e.chain.chainId, address)
        val sheet = Sheet(a, "Remove the ${e.symbol} allowance")
        sheet.note(
            "Uniswap's swap contract (${Format.shortAddress(e.chain.routerBytes)}) will no " +
                "longer be able to move ${e.symbol} from this wallet. Your next swap of " +
                "${e.symbol} asks for a new allowance first.",
            Tok.Type.BODY, Tok.MUTED, 0,
        )
        // Both fees are needed for signing. If either is missing, only a notice and a Close button
        // are shown, and nothing can be signed.
        if (fee == null || prio == null) {
            sheet.note("Get a price for a ${e.symbol} swap on ${e.chain.name} first: it brings " +
                "this wallet's latest state for the call.",
                Tok.Type.BODY_S, Tok.WARN, 12)
            sheet.foot(Kit.primary(a, "Close") { sheet.dismiss() }, 20)
            sheet.show()
            return
        }
        val m = SwapMath
        // The same gas limit sets the displayed fee ceiling and goes into TxFees, so the shown
        // maximum matches what gets signed.
        val gl = m.gasLimit(SwapMath.Route.APPROVE, 0L, e.chain)
        ui.onSheet(sheet.body, ui.raisedGroup(a, listOf(
            Kit.kvRow(a, "Token", "${e.symbol} on ${e.chain.name}"),
            Kit.kvRow(a, "Network fee", "up to ${
                SwapPlanner.upTo(m.maxNetworkFeeWei(gl, BigInteger(fee)))} ${e.chain.nativeSymbol}"),
            Kit.kvRow(a, "Credit", "10 cents"),
        )), 14)
        sheet.foot(HoldButton(a, "Hold to remove", destructive = true) {
            sheet.dismiss()
            try {
                val p = Prefs
                // The nonce comes from the raw preference stored under this chain and address, and
                // defaults to 0 when none is saved.
                val nonce = p.raw(a).getLong(p.evmNonceKey(e.chain.chainId, address), 0L)
                // An allowance of zero is what removes the permission.
                val intent = SwapIntent.Approve(e.chain, 1, t.ref, BigInteger.ZERO)
                val framed = SwapPlanner.sign(intent,
                    TxFees(nonce, BigInteger(fee), BigInteger(prio), gl), Session.priv())
                // From and to name the same token, since this call swaps nothing. Kind revoke and
                // standalone travel to SwapCallActivity inside the info extra.
                val info = JSONObject().put("kind", "revoke").put("standalone", true)
                    .put("chain", e.chain.chainId).put("txid", framed.txid).put("nonce", nonce)
                    .put("from", t.id()).put("to", t.id()).put("fromSym", t.symbol)
                    .put("toSym", t.symbol).put("compactDigits", framed.compactDigits)
                a.startActivity(Intent(a, SwapCallActivity::class.java)
                    .putExtra("info", info.toString()).putExtra("frame", framed.compactFrame)
                    .putExtra("raw", framed.rawFrame).putExtra("txid", framed.txid))
            } catch (ex: Exception) {
                Snack.show(a, "This couldn't be signed, so nothing was sent.")
            }
        }, 20)
        // Keep it only closes the sheet; nothing is signed.
        sheet.foot(Kit.textButton(a, "Keep it", Tok.MUTED) { sheet.dismiss() }, 4, 48)
        sheet.show()
    }

}
