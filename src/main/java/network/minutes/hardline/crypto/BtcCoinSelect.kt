package network.minutes.hardline.crypto

import kotlin.math.ceil

/**
 * Bitcoin UTXO coin selection: vsize estimation and largest-first input selection.
 */
object BtcCoinSelect {
    /** Dust limit, in sats. */
    const val DUST_THRESHOLD = 546L

    /** Fixed overhead + per-input + per-output byte weights for [estimateVsize]. */
    data class SizeModel(val overheadB: Double, val perInputB: Double, val perOutputB: Double)

    /** Witness-discounted size estimates for native-segwit inputs and outputs. */
    val SEGWIT = SizeModel(overheadB = 10.75, perInputB = 68.25, perOutputB = 31.0)

    /** Pre-segwit size estimates, same formula. */
    val LEGACY = SizeModel(overheadB = 10.0, perInputB = 148.0, perOutputB = 34.0)

    /**
     * Rounds up to whole bytes. One segwit input with 2 outputs gives 10.75 + 68.25 + 62 = 141,
     * and two inputs give 209.25, which rounds to 210.
     */
    fun estimateVsize(inputCount: Int, outputCount: Int = 2, model: SizeModel = SEGWIT): Long =
        ceil(model.overheadB + model.perInputB * inputCount + model.perOutputB * outputCount).toLong()

    class InsufficientFundsException(val neededSats: Long, val haveSats: Long) :
        Exception("not enough Bitcoin to cover the amount and fee: need $neededSats, have $haveSats")

    data class Selection(val inputs: List<BtcTx.Utxo>, val feeSats: Long, val totalInSats: Long)

    /**
     * Largest-first selection: adds candidates in descending value order until they cover
     * [amountSats] plus the estimated fee for a 2-output transaction at [feeRate].
     * @throws InsufficientFundsException if even spending every candidate can't cover [amountSats] plus the estimated fee.
     */
    fun select(
        candidates: List<BtcTx.Utxo>,
        amountSats: Long,
        feeRate: Long,
        model: SizeModel = SEGWIT,
    ): Selection {
        require(amountSats > 0) { "amount must be positive" }
        require(feeRate >= 1) { "fee rate must be at least 1 per byte" }
        /**
         * Descending value keeps the input count, and so the fee, low. Equal values keep their
         * candidate order.
         */
        val sorted = candidates.sortedByDescending { it.valueSats }
        val chosen = mutableListOf<BtcTx.Utxo>()
        var total = 0L
        for (utxo in sorted) {
            chosen += utxo
            total += utxo.valueSats
            // The fee is recomputed after every added input because each input grows the size. At
            // 2 per byte, one input costs 141 × 2 = 282.
            val fee = estimateVsize(chosen.size, 2, model) * feeRate
            // Change is total − amountSats − fee. It is not compared with DUST_THRESHOLD here.
            if (total >= amountSats + fee) return Selection(chosen.toList(), fee, total)
        }
        /**
         * With no candidates, the exception reports needing just amountSats and having 0.
         */
        val lastFee = if (chosen.isNotEmpty()) estimateVsize(chosen.size, 2, model) * feeRate else 0L
        throw InsufficientFundsException(amountSats + lastFee, total)
    }

    /**
     * Same largest-first selection as [select], but sizes the fee for [paymentCount] + 1 outputs
     * (the recipients plus change) instead of a fixed 2-output shape.
     * @throws InsufficientFundsException if even spending every candidate can't cover [amountSats] plus the estimated fee.
     */
    fun selectMulti(
        candidates: List<BtcTx.Utxo>,
        amountSats: Long,
        paymentCount: Int,
        feeRate: Long,
        model: SizeModel = SEGWIT,
    ): Selection {
        require(amountSats > 0) { "amount must be positive" }
        require(paymentCount >= 1) { "at least one payment" }
        require(feeRate >= 1) { "fee rate must be at least 1 per byte" }
        // One change output is always included in the size, even if the change comes out zero.
        val outputCount = paymentCount + 1
        val sorted = candidates.sortedByDescending { it.valueSats }
        val chosen = mutableListOf<BtcTx.Utxo>()
        var total = 0L
        for (utxo in sorted) {
            chosen += utxo
            total += utxo.valueSats
            val fee = estimateVsize(chosen.size, outputCount, model) * feeRate
            if (total >= amountSats + fee) return Selection(chosen.toList(), fee, total)
        }
        val lastFee = if (chosen.isNotEmpty()) estimateVsize(chosen.size, outputCount, model) * feeRate else 0L
        throw InsufficientFundsException(amountSats + lastFee, total)
    }
}
