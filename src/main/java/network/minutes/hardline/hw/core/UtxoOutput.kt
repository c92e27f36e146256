package network.minutes.hardline.hw.core

/** A UTXO output: an external payment or a change output back to our own chain. */
class UtxoOutput private constructor(
    /** External recipient address — set for pay(), null for change(). */
    val address: String?,
    /** Our change path — set for change(), null for pay(). */
    val changePath: HdPath?,
    val amountSats: Long,
) {
    /**
     * Zero or negative amounts throw, so every output, whether payment or change, carries value.
     */
    init {
        require(amountSats > 0) { "output amount must be positive" }
    }

    /**
     * The constructor is private, so exactly one of address and changePath is ever set.
     */
    companion object {
        /** An external payment to a recipient address. */
        fun pay(address: String, amountSats: Long) = UtxoOutput(address, null, amountSats)

        /** A change output back to our own chain. */
        fun change(path: HdPath, amountSats: Long) = UtxoOutput(null, path, amountSats)
    }
}
