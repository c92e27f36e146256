/*
 * Signs every row of a batch into jobs without sending anything. EVM rows each get their own job,
 * with per-chain nonces counted up from the stored nonce in row order. UTXO rows are grouped into
 * one job per network and signed together against a state already stored on the batch. signAll
 * replaces b.jobs only after every job signs, so an error leaves the old list in place.
 * resignChain re-runs the EVM path for one chain's unsent jobs.
 */
package network.minutes.hardline.batch

import android.content.Context
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.util.HashMap
import network.minutes.hardline.crypto.BtcCoinSelect
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.NeedsSyncException
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session

/**
 * Signs a Batch's jobs. Nothing is sent here.
 */
object BatchSigner {

    /**
     * @return an error message, or null when every job was signed
     */
    fun signAll(ctx: Context, b: Batch): String? {
        val owner = Session.address?.lowercase() ?: return "Unlock the wallet first."
        val seed = Session.seed ?: return "Unlock the wallet first."
        val index = BatchValidate.index(ctx)
        val issues = BatchValidate.issues(ctx, b.rows)
        // Validation runs before any signing, so a single flagged row means no job is built at
        // all.
        if (issues.isNotEmpty()) return "Fix or remove the rows that need attention first."

        val jobs = mutableListOf<Job>()
        val nonce = HashMap<Long, Long>()

        // EVM rows: one transaction per row, nonces taken in row order.
        val byUtxo = HashMap<String, Job>()
        for (r in b.rows) {
            val n = index[BatchNetworks.normalise(r.code)] ?: return "Unknown network on a row."
            if (n.mode == BatchNetworks.Mode.EVM) {
                val cid = n.item.chainId
                // The first EVM row on a chain reads the stored nonce, defaulting to 0, and later
                // rows read the map. With a stored 7 and three rows on one chain, they get 7, 8
                // and 9.
                val base = nonce[cid] ?: Prefs.raw(ctx).getLong(Prefs.evmNonceKey(cid, owner), 0L)
                val j = Job(mode = "evm", code = n.code, chainId = cid, owner = owner)
                j.rowIds.add(r.id)
                signEvm(ctx, j, r, n, base)?.let { return it }
                // The nonce only advances once signEvm succeeds; on failure the whole call returns
                // anyway.
                nonce[cid] = base + 1
                jobs.add(j)
            } else {
                // The job is added to jobs only when getOrPut creates it, so each network's job
                // sits where its first row appeared.
                val j = byUtxo.getOrPut(n.code) { Job(mode = "utxo", code = n.code).also { jobs.add(it) } }
                j.rowIds.add(r.id)
            }
        }

        // UTXO rows: one transaction per network covering all of its rows.
        for ((code, j) in byUtxo) {
            // A network with rows but no stored state stops the run before anything is committed.
            val raw = b.utxoStates[code] ?: return "Sync ${UtxoOwn.of(code, seed).network} before starting."
            signUtxo(b, j, UtxoOwn.of(code, seed), raw)?.let { return it }
        }

        // Only reached when every job signed. Row ids that no longer resolve are skipped when
        // linking rows to jobs.
        b.jobs.clear(); b.jobs.addAll(jobs)
        for (j in jobs) for (id in j.rowIds) b.row(id)?.jobId = j.id
        return null
    }

    private fun signEvm(ctx: Context, job: Job, r: Row, n: BatchNetworks.Net, nonce: Long): String? {
        val built = try {
            n.item.build(ctx, r.address.trim(), BigDecimal(r.amount.trim()), Prefs.counter(ctx), nonce)
        } catch (e: NeedsSyncException) {
            return "Sync ${n.item.network} first, then start again."
        } catch (e: Exception) {
            return "One ${n.label} payment could not be signed on this phone. Nothing was sent " +
                "and your money has not moved. Check its address and amount, then start again."
        }
        // A built transaction without a txid counts as a failure for that row.
        val txid = built.txid ?: return "Could not compute the transaction id for a ${n.label} payment."

        job.nonce = nonce
        job.frame = built.frame
        job.txid = txid.lowercase()
        job.networkName = n.item.network

        // The fee text is only set when a maximum fee is stored for this chain and owner.
        val cap = Prefs.evmMaxFee(ctx, n.item.chainId, job.owner)
        val limit = n.item.gasLimit()
        val native = BatchNetworks.nativeOf(ctx, n.item.chainId)
        if (cap != null) {
            // The cap is parsed from text and multiplied by the gas limit to give a fee ceiling in
            // wei.
            val wei = java.math.BigInteger(cap).multiply(java.math.BigInteger.valueOf(limit))
            job.feeText = "up to ${BatchEstimate.fmtUnits(wei, 18, 8)} ${native?.symbol ?: ""}"
        }

        // Attempts, status and tried are reset so a re-signed job starts over as unsent.
        job.attempts = 0
        job.status = "ready"
        job.tried.clear()
        return null
    }

