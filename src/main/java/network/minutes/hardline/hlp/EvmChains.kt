package network.minutes.hardline.hlp

/**
 * Single source of truth for the supported EVM chains.
 *
 * Add a chain by editing [ALL] only. Every derived lookup (by id, by name) is
 * computed from the same list.
 *
 * ## Invariants
 *  - [ALL] is the only place chains are added or removed.
 *  - [LEGACY] marks previously supported chains. They remain resolvable
 *    through the lookups here.
 */
object EvmChains {

    /**
     * @param nativeGas estimate-fallback gas for a native transfer.
     * @param tokenGas estimate-fallback gas for an ERC-20 transfer.
     * @param logo logo id for the native/base identity.
     * @param badge badge id (defaults to [logo]).
     * @param popular shown among the quick-picks at the top of the chain picker.
     */
    data class Chain(
        val name: String,
        val chainId: Long,
        val code: String,
        val symbol: String = "ETH",
        val coinName: String = "Ethereum",
        val logo: String = "eth",
        val badge: String = logo,
        val explorer: String? = null,
        val slug: String? = null, // short chain slug, e.g. "bsc"
        val nativeGas: Long = 21_000,
        val tokenGas: Long = 90_000,
        val popular: Boolean = false,
    )

    // --- The complete supported set -----------------------------------------
    val ALL: List<Chain> = listOf(
        Chain("Ethereum", 1, "02", explorer = "https://etherscan.io/tx/", slug = "eth", popular = true),
        Chain("Base", 8453, "03", badge = "base", explorer = "https://basescan.org/tx/", slug = "base", popular = true),
        Chain("Arbitrum One", 42161, "04", badge = "arbitrum", explorer = "https://arbiscan.io/tx/", nativeGas = 100_000, tokenGas = 250_000, slug = "arb", popular = true),
        Chain("BNB Smart Chain", 56, "07", symbol = "BNB", coinName = "BNB", logo = "bnb", explorer = "https://bscscan.com/tx/", slug = "bsc", popular = true),
        Chain("Polygon", 137, "06", symbol = "POL", coinName = "Polygon", logo = "polygon", explorer = "https://polygonscan.com/tx/", slug = "polygon", popular = true),
        Chain("Optimism", 10, "05", badge = "optimism", explorer = "https://optimistic.etherscan.io/tx/", slug = "op", popular = true),
        Chain("Avalanche", 43114, "08", symbol = "AVAX", coinName = "Avalanche", logo = "avax", explorer = "https://snowtrace.io/tx/", slug = "avax", popular = true),
        Chain("World Mobile Chain", 869, "24", symbol = "WMTX", coinName = "World Mobile", logo = "wmtx", explorer = null, slug = "wmc", popular = true),
        Chain("Linea", 59144, "26", badge = "linea", explorer = "https://lineascan.build/tx/", slug = "linea"),
        Chain("Blast", 81457, "27", badge = "blast", explorer = "https://blastscan.io/tx/", slug = "blast"),
        Chain("Gnosis", 100, "25", symbol = "xDAI", coinName = "xDAI", logo = "gnosis", explorer = "https://gnosisscan.io/tx/", slug = "gnosis"),
        Chain("Robinhood Chain", 4663, "09", badge = "robinhood", explorer = "https://robinhoodchain.blockscout.com/tx/", slug = "robinhood", nativeGas = 100_000, tokenGas = 250_000),
        Chain("Monad", 143, "28", symbol = "MON", coinName = "Monad", logo = "monad", explorer = "https://monadscan.com/tx/", nativeGas = 21_000, tokenGas = 150_000, slug = "monad"),
        Chain("HyperEVM", 999, "29", symbol = "HYPE", coinName = "Hyperliquid", logo = "hyperevm", explorer = "https://hyperevmscan.io/tx/", slug = "hyperevm"),
        Chain("Arc", 5042, "30", symbol = "USDC", coinName = "USD Coin", logo = "usdc", badge = "arc", explorer = "https://explorer.arc.io/tx/", slug = "arc"),
        Chain("Plasma", 9745, "31", symbol = "XPL", coinName = "Plasma", logo = "plasma", explorer = "https://plasmascan.to/tx/", slug = "plasma"),
        Chain("Ink", 57073, "32", badge = "ink", explorer = "https://explorer.inkonchain.com/tx/", slug = "ink"),
        Chain("X Layer", 196, "33", symbol = "OKB", coinName = "OKB", logo = "xlayer", explorer = "https://www.oklink.com/xlayer/tx/", slug = "xlayer"),
        Chain("Mantle", 5000, "34", symbol = "MNT", coinName = "Mantle", logo = "mantle", explorer = "https://mantlescan.xyz/tx/", slug = "mantle"),
        Chain("Celo", 42220, "35", symbol = "CELO", coinName = "Celo", logo = "celo", explorer = "https://celoscan.io/tx/", slug = "celo"),
        Chain("World Chain", 480, "36", badge = "worldchain", explorer = "https://worldscan.org/tx/", slug = "world"),
        Chain("Sonic", 146, "37", symbol = "S", coinName = "Sonic", logo = "sonic", explorer = "https://sonicscan.org/tx/", slug = "sonic"),
        Chain("Unichain", 130, "38", badge = "unichain", explorer = "https://uniscan.xyz/tx/", slug = "unichain"),
        Chain("Berachain", 80094, "39", symbol = "BERA", coinName = "Berachain", logo = "berachain", explorer = "https://berascan.com/tx/", slug = "bera"),
        Chain("Katana", 747474, "40", badge = "katana", explorer = "https://katanascan.com/tx/", slug = "katana"),
        Chain("Sei", 1329, "41", symbol = "SEI", coinName = "Sei", logo = "sei", explorer = "https://seiscan.io/tx/", slug = "sei"),
        Chain("zkSync Era", 324, "42", badge = "zksync", explorer = "https://explorer.zksync.io/tx/", slug = "zksync", nativeGas = 500_000, tokenGas = 750_000),
        Chain("Scroll", 534352, "43", badge = "scroll", explorer = "https://scrollscan.com/tx/", slug = "scroll"),
        Chain("MegaETH", 4326, "44", badge = "megaeth", explorer = "https://mega.etherscan.io/tx/", slug = "megaeth", nativeGas = 150_000, tokenGas = 400_000),
        Chain("Kaia", 8217, "45", symbol = "KAIA", coinName = "Kaia", logo = "kaia", explorer = "https://kaiascan.io/tx/", slug = "kaia"),
        Chain("Fraxtal", 252, "46", symbol = "FRAX", coinName = "Frax", logo = "fraxtal", explorer = "https://fraxscan.com/tx/", slug = "fraxtal"),
        Chain("Abstract", 2741, "47", badge = "abstract", explorer = "https://abscan.org/tx/", slug = "abstract", nativeGas = 500_000, tokenGas = 750_000),
        Chain("Soneium", 1868, "48", badge = "soneium", explorer = "https://soneium.blockscout.com/tx/", slug = "soneium"),
        Chain("Cronos", 25, "49", symbol = "CRO", coinName = "Cronos", logo = "cronos", explorer = "https://explorer.cronos.org/tx/", slug = "cronos"),
        Chain("Flare", 14, "50", symbol = "FLR", coinName = "Flare", logo = "flare", explorer = "https://flare-explorer.flare.network/tx/", slug = "flare"),
        Chain("Morph", 2818, "51", badge = "morph", explorer = "https://explorer.morphl2.io/tx/", slug = "morph"),
    )

