package network.minutes.hardline.hlp

import java.math.BigDecimal
import java.util.Locale

/**
 * Per-asset balance deltas for sends that the last confirmed read has not
 * caught up with yet. `book()` collects them per asset key, `estimate()`
 * applies the ones newer than that read to it.
 */
object BalanceEstimate {
    /** A read older than this is stale; see `offerRead()`. */
    const val STALE_MS = 60L * 60L * 1000L

    /** Parses "<amount> <symbol>", optionally prefixed by "Got "; null for negative amounts. */
    @JvmStatic
    fun parseAmount(s: String?): Pair<BigDecimal, String>? {
        val t = (s ?: "").trim().removePrefix("Got ").trim()
        val parts = t.split(SPACES)
        // Any extra token, such as "1 ETH fee", rejects the whole line.
        if (parts.size != 2 || parts[1].isEmpty()) return null // no symbol ⇒ no estimate
        val n = try {
            // Commas are taken as grouping: "1,250.5 USDC" parses to 1250.5.
            BigDecimal(parts[0].replace(",", ""))
        } catch (e: Exception) {
            return null
        }
        // Zero still parses; deltasOf() then drops it because only positive spends count.
        if (n.signum() < 0) return null
        return n to parts[1]
    }

    /** Accounting state of a send. */
    enum class State { PENDING, CONFIRMED, NOT_SENT, REVERTED, REPLACED }

    /**
     * One entry's effect on an asset balance. Outgoing amounts and fees are
     * subtracted while pending or confirmed, incoming amounts are added once
     * confirmed; reverted entries owe only their fee, unsent or replaced ones
     * nothing. Entries sharing a `group` count their amount once, entries
     * sharing a fee key (`group`, else `feeGroup`) count their fee once.
     */
    data class Delta(
        val id: String,
        val atMs: Long,
        val amount: BigDecimal,
        val incoming: Boolean,
        val fee: BigDecimal,
        val state: State,
        val group: String? = null,
        val feeGroup: String? = null,
    )

    /** The estimated spendable balance + how many entries contributed. */
    data class Result(val value: BigDecimal, val applied: Int) {
        val estimated: Boolean get() = applied > 0
    }

    /** One wallet activity row, as input to `deltasOf()`. */
    data class Row(
        val id: String,
        val atMs: Long,
        val network: String,
        val status: String,
        /** The amount display line, parsed with `parseAmount()`; tried before `decoded`. */
        val amountText: String?,
        /** Decoded (amount, symbol), used when `amountText` does not parse. */
        val decoded: Pair<BigDecimal, String>? = null,
        /** Native fee symbol and amount; preferred over `fee` when positive. */
        val native: String? = null,
        val feeNative: BigDecimal? = null,
        /** (fee, symbol), used when there is no positive native fee. */
        val fee: Pair<BigDecimal, String>? = null,
        /** A transfer to self contributes no amount, only its fee. */
        val toSelf: Boolean = false,
        val group: String? = null,
        val feeGroup: String? = null,
        /** Swap outcome: with `swapKind == "swap"`, a `swapGot` confirms and
         *  `swapFailed` reverts; with `swapGotSelf` the received `swapGot`
         *  is credited on `outSym`. */
        val swapKind: String? = null,
        val swapGot: BigDecimal? = null,
        val outSym: String? = null,
        val swapGotSelf: Boolean = false,
        val swapFailed: Boolean = false,
    )

    /** Book key: upper-cased symbol and network. */
    @JvmStatic
    fun key(symbol: String, network: String): String =
        "${symbol.uppercase(Locale.ROOT)}|$network"

    /** Maps a row status to its accounting state. */
    @JvmStatic
    fun stateOf(s: String?): State = when (s ?: "") {
        "landed", "included" -> State.CONFIRMED
        "replaced" -> State.REPLACED
        "no-credit", "nonce-fixed", "maintenance",
        "resend-exhausted", "sol-stale", "acct-stale",
        -> State.NOT_SENT

        else -> State.PENDING
    }

    /**
     * Groups the deltas of all rows by asset key (`key()`); rows with a blank
     * network add nothing.
     */
    @JvmStatic
    fun book(rows: List<Row>): Map<String, List<Delta>> {
        val out = mutableMapOf<String, MutableList<Delta>>()
        // Rows keep their input order inside each key, which is the order estimate() deduplicates
        // by.
        for (row in rows) for ((key, delta) in deltasOf(row)) out.getOrPut(key) { mutableListOf() }.add(delta)
        return out
    }

