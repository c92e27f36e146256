package network.minutes.hardline.hlp

/**
 * Fixed market-cap rank order of known ticker symbols.
 */
object MarketRank {
    /**
     * The list index is the rank, with BTC at 0. Lower ranks sort first.
     */
    private val ORDER = listOf(
        "BTC", "ETH", "USDT", "XRP", "BNB", "SOL", "USDC", "DOGE", "ADA", "TRX", "HYPE",
        "AVAX", "LINK", "XLM", "BCH", "TON", "DOT", "LTC", "NEAR", "ATOM", "XTZ",
        "XNO", "NIGHT",
        "OKB", "CRO", "MNT", "MON", "SEI", "FLR", "XPL", "S", "KAIA", "CELO", "BERA",
        "POL", "WBTC", "WETH", "WSTETH", "CBETH", "DAI", "AAVE", "UNI", "MKR", "LDO",
        "ARB", "OP", "PEPE", "SHIB", "CRV", "SNX", "COMP", "GRT", "ENS", "MANA", "SAND",
        "APE", "SUSHI", "FRAX", "TUSD", "PYUSD", "BUSD", "FDUSD", "CAKE", "GMX",
        "PENDLE", "MAGIC", "AERO", "DEGEN", "BRETT", "VIRTUAL",
    ).mapIndexed { i, s -> s to i }.toMap()

    /** Rank of [symbol]; unknown tickers fall after every ranked one. */
    fun of(symbol: String): Int = ORDER[symbol.uppercase()] ?: 9999
}
