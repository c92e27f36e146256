package network.minutes.hardline.swap

import java.math.BigInteger

/** Nonce, EIP-1559 fee caps and gas limit for a transaction. */
data class TxFees(
    val nonce: Long,
    val maxFeeWei: BigInteger,
    val maxPrioWei: BigInteger,
    val gasLimit: Long,
)