    /**
     * One row's contributions as (assetKey, Delta) pairs: the outgoing amount
     * on its symbol (carrying the fee when the fee is paid in the same asset),
     * otherwise a separate fee-only delta on the fee symbol, and for a swap
     * received by this wallet an incoming delta on `outSym`.
     */
    @JvmStatic
    fun deltasOf(row: Row): List<Pair<String, Delta>> {
        if (row.network.isBlank()) return emptyList()
        val outState = stateOf(row.status)
        // A swap's outcome overrides the status: received → confirmed,
        // failed → reverted.
        val state =
            if (row.swapKind == "swap") when {
                // A received amount wins over a failure flag when both are set.
                row.swapGot != null -> State.CONFIRMED
                row.swapFailed -> State.REVERTED
                else -> outState
            } else outState
        // The display line first, the decoded amount as fallback.
        val spend = parseAmount(row.amountText) ?: row.decoded
        val out = mutableListOf<Pair<String, Delta>>()
        // Set once the spend delta carries the fee, so the fee-only delta below is skipped and the
        // fee is not charged twice.
        var feePaidInspendPlace = false
        // (symbol, fee): the positive native fee, else the positive asset fee.
        val nativeFee = (row.native?.let { f -> row.feeNative?.takeIf { it.signum() > 0 }?.let { f to it } }
            ?: row.fee?.takeIf { it.first.signum() > 0 }?.let { it.second to it.first })
        if (spend != null && spend.first.signum() > 0 && !row.toSelf) {
            val (amount, sym) = spend
            // Case-insensitive, matching the upper-cased symbol in key(), so the fee lands in the
            // same book as the spend.
            val fee = if (nativeFee != null && nativeFee.first.equals(sym, ignoreCase = true)) {
                feePaidInspendPlace = true
                nativeFee.second
            } else BigDecimal.ZERO
            out += key(sym, row.network) to
                Delta(row.id, row.atMs, amount, false, fee, state, row.group, row.feeGroup)
        }
        // A fee not already carried by the spend delta gets its own delta;
        // transfers to self still pay it.
        nativeFee?.let { (sym, fee) ->
            if (!feePaidInspendPlace) {
                // Amount is zero, so estimate() charges only the fee for this delta.
                out += key(sym, row.network) to
                    Delta(row.id, row.atMs, BigDecimal.ZERO, false, fee, state, row.group, row.feeGroup)
            }
        }
        // Received side of a swap into this wallet.
        val got = row.swapGot
        if (row.swapKind == "swap" && got != null && row.swapGotSelf) {
            row.outSym?.takeIf { it.isNotBlank() }?.let { received ->
                out += key(received, row.network) to
                    Delta("${row.id}#in", row.atMs, got, true, BigDecimal.ZERO, State.CONFIRMED)
            }
        }
        return out
    }

    /**
     * Estimate = last read + confirmed incoming − spends − fees, counting
     * only deltas newer than the read (`readMs`), each id once. Each group
     * spends its largest amount once and each fee key (`group`, else
     * `feeGroup`, else the id) pays its largest fee once. NOT_SENT/REPLACED
     * owe nothing, REVERTED only its fee.
     */
    @JvmStatic
    fun estimate(value: BigDecimal, readMs: Long, deltas: List<Delta>): Result {
        var result = value
        val fresh =
            deltas.filter { it.atMs > readMs }.distinctBy { it.id }
        val applied = mutableSetOf<String>()
        val spentByGroup = mutableMapOf<String, BigDecimal>()
        val feeByGroup = mutableMapOf<String, BigDecimal>()
        for (d in fresh) {
            val spendKey = d.group ?: d.id
            val feeKey = d.group ?: d.feeGroup ?: d.id
            when (d.state) {
                // A reverted entry owes its fee only.
                State.REVERTED -> {
                    if (d.fee.signum() > 0) {
                        // A fee key pays its largest fee once: fees 0.001 and 0.003 under one key
                        // subtract 0.003.
                        feeByGroup.merge(feeKey, d.fee) { a, b -> a.max(b) }; applied.add(d.id)
                    }
                }

                State.NOT_SENT, State.REPLACED -> Unit

                State.PENDING, State.CONFIRMED -> {
                    if (d.incoming) {
                        // Pending incoming amounts are never credited, so the estimate errs low
                        // until they confirm.
                        if (d.state == State.CONFIRMED && d.amount.signum() > 0) {
                            result += d.amount; applied.add(d.id)
                        }
                    } else {
                        if (d.amount.signum() > 0) {
                            // Amounts in one group are merged by max, not summed: read 10 with
                            // group spends of 2 and 3 gives 10 − 3 = 7.
                            spentByGroup.merge(spendKey, d.amount) { a, b -> a.max(b) }; applied.add(d.id)
                        }
                    }
                    // Fees are only charged to outgoing deltas; an incoming delta's fee is
                    // ignored.
                    if (!d.incoming && d.fee.signum() > 0) {
                        feeByGroup.merge(feeKey, d.fee) { a, b -> a.max(b) }; applied.add(d.id)
                    }
                }
            }
        }
        // Subtraction waits until every delta is merged, so each group's maximum is final.
        for (s in spentByGroup.values) result -= s
        for (f in feeByGroup.values) result -= f
        // Floor at 0 and strip trailing zeros; a zero result is plain ZERO.
        val floored = result.max(BigDecimal.ZERO).stripTrailingZeros()
        // BigDecimal.equals compares scale, so mapping every zero to ZERO keeps equal results
        // equal.
        val settled = if (floored.signum() == 0) BigDecimal.ZERO else floored
        // Counts distinct ids, so an entry that applied both a spend and a fee counts once.
        return Result(settled, applied.size)
    }

    /** Whether to offer a fresh read: only when enabled, and then when
     *  forced, never read before, or the last read is older than
     *  `STALE_MS`. */
    @JvmStatic
    fun offerRead(enabled: Boolean, lastReadMs: Long, nowMs: Long, force: Boolean): Boolean =
        enabled && (force || lastReadMs <= 0L || nowMs - lastReadMs > STALE_MS)

    private val SPACES = Regex("\\s+")
}
