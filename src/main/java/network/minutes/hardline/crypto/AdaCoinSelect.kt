package network.minutes.hardline.crypto

/**
 * Coin selection and min-fee computation for an ADA UTXO send.
 *
 * [select] walks the candidates largest-first and returns the first input set that covers `amount + fee` with a change output clearing its minimum, falling back to sending without a change line when the whole selected balance covers the amount and fee.
 */
object AdaCoinSelect {

  /** A candidate input: the [Ada.Utxo] to reference and its lovelace value. */
  class Coin(val utxo: Ada.Utxo, val lovelace: Long)

  /** The planner's verdict: which inputs, which outputs, the [fee], the change line ([hasChange] false = no change line and the fee is the exact `totalIn - amount`), and the input sum. */
  data class Selection(
    val inputs: List<Ada.Utxo>,
    val outputs: List<Ada.Out>,
    val fee: Long,
    val change: Long,
    val hasChange: Boolean,
    val totalIn: Long,
  )

  /** Thrown when the candidate set cannot cover `amount + fee`. */
  class InsufficientFundsException(val neededLovelace: Long, val haveLovelace: Long) :
      Exception("not enough ADA to cover the amount and fee: need $neededLovelace, have $haveLovelace")

  /** Width of a byte-string header for a payload of [len] bytes. */
  private fun bytesHeaderWidth(len: Int): Int = when {
    /**
     * This follows CBOR headers: lengths below 24 fit in the initial byte, below 256 take one
     * extra byte, and anything else is counted as two extra bytes.
     */
    len < 24 -> 1
    len < 256 -> 2
    else -> 3
  }

  /** Encoded width of a non-negative unsigned integer. */
  private fun uintWidth(v: Long): Int = when {
    v < 24 -> 1
    v < 256 -> 2
    v < 65536 -> 3
    // Five bytes is the header plus a 4-byte argument, and nine is the header plus 8 bytes. For
    // example, 1_500_000 takes 5 bytes.
    v < 4294967296 -> 5
    else -> 9
  }

  /**
   * The fee `feePerByte*(txBody(inputs,outputs,fee,ttl).size + extraBytes) + baseFee`, iterated from `baseFee` until it stops changing. If it has not converged after 8 rounds, the larger of the last value and one more evaluation is returned.
   */
  fun minFee(
    inputs: List<Ada.Utxo>,
    outputs: List<Ada.Out>,
    ttlSlot: Long,
    feePerByte: Long,
    baseFee: Long,
    extraBytes: Int,
  ): Long {
    // The fee is encoded inside the body it pays for, so its own width changes the size. It is
    // therefore re-evaluated from baseFee until it stops changing.
    var fee = baseFee
    for (i in 0 until 8) {
      val size = Ada.txBody(inputs, outputs, fee, ttlSlot).size + extraBytes
      val next = feePerByte * size + baseFee
      if (next == fee) return fee
      fee = next
    }
    val next = feePerByte * (Ada.txBody(inputs, outputs, fee, ttlSlot).size + extraBytes) + baseFee
    // Taking the larger value means the returned fee is never below the last evaluation.
    return if (next > fee) next else fee
  }

  /** The minimum lovelace for an ADA-only output: `coinsPerUtxoByte * (160 + estimated output size)`. */
  fun minUtxoForCoin(addressBytes: ByteArray, lovelace: Long, coinsPerUtxoByte: Long): Long {
    // For example, a 57-byte address with 1_000_000 lovelace gives 1+2+57+5 = 65, and with
    // coinsPerUtxoByte 4310 that is 4310*225 = 969_750.
    val cborLen = 1 + bytesHeaderWidth(addressBytes.size) + addressBytes.size + uintWidth(lovelace)
    return coinsPerUtxoByte * (160 + cborLen)
  }

  /**
   * Largest-first selection with the fee re-derived after each added input.
   *
   * Each step adds the next-largest candidate, computes the fee for a destination plus change output, and returns once the change is positive and clears [minUtxoForCoin]. If no set yields such a change, the whole selected balance is sent without a change line when it covers the amount and fee; otherwise [InsufficientFundsException] is thrown.
   */
  @Throws(InsufficientFundsException::class)
  fun select(
    candidates: List<Coin>,
    amount: Long,
    destAddress: ByteArray,
    changeAddress: ByteArray,
    ttlSlot: Long,
    feePerByte: Long,
    baseFee: Long,
    coinsPerUtxoByte: Long,
    extraBytes: Int,
  ): Selection {
    require(amount > 0) { "amount must be positive" }
    require(feePerByte > 0 && baseFee > 0 && coinsPerUtxoByte > 0) { "protocol params must be positive" }

    // Taking the largest coins first covers the total with fewer inputs, which keeps the body and
    // its fee small.
    val sorted = candidates.sortedByDescending { it.lovelace }
    val chosen = ArrayList<Ada.Utxo>()
    var totalIn = 0L
    for (coin in sorted) {
      chosen.add(coin.utxo)
      totalIn += coin.lovelace
      val destOut = Ada.Out(destAddress, amount)
      // The fee is sized with a change output carrying the full input total.
      val fee = minFee(chosen, listOf(destOut, Ada.Out(changeAddress, totalIn)), ttlSlot, feePerByte, baseFee, extraBytes)
      val change = totalIn - amount - fee
      // The floor depends on the change's own encoded width, so it is computed from change and not
      // totalIn.
      if (change > 0 && change >= minUtxoForCoin(changeAddress, change, coinsPerUtxoByte)) {
        val outs = listOf(destOut, Ada.Out(changeAddress, change))
        return Selection(chosen.toList(), outs, fee, change, true, totalIn)
      }
    }
    // No change line clears its floor: send everything above the amount as fee if that covers the changeless fee.
    if (chosen.isNotEmpty()) {
      val destOut = Ada.Out(destAddress, amount)
      val need = minFee(chosen, listOf(destOut), ttlSlot, feePerByte, baseFee, extraBytes)
      val surplus = totalIn - amount
      // With no change line, the whole surplus becomes the fee, even when it exceeds need.
      if (surplus >= need) return Selection(chosen.toList(), listOf(destOut), surplus, 0L, false, totalIn)
    }
    val destOut = Ada.Out(destAddress, amount)
    // With no inputs, baseFee alone is reported as the fee part, and haveLovelace is 0.
    val neededLovelace = amount + (if (chosen.isEmpty()) baseFee else minFee(chosen, listOf(destOut), ttlSlot, feePerByte, baseFee, extraBytes))
    throw InsufficientFundsException(neededLovelace, totalIn)
  }
}