    /**
     * Builds ONE transaction paying all of a network's rows, so those rows share one txid.
     * Refuses when the signed transaction is too large for a single frame.
     */
    private fun signUtxo(b: Batch, job: Job, own: UtxoOwn.Own, raw: String): String? {
        val (state, err) = UtxoOwn.parse(own, raw)
        if (state == null) return err
        if (state.utxos.isEmpty()) return "No spendable ${own.network} was found for this wallet."

        val outputs = ArrayList<Pair<String, Long>>()
        for (id in job.rowIds) {
            // Ids with no row are skipped, so they add no output, but they stay in rowIds.
            val r = b.row(id) ?: continue
            // Converts to satoshis exactly. "0.015" becomes 1500000. More than 8 decimals, or a
            // value beyond Long, throws, and the exception is not caught here.
            val sats = BigDecimal(r.amount.trim()).movePointRight(8)
                .setScale(0, RoundingMode.UNNECESSARY).longValueExact()
            outputs.add(Pair(r.address.trim(), sats))
        }
        var total = 0L
        // addExact throws on overflow instead of wrapping the total.
        for (o in outputs) total = Math.addExact(total, o.second)

        val selection = try {
            BtcCoinSelect.selectMulti(state.utxos, total, outputs.size, state.feeRate, own.model)
        } catch (e: BtcCoinSelect.InsufficientFundsException) {
            return "Not enough ${own.network} for these payments and the fee."
        }
        val tx = try {
            BtcTx.buildAndSignMulti(
                own.coin, selection.inputs, outputs, selection.feeSats, own.addr,
                sequence = if (own.code == "doge") 4294967295L else 4294967293L
            )
        } catch (e: Exception) {
            return "The ${own.network} transaction could not be signed on this phone. Nothing was sent " +
                "and your money has not moved. Sync ${own.network} again, then start again."
        }
        val bytes = Hlp.hex(tx.rawHex)
        // Signed transactions over 999 bytes are refused rather than framed.
        if (bytes.size > 999) {
            return "The ${own.network} payments need too many separate coins to fit one call. " +
                "Send fewer ${own.symbol} payments in this list."
        }
        job.frame = "*" + Hlp.frame(0, own.chainCode, bytes) + "#"
        job.txid = tx.txid.lowercase()
        job.networkName = own.network
        job.feeText = BatchEstimate.fmtUnits(BigInteger.valueOf(selection.feeSats), 8) + " " + own.symbol

        job.attempts = 0
        job.status = "ready"
        job.tried.clear()
        return null
    }

    /**
     * Re signs the unsent EVM jobs on one chain in their current order, with consecutive
     * nonces starting from the stored nonce. All of them must belong to the current account.
     */
    fun resignChain(ctx: Context, b: Batch, chainId: Long): String? {
        Session.seed ?: return "locked"
        val owner = Session.address?.lowercase() ?: return "locked"
        val index = BatchValidate.index(ctx)
        // filter keeps b.jobs order, so nonces follow the list's current order. Jobs marked
        // ambiguous are left alone.
        val todo = b.jobs.filter {
            it.mode == "evm" && it.chainId == chainId &&
                (it.status == "ready" || it.status == "resign") && !it.ambiguous
        }
        if (todo.isEmpty()) return null
        // One job from another account blocks the whole chain before anything is re-signed.
        if (todo.any { it.owner != owner }) {
            return "This list was signed with another account. Switch back to it to continue."
        }
        // Always restarts from the stored nonce. With a stored 12 and two jobs, they get 12 and
        // 13.
        var nonce = Prefs.raw(ctx).getLong(Prefs.evmNonceKey(chainId, owner), 0L)
        for (job in todo) {
            // A job whose first row is gone is skipped without using up a nonce.
            val r = b.row(job.rowIds.first()) ?: continue
            val n = index[BatchNetworks.normalise(r.code)] ?: return "Unknown network on a row."
            // An error here returns with the earlier jobs in this loop already re-signed.
            signEvm(ctx, job, r, n, nonce)?.let { return it }
            nonce += 1
        }
        return null
    }

}
