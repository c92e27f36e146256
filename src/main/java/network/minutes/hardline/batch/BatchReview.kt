/*
 * Builds a per-network review of a payment batch. Rows are grouped by normalised network code, and
 * each EVM chain gets a gas reserve summed over all its groups. Each group then gets lines for
 * fee, balance, call count and call time, plus an optional sync action. Balances are read from
 * several stored sources in a fixed order, and any shortfall or missing sync adds a plain-text
 * blocker. EVM groups cost one call per payment and a UTXO group costs one call for all its
 * payments; the totals go into a Review together with a fixed pause between calls.
 */
package network.minutes.hardline.batch

import android.content.Context
import java.math.BigDecimal
import java.math.BigInteger
import network.minutes.hardline.crypto.BtcCoinSelect
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.FormKit
import network.minutes.hardline.ui.kit.Holdings

/**
 * The review summary, built live from a Batch plus the wallet's synced state.
 *
 * The UI acts on the Action objects: this builds how long the work takes
 * and what must be synced first.
 */
object BatchReview {

    sealed class Action {
        class SyncEvm(val chainId: Long, val network: String, val symbol: String) : Action()
        class SyncUtxo(val code: String) : Action()
    }

    class Line(val key: String, val value: String, val tone: FormKit.Tone = FormKit.Tone.TEXT)

    class Group(
        val title: String,
        val code: String,
        val lines: List<Line>,
        val action: Action?,
    )

    /**
     * payments counts every row of the batch, including rows whose network has no entry in the
     * validation index and so get no group; secs already includes the pauses between calls.
     */
    class Review(
        val payments: Int,
        val calls: Int,
        val secs: Int,
        val groups: List<Group>,
        val blockers: List<String>,
    )

    /** Held balance for a ticker on a named network, or null when not synced. */
    private fun held(ctx: Context, sym: String, net: String): BigDecimal? = runCatching {
        /**
         * The ticker match ignores case, but the network name must match exactly, and the first
         * matching row wins.
         */
        val row = Holdings.all(ctx).firstOrNull {
            it.ticker.equals(sym, true) && it.network == net
        }
        /**
         * Thousands separators are stripped before parsing, so "1,250.5" reads as 1250.5; an
         * unparsable amount or any exception from the lookup yields null.
         */
        row?.amount?.replace(",", "")?.trim()?.toBigDecimalOrNull()
    }.getOrNull()

    /**
     * Returns wei. It tries the holdings row for the chain's native coin first, then the stored
     * per-address balance, then, for chain 8453 only, the synced ETH amount; a held 1.5 becomes
     * 1500000000000000000.
     */
    private fun nativeBalance(ctx: Context, chainId: Long, addr: String): BigInteger? {
        val native = EvmChains.byId(chainId)
        if (native != null) {
            held(ctx, native.symbol, native.name)
                ?.let { return it.movePointRight(18).toBigInteger() }
        }
        Prefs.evmBalance(ctx, chainId, addr)?.let {
            // A stored value that is not an integer string returns null here without reaching the
            // fallback below.
            return runCatching { BigInteger(it) }.getOrNull()
        }
        // Base falls back to the synced ETH amount.
        if (chainId == 8453L) Prefs.syncEth(ctx)?.toBigDecimalOrNull()
            ?.takeIf { it.signum() > 0 }
            ?.let { return it.movePointRight(18).toBigInteger() }
        return null
    }

