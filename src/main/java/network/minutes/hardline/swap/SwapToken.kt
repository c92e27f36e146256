package network.minutes.hardline.swap

import network.minutes.hardline.abi.Hex

/**
 * A token offered for swapping.
 */
data class SwapToken(
    val index: Int,
    val symbol: String,
    val name: String,
    val address: String,
    val decimals: Int,
    val logo: String,
) {
    /** The address decoded from hex. */
    val bytes: ByteArray get() = Hex.dec(address)
}
