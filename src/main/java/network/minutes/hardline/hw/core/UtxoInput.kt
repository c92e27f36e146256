package network.minutes.hardline.hw.core

/** A UTXO input: which coin to spend + its derivation path + amount.
 *
 * prevTx: the previous transaction's raw bytes, or null to attach nothing.
 */
class UtxoInput(
    val txid: String,
    val vout: Int,
    val amountSats: Long,
    val path: HdPath,
    val sequence: Long = 0xFFFFFFFFL,
    val prevTx: ByteArray? = null,
)