    /**
     * Sources are tried in order: the holdings row, then the stored balance under the account key
     * for "SYM|network" with the symbol upper-cased, then, for USDC on Base only, the synced USDC
     * amount. The result is in whole-token units, not base units.
     */
    private fun tokenBalance(ctx: Context, sym: String, net: String): BigDecimal? {
        held(ctx, sym, net)?.let { return it }
        Prefs.echoBalance(ctx, Accounts.key(ctx, "${sym.uppercase()}|$net"))
            ?.toBigDecimalOrNull()?.let { return it }
        if (sym == "USDC" && net == "Base") {
            Prefs.syncUsdc(ctx)?.toBigDecimalOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Headroom check: total < balance is not enough when the fee comes out of
     * the same balance. Adds a blocker when the balance is short.
     */
    private fun balanceLine(
        balance: BigInteger?,
        needed: BigInteger,
        dp: Int,
        sym: String,
        net: String,
        blockers: MutableList<String>,
        feeNote: String,
        label: String = "Balance",
    ): Line {
        // An unknown balance warns but adds no blocker, so a missing read does not hold the batch
        // back.
        if (balance == null) {
            return Line(label, "Not known. Read your balance to check", FormKit.Tone.WARN)
        }
        // Both sides are in the smallest unit with dp decimals, and equality counts as enough; for
        // dp 18, a need and a balance of 10^18 both pass.
        return if (balance >= needed) {
            Line(
                label,
                "Enough (last read ${BatchEstimate.fmtUnits(balance, dp, 6)})",
                FormKit.Tone.OK,
            )
        } else {
            blockers += "Not enough $sym on $net ($feeNote)."
            Line(
                label,
                "Short by ${BatchEstimate.fmtUnits(needed - balance, dp, 6)} $sym $feeNote",
                FormKit.Tone.BAD,
            )
        }
    }

    /**
     * Both loops skip any network code that BatchValidate.index has no entry for, so such rows get
     * no group and add no calls or time.
     */
    fun build(ctx: Context, b: Batch): Review {
        // With no session or stored address the lookup key is empty; lower-casing makes the stored
        // fee and balance lookups independent of address case.
        val addr = (Session.address ?: Prefs.address(ctx) ?: "").lowercase()
        val seed = Session.seed
        val encoded = BatchValidate.index(ctx)

        // Work grouped by network key.
        val byNet = LinkedHashMap<String, MutableList<Row>>()
        // LinkedHashMap keeps groups in the order their networks first appear in the rows, and
        // normalising the code lets variants of one network share a group.
        for (r in b.rows) byNet.getOrPut(BatchNetworks.normalise(r.code)) { mutableListOf() }.add(r)

        // Total native reserve per EVM chain (max fee x gas limit x count),
        // and whether any payment on that chain is the native token itself.
        val needByChain = HashMap<Long, BigInteger?>()
        val nativePaidByChain = HashSet<Long>()
        for ((code, rows) in byNet) {
            val en = encoded[code] ?: continue
            if (en.mode != BatchNetworks.Mode.EVM) continue
            val it = en.item
            val chain = it.chainId
            if (it.kind == SendKind.NATIVE) nativePaidByChain.add(chain)
            val maxFee = Prefs.evmMaxFee(ctx, chain, addr)
            if (maxFee == null) {
                needByChain[chain] = null
                continue
            }
            // Once any group on a chain lacks a max fee, that chain's reserve stays null, so a
            // partial sum is never reported as the full reserve.
            if (needByChain.containsKey(chain) && needByChain[chain] == null) continue
            // For example, a max fee of 2000000000 wei, a gas limit of 21000 and 3 rows reserve
            // 126000000000000 wei; groups on the same chain add up.
            val reserve = BigInteger(maxFee)
                .multiply(BigInteger.valueOf(it.gasLimit()))
                .multiply(BigInteger.valueOf(rows.size.toLong()))
            needByChain[chain] = (needByChain[chain] ?: BigInteger.ZERO).add(reserve)
        }

        var totalSecs = 0
        var totalCalls = 0
        val groups = ArrayList<Group>()
        val blockers = ArrayList<String>()
        // One sync nag per chain, even when a chain hosts several tickers.
        val syncedNag = HashSet<Long>()

        for ((code, rows) in byNet) {
            val en = encoded[code] ?: continue
            val it = en.item
            // Blank or unparsable amounts count as zero instead of failing the review.
            val total = rows.fold(BigDecimal.ZERO) { s, r ->
                s + (r.amount.trim().toBigDecimalOrNull() ?: BigDecimal.ZERO)
            }
            val lines = ArrayList<Line>()
            lines += Line("Payments", rows.size.toString())
            lines += Line("Total", "${BatchValidate.fmt(total)} ${it.symbol}")

            var action: Action? = null
            if (en.mode == BatchNetworks.Mode.EVM) {
                val chain = it.chainId
                val native = BatchNetworks.nativeOf(ctx, chain)
                val nSym = native?.symbol ?: "gas"
                val reserve = needByChain[chain]
                val gasLimit = it.gasLimit()
                val maxFee = Prefs.evmMaxFee(ctx, chain, addr)
                // Without a stored max fee, the fee line warns, a blocker is added once per chain,
                // and the group offers a sync of that chain.
                if (maxFee == null) {
                    lines += Line(
                        "Network fee",
                        "Sync ${it.network} to see it",
                        FormKit.Tone.WARN,
                    )
                    if (syncedNag.add(chain)) blockers += "Sync ${it.network} first."
                    action = Action.SyncEvm(chain, it.network, nSym)
                } else {
                    // This is the same product as the reserve, but for this group's rows only,
                    // shown with 8 decimals of the native coin.
                    val fee = BigInteger(maxFee).multiply(BigInteger.valueOf(gasLimit))
                        .multiply(BigInteger.valueOf(rows.size.toLong()))
                    lines += Line("Network fee", "up to ${BatchEstimate.fmtUnits(fee, 18, 8)} $nSym")
                }

                if (it.kind == SendKind.NATIVE) {
                    val bal = nativeBalance(ctx, chain, addr)
                    // A native payment must cover its own total plus the reserve for every group
                    // on this chain, so token groups' gas is counted here too; with the reserve
                    // unknown, only the payment total is required.
                    val need = total.movePointRight(18).toBigInteger() + (reserve ?: BigInteger.ZERO)
                    lines += balanceLine(bal, need, 18, it.symbol, it.network, blockers, "incl. fees")
                } else {
                    // Token balances are compared in whole-token units as BigDecimal, not through
                    // balanceLine's base-unit path.
                    val bal = tokenBalance(ctx, it.symbol, it.network)
                    lines += if (bal == null) {
                        Line("Balance", "Not known. Read your balance to check", FormKit.Tone.WARN)
                    } else if (bal >= total) {
                        Line(
                            "Balance",
                            "Enough (last read ${BatchValidate.fmt(bal)})",
                            FormKit.Tone.OK,
                        )
                    } else {
                        blockers += "Not enough ${it.symbol} on ${it.network}."
                        Line(
                            "Balance",
                            "Short by ${BatchValidate.fmt(total - bal)} ${it.symbol}",
                            FormKit.Tone.BAD,
                        )
                    }
                    // Fees live in the chain's native coin, a separate pot.
                    if (chain !in nativePaidByChain && reserve != null) {
                        // Gas is checked on its own only when no native payment on the chain has
                        // already covered the reserve and the reserve is known.
                        lines += balanceLine(
                            nativeBalance(ctx, chain, addr), reserve, 18, nSym, it.network,
                            blockers, "for gas", "Gas balance",
                        )
                    }
                }
                // Time is estimated from the calldata size for this send kind, then multiplied by
                // the row count because each payment is its own call.
                val digits = BatchEstimate.digitsForBytes(BatchEstimate.evmBytes(it.kind))
                val secs = rows.size * BatchEstimate.callSecs(digits)
                totalSecs += secs
                totalCalls += rows.size
                lines += Line(
                    "Calls",
                    "${rows.size}" + if (rows.size == 1) " call" else " calls, one per payment",
                )
                lines += Line("Call time", BatchEstimate.duration(secs))
            } else if (en.mode == BatchNetworks.Mode.UTXO && seed != null) {
                // Reached only with an unlocked seed; without one, a UTXO group keeps just its
                // Payments and Total lines.
                val own = UtxoOwn.of(code, seed)
                val scanJson = b.utxoStates[code]
                // Stays 1 when unsynced or when coin selection fails, so the size estimate below
                // still assumes at least one input.
                var inputs = 1
                if (scanJson == null) {
                    lines += Line("Network fee", "Set when you sync ${own.network}", FormKit.Tone.WARN)
                    lines += Line("Balance", "Sync ${own.network} to check", FormKit.Tone.WARN)
                    blockers += "Sync ${own.network} first."
                    action = Action.SyncUtxo(code)
                } else {
                    val (state, error) = UtxoOwn.parse(own, scanJson)
                    if (state != null) {
                        // Amounts become satoshis by shifting eight places, so 0.0015 gives
                        // 150000; toLong drops any digits past the eighth.
                        val amountSats = rows.fold(0L) { s, r ->
                            s + (r.amount.trim().toBigDecimalOrNull()
                                ?.movePointRight(8)?.toLong() ?: 0L)
                        }
                        try {
                            // Selection treats all rows as outputs of one transaction at the
                            // synced fee rate, and the chosen input count feeds the size estimate
                            // below.
                            val sel = BtcCoinSelect.selectMulti(
                                state.utxos, amountSats, rows.size, state.feeRate, own.model,
                            )
                            inputs = sel.inputs.size
                            lines += Line(
                                "Network fee",
                                "${BatchEstimate.fmtUnits(BigInteger.valueOf(sel.feeSats), 8)} ${own.symbol}",
                            )
                            lines += Line(
                                "Balance",
                                "Enough (synced ${BatchEstimate.fmtUnits(BigInteger.valueOf(state.total), 8)})",
                                FormKit.Tone.OK,
                            )
                        } catch (e: BtcCoinSelect.InsufficientFundsException) {
                            lines += Line(
                                "Balance",
                                "Short: have ${BatchEstimate.fmtUnits(BigInteger.valueOf(e.haveSats), 8)}, need ${BatchEstimate.fmtUnits(BigInteger.valueOf(e.neededSats), 8)} incl. fee",
                                FormKit.Tone.BAD,
                            )
                            blockers += "Not enough ${own.symbol} for these payments and the fee."
                        } catch (e: Exception) {
                            // Any other selection failure only warns and adds no blocker.
                            lines += Line("Balance", "Could not check", FormKit.Tone.WARN)
                        }
                        lines += Line("Synced", "Fresh coins read for this list", FormKit.Tone.OK)
                        // A sync action is offered even after a good read, so the coins can be
                        // read again.
                        action = Action.SyncUtxo(code)
                    } else {
                        lines += Line("Sync", error ?: "Sync again", FormKit.Tone.BAD)
                        blockers += "Sync ${own.network} again."
                        action = Action.SyncUtxo(code)
                    }
                }
                val bytes = BatchEstimate.utxoBytes(
                    own, rows.map { it.address.trim() }, inputs,
                )
                // More than 999 estimated bytes blocks the batch, because all these payments must
                // go into one call.
                if (bytes > 999) {
                    blockers += "The ${own.network} payments do not fit one call. Use fewer ${own.symbol} payments."
                }
                val secs = BatchEstimate.callSecs(BatchEstimate.digitsForBytes(bytes))
                totalSecs += secs
                // The whole UTXO group counts as a single call however many rows it holds.
                totalCalls += 1
                lines += Line("Calls", "1 call, one transaction for all ${rows.size}")
                lines += Line("Call time", BatchEstimate.duration(secs))
            }
            // The group is added whatever the mode, so any network with an index entry shows at
            // least its Payments and Total lines.
            groups += Group("${it.symbol} on ${it.network}", code, lines, action)
        }

        // A pause of a few seconds between consecutive calls.
        if (totalCalls > 1) totalSecs += (totalCalls - 1) * 6

        // Inserted at the front so the unlock message comes before every other blocker.
        if (seed == null) blockers.add(0, "Unlock the wallet first.")
        return Review(b.rows.size, totalCalls, totalSecs, groups, blockers)
    }
}
