package network.minutes.hardline.hw.core

/** Account discovered on-device for a (chain, index): path + derived address + public key. */
class HwAccount(
    val chain: HwChain,
    val path: HdPath,
    val address: String,
    val publicKey: ByteArray?,
) {
    /**
     * publicKey is left out because a ByteArray would print only its identity hash.
     */
    override fun toString() = "HwAccount($chain $path $address)"
}
