package network.minutes.hardline.hw.ledger

import network.minutes.hardline.hw.core.UnsignedTx

/**
 * ERC-20 token information for the Ethereum app (ticker, contract, decimals, chain id), which the
 * app takes only when Ledger's token-list key has signed it. Hardline holds no such signatures, so
 * none is sent and the device shows the token call with its contract address.
 */
internal object TokenDescriptors {
    fun forTx(tx: UnsignedTx.Evm): ByteArray? = null
}
