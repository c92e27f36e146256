package network.minutes.hardline.hw.core

/** One spendable Cardano input: the outpoint, the key path that spends it and, optionally, its amount. */
class CardanoInput(
    val txHash: String,
    val index: Int,
    val path: HdPath,
    val lovelace: Long? = null,
)
