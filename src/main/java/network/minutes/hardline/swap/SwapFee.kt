package network.minutes.hardline.swap

/**
 * The swap fee schedule by version: the fee in basis points and who receives it. This build
 * holds no fee recipient, so its one entry is a placeholder, and [SwapTx] refuses to build a
 * swap with it; wraps and approvals need no fee and still run.
 */
object SwapFee {

    class Entry(val feeVer: Int, val bips: Int, val recipientBytes: ByteArray, val isPlaceholder: Boolean)

    private val ENTRIES = listOf(Entry(1, 50, ByteArray(20), isPlaceholder = true))

    /** The entry new swaps use. */
    fun current(): Entry? = ENTRIES.last()

    fun entry(feeVer: Int): Entry? = ENTRIES.firstOrNull { it.feeVer == feeVer }
}
