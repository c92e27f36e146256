package network.minutes.hardline.swap

/**
 * Versioned token lists. Only v1 exists; each version maps a chain id to
 * its list of tokens.
 */
object SwapTokens {
    /**
     * The version for newly built intents; list, byAddress and byIndex still read older versions
     * by number.
     */
    const val CURRENT_VERSION: Int = 1

    /** The versions this build can interpret. Unknown versions give null. */
    fun list(version: Int, chainId: Long): List<SwapToken>? =
        when (version) {
            // A chain missing from the v1 map also gives null, the same as an unknown version.
            1 -> SwapTokensV1.INSTANCE.getCHAINS()[chainId]
            else -> null
        }

    /**
     * Compares address contents, since ByteArray equality is by reference; the first matching
     * entry wins.
     */
    fun byAddress(version: Int, chainId: Long, address: ByteArray): SwapToken? =
        list(version, chainId)?.firstOrNull { it.bytes.contentEquals(address) }

    fun byIndex(version: Int, chainId: Long, index: Int): SwapToken? =
        list(version, chainId)?.firstOrNull { it.index == index }

    /** List index of the chain's wrapped native token; fails if it is absent. */
    fun wrappedIndex(version: Int, chainId: Long): Int =
        byAddress(version, chainId, SwapChains.byId(chainId)?.wrappedBytes
            ?: error("not a swap chain"))?.index
            ?: error("wrapped native missing from list")

    /** Symbols treated as dollar-pegged stablecoins. */
    val STABLE_USD: Set<String> = setOf(
        "USDC", "USDT", "DAI", "USDBC", "USDB", "FDUSD", "PYUSD", "TUSD",
        "BUSD", "FRAX",
    )
}