    /** Legacy chain ids (kept resolvable). */
    val LEGACY: Set<Long> = setOf(1, 8453, 42161, 10, 137, 56, 43114, 59144, 81457, 100, 869)

    // --- Derived indices & helpers ------------------------------------------
    private val BY_ID: Map<Long, Chain> = ALL.associateBy { it.chainId }
    /**
     * associateBy keeps the last entry for a repeated key, so two chains sharing a name (or an id,
     * in BY_ID) would silently hide the earlier one in these lookups.
     */
    private val BY_NAME: Map<String, Chain> = ALL.associateBy { it.name }

    /**
     * Returns null for any id not in ALL, including ids never listed. Legacy ids in ALL still
     * resolve.
     */
    fun byId(chainId: Long): Chain? = BY_ID[chainId]
    /**
     * A null name returns null without a lookup. Matching is exact and case-sensitive against
     * Chain.name.
     */
    fun byName(name: String?): Chain? = name?.let { BY_NAME[it] }
    /**
     * Null means the id is not in ALL. Legacy chains still return their code here, unlike
     * nativeBalanceCode.
     */
    fun codeFor(chainId: Long): String? = BY_ID[chainId]?.code

    /** Gas-unit estimate fallback for a send on [chainId]. */
    fun gasFor(chainId: Long, erc20: Boolean): Long {
        // An unknown id falls back to the same figures as Chain's nativeGas and tokenGas defaults.
        // Keep the two in step if either changes.
        val c = BY_ID[chainId] ?: return if (erc20) 90_000L else 21_000L
        return if (erc20) c.tokenGas else c.nativeGas
    }

