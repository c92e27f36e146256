package network.minutes.hardline.store

import android.content.Context
import java.math.BigDecimal
import java.math.BigInteger
import network.minutes.hardline.hlp.BalanceEstimate
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.EvmReplace
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.swap.SwapResultEcho
import org.json.JSONObject

/**
 * Adapter from the persisted local history ([History]) and the [EvmSendBook] records
 * into [BalanceEstimate.Row]s and their balance deltas.
 */
object BalanceBook {

    /**
     * Balance deltas from the sends in history: with [from], the sends from that address
     * (case-insensitive); otherwise the ones [History.mine] accepts. Empty on any error.
     */
    fun deltas(ctx: Context, from: String? = null): Map<String, List<BalanceEstimate.Delta>> = try {
        val history = History.snapshot(ctx)
        val mine = if (from == null) History.mine(ctx) else null
        // The item set is loaded at most once, and only when a row needs it.
        var items: List<SendItem>? = null
        val out = ArrayList<BalanceEstimate.Row>()
        // Non-object entries are skipped. A missing "type" counts as a send.
        for (i in 0 until history.length()) {
            val o = history.optJSONObject(i) ?: continue
            if (o.optString("type", "send") != "send") continue
            val ours = if (mine != null) mine(o) else o.optString("from").equals(from, ignoreCase = true)
            if (!ours) continue
            rowOf(ctx, o) { items ?: SendItem.list(ctx).also { items = it } }?.let(out::add)
        }
        BalanceEstimate.book(out)
    } catch (_: Exception) { emptyMap() }

    private fun rowOf(ctx: Context, o: JSONObject, items: () -> List<SendItem>): BalanceEstimate.Row? {
        val chainName = o.optString("chain")
        if (chainName.isBlank()) return null
        val txid = o.optString("txid")
        // Without a txid, the key is "ref:<ref or -1>:<t>", so rows lacking a hash still get
        // distinct keys.
        val key = if (txid.isBlank()) "ref:${o.optInt("ref", -1)}:${o.optLong("t")}" else txid
        val signed = "$key|${o.optString("to")}|${o.optString("amount")}"
        val rec = if (txid.isBlank()) null else EvmSendBook.get(ctx, txid)
        val rawHex = rec?.rawHex ?: o.optString("raw").takeIf { it.isNotBlank() }
        // A raw tx that fails to decode leaves tx null. The fee then falls back to "feeMax".
        val tx = rawHex?.let { try { EvmReplace.decode(Hlp.hex(it)) } catch (_: Exception) { null } }
        // Chain: the record is authoritative; the echo's label is the fallback.
        val chainId = rec?.chainId ?: tx?.chainId
        val chain = chainId?.let { EvmChains.byId(it) } ?: EvmChains.byName(chainName)
        // Fee in native units is maxFee × gas in wei, shifted by 18. Example: 20e9 × 21000 =
        // 4.2e14 wei = 0.00042.
        val fee = tx?.let { BigDecimal(it.maxFee.multiply(BigInteger.valueOf(it.gas))).movePointLeft(18) }
            ?: o.optString("feeMax").toBigIntegerOrNull()?.let { BigDecimal(it).movePointLeft(18) }  // wei string
        val sender = o.optString("from")
        val isDust = sender.isNotBlank() && o.optString("to").trim().equals(sender, true)
        val rootTxid = rec?.let { root(ctx, it) }
        // Only decoded from the raw tx when the stored amount doesn't parse.
        val decoded = if (BalanceEstimate.parseAmount(o.optString("amount")) == null && tx != null) {
            decode(tx, chain, items)
        } else {
            null
        }
        val echo = o.optString("swapEcho").ifBlank { null }?.let { SwapResultEcho.parse(it) }
        val swappedInAmount = (echo as? SwapResultEcho.Result.Swapped)?.amount
        val notSwappedResult = echo as? SwapResultEcho.Result.NotSwapped
        // Reason 5 is not counted as not-swapped.
        val notSwapped = notSwappedResult != null && notSwappedResult.reason != 5
        val date = History.timeOf(o)
        return BalanceEstimate.Row(
            signed,
            o.optLong("t", date?.time ?: 0L),
            chainName,
            o.optString("status"),
            o.optString("amount"),
            decoded,
            chain?.symbol,
            fee,
            BalanceEstimate.parseAmount(o.optString("fee").ifBlank { null })?.let { it.first to it.second },
            isDust,
            rootTxid,
            txid.lowercase().ifBlank { null },
            o.optString("swapKind").ifBlank { null },
            swappedInAmount,
            o.optString("outSym").ifBlank { null },
            o.optBoolean("toSelf", false),
            notSwapped,
        )
    }

    /** `(amount, symbol)` of a native value transfer or of an ERC-20 `transfer` call to a known item. */
    private fun decode(tx: EvmReplace.Tx, chain: EvmChains.Chain?, items: () -> List<SendItem>): Pair<BigDecimal, String>? {
        // A non-zero native value takes priority over calldata, but only when the chain resolved.
        if (tx.value.signum() > 0 && chain != null) return BigDecimal(tx.value).movePointLeft(18) to chain.symbol
        // transfer calldata needs 68 bytes: a 4-byte selector plus two 32-byte words (recipient,
        // amount).
        if (tx.data.size < 68) return null
        return when (Hlp.toHex(tx.data.copyOfRange(0, 4)).removePrefix("0x").lowercase()) {
            "a9059cbb" -> {
                // The token is the item on the tx's chain whose contract is the tx's target.
                val c = Hlp.toHex(tx.to).removePrefix("0x").lowercase()
                val it = items().firstOrNull { i -> i.chainId == tx.chainId && i.contract?.lowercase()?.removePrefix("0x") == c }
                    ?: return null
                // The amount word is read as unsigned. Example: 1000000 with 6 decimals gives 1.
                BigDecimal(BigInteger(1, tx.data.copyOfRange(36, 68))).movePointLeft(it.decimals) to it.symbol
            }
            else -> null
        }
    }

    /** Lowercase txid of the record reached by following parents, at most 8 steps. */
    private fun root(ctx: Context, rec: EvmSendBook.Rec): String {
        var r = rec
        // Stops at the first record with no parent or an unknown parent. After 8 hops it returns
        // the record reached, even if that record still has a parent.
        repeat(8) { r = r.parent?.let { EvmSendBook.get(ctx, it) } ?: return r!!.txid.lowercase() }
        return r!!.txid.lowercase()
    }
}
