package network.minutes.hardline.store

import android.content.Context
import network.minutes.hardline.crypto.PrevTx

/**
 * Verbatim prior-transaction (prevtx) hex cache, keyed by txid. Stored hex is
 * accepted only if [PrevTx.txid] of its bytes equals the txid key.
 */
object PrevTxCache {
    /**
     * The txid is lowercased here, so get, put and prune treat txids without regard to case.
     */
    private fun key(txid: String) = "prevtx_" + txid.lowercase()

    fun get(ctx: Context, txid: String): String? = Prefs.raw(ctx).getString(key(txid), null)

    /** Store tx hex only if it hashes to [txid]; silently drops mismatches and
     *  hex that fails to parse. */
    fun put(ctx: Context, txid: String, hex: String) {
        val ok = try {
            // Non-hex characters make Character.digit return -1 rather than throw, and an odd
            // final character is dropped. The txid comparison is what rejects such input.
            val b = ByteArray(hex.length / 2) {
                ((Character.digit(hex[it * 2], 16) shl 4) or Character.digit(hex[it * 2 + 1], 16)).toByte()
            }
            network.minutes.hardline.crypto.PrevTx.txid(b).equals(txid, ignoreCase = true)
        } catch (_: Exception) { false }
        // Hex is stored lowercased.
        if (ok) Prefs.raw(ctx).edit().putString(key(txid), hex.lowercase()).apply()
    }
    /**
     * Drop every `prevtx_` entry whose txid is not in [keep].
     */
    fun prune(ctx: Context, keep: Set<String>) {
        val p = Prefs.raw(ctx)
        val live = keep.map { key(it) }.toSet()
        val ed = p.edit()
        // Every removal is batched in a single editor and applied once.
        for (k in p.all.keys) if (k.startsWith("prevtx_") && k !in live) ed.remove(k)
        ed.apply()
    }
}