    /**
     * Name of the first non-legacy chain whose native symbol equals [ticker]
     * (case-insensitive), or null for "ETH"/"USDC" or when there is none.
     */
    fun homeNetworkOf(ticker: String): String? {
        // Kotlin's uppercase() ignores the device locale, so the comparison is the same
        // everywhere.
        val t = ticker.uppercase()
        // This check runs before the search because the search alone would not return null for
        // these tickers. Without it, "USDC" would return "Arc" (5042 is not legacy), while "ETH"
        // matches only legacy chains first and yields the first non-legacy ETH-symbol chain.
        if (t == "ETH" || t == "USDC") return null

        // The first match in ALL order wins, so moving entries changes the answer when several
        // non-legacy chains share a symbol. For example, "mon" gives "Monad", and "bnb" gives null
        // because 56 is legacy.
        return ALL.firstOrNull {
            it.symbol.uppercase() == t && it.chainId !in LEGACY
        }?.name
    }

    /** Shared chain-picker filter (name / symbol / coin-name substring). */
    fun matches(c: Chain, q: String): Boolean {
        // A blank or all-whitespace query matches every chain. For example, "  Eth " becomes
        // "eth", which matches Ethereum by name and every chain whose symbol is ETH.
        val needle = q.trim().lowercase()
        return needle.isEmpty() ||
            c.name.lowercase().contains(needle) ||
            c.symbol.lowercase().contains(needle) ||
            c.coinName.lowercase().contains(needle)
    }

    /**
     * Native-balance code for [chainId], or null if the chain is unknown or
     * legacy (Linea, Blast and Gnosis excepted).
     */
    fun nativeBalanceCode(chainId: Long): String? {
        // An unknown id gives null before the legacy check is reached.
        val c = BY_ID[chainId] ?: return null
        // Legacy ids other than 59144, 81457 and 100 get no code here, although byId and codeFor
        // still resolve them. For example, 1 gives null, 59144 gives "26", and the non-legacy 324
        // gives "42".
        if (c.chainId in LEGACY && c.chainId !in setOf(59144L, 81457L, 100L)) return null
        return c.code
    }

    /**
     * Popular quick-picks first (in list order), then the rest A-Z.
     * Swap a chain's `popular` flag to promote/demote it.
     */
    fun pickerOrder(list: List<Chain> = ALL): List<Chain> =
        list.filter { it.popular } + list.filter { !it.popular }.sortedBy { it.name.lowercase() }
}
