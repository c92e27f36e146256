/*
 * Builds a block-explorer link for a transaction from a chain name and a hash. The fixed table is
 * tried first, then the explorer from the EVM chain list. The hash is then reshaped to the form
 * that explorer expects, and null comes back for blank input or an unknown chain.
 */
package network.minutes.hardline.hlp

import network.minutes.hardline.crypto.Sol
import java.util.regex.Pattern

// Explorer link builder for a sent/confirmed tx. Unknown chains -> null.
object Explorers {
    private val TX: Map<String, String> = mapOf(
        "Ethereum" to "https://etherscan.io/tx/",
        "Base" to "https://basescan.org/tx/",
        "Arbitrum One" to "https://arbiscan.io/tx/",
        "Optimism" to "https://optimistic.etherscan.io/tx/",
        "Polygon" to "https://polygonscan.com/tx/",
        "BNB Smart Chain" to "https://bscscan.com/tx/",
        "Avalanche" to "https://snowtrace.io/tx/",
        "Linea" to "https://lineascan.build/tx/",
        "Blast" to "https://blastscan.io/tx/",
        "Gnosis" to "https://gnosisscan.io/tx/",
        "Bitcoin" to "https://mempool.space/tx/",
        "Litecoin" to "https://litecoinspace.org/tx/",
        "Dogecoin" to "https://blockchair.com/dogecoin/transaction/",
        "Solana" to "https://solscan.io/tx/",
        "XRP Ledger" to "https://xrpscan.com/tx/",
        "Tron" to "https://tronscan.org/#/transaction/",
        "Cardano" to "https://cardanoscan.io/transaction/",
        "Stellar" to "https://stellar.expert/explorer/public/tx/",
        "Cosmos Hub" to "https://www.mintscan.io/cosmos/tx/",
        "Bitcoin Cash" to "https://blockchair.com/bitcoin-cash/transaction/",
        "Nano" to "https://nanolooker.com/block/",
    )
    fun txUrl(chain: String?, hash: String?): String? {
        if (chain.isNullOrBlank() || hash.isNullOrBlank()) return null
        // A name in the table wins over an EvmChains entry with the same name.
        val base = TX[chain] ?: (EvmChains.byName(chain)?.explorer ?: return null)
        // When the base contains "/tx/", the hash gets a 0x prefix unless the chain is in this set
        // or the hash already has one, so an Ethereum hash "ab12" becomes "0xab12".
        val ref = if (
            base.contains("/tx/") &&
            chain !in setOf("Bitcoin", "Litecoin", "Solana", "XRP Ledger",
                "Stellar", "Cosmos Hub", "Bitcoin Cash") &&
            !hash.startsWith("0x")
        ) "0x$hash" else hash
        // A Solana hash given as 128 hex digits (64 bytes) is passed through Hlp.hex and
        // Sol.base58Encode and replaces ref.
        val solRef = if (
            chain == "Solana" &&
            Pattern.compile("^[0-9a-fA-F]{128}$").matcher(hash).matches()
        ) Sol.base58Encode(Hlp.hex(hash)) else ref
        return base + solRef
    }
}
