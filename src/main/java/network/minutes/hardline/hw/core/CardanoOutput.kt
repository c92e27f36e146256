package network.minutes.hardline.hw.core

/** One output: either a payment to [address] or change back to the given payment/stake paths. */
class CardanoOutput private constructor(
    val address: String?,
    val changePaymentPath: HdPath?,
    val changeStakePath: HdPath?,
    val lovelace: Long,
) {
    /**
     * The private constructor lets outputs exist only as a payment to an address or as change to
     * both paths.
     */
    companion object {
        fun pay(address: String, lovelace: Long): CardanoOutput =
            CardanoOutput(address, null, null, lovelace)

        fun change(paymentPath: HdPath, stakePath: HdPath, lovelace: Long): CardanoOutput =
            CardanoOutput(null, paymentPath, stakePath, lovelace)
    }
}
