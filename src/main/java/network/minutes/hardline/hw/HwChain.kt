package network.minutes.hardline.hw

enum class HwChain(
    val key: String, val ticker: String, val hlp: String?,
    // The matching chain of the hardware core.
    val core: network.minutes.hardline.hw.core.HwChain,
) {
    /**
     * EVM has no hlp code and is left out of BY_TICKER, so "ETH" reaches it only through the
     * fallback.
     */
    EVM("evm", "ETH", null, network.minutes.hardline.hw.core.HwChain.EVM),
    BTC("btc", "BTC", "01", network.minutes.hardline.hw.core.HwChain.BITCOIN),
    LTC("ltc", "LTC", "13", network.minutes.hardline.hw.core.HwChain.LITECOIN),
    DOGE("doge", "DOGE", "14", network.minutes.hardline.hw.core.HwChain.DOGECOIN),
    SOL("sol", "SOL", "10", network.minutes.hardline.hw.core.HwChain.SOLANA),
    XRP("xrp", "XRP", "12", network.minutes.hardline.hw.core.HwChain.XRP),
    TRX("trx", "TRX", "11", network.minutes.hardline.hw.core.HwChain.TRON),
    ADA("ada", "ADA", "16", network.minutes.hardline.hw.core.HwChain.CARDANO),
    XLM("xlm", "XLM", "19", network.minutes.hardline.hw.core.HwChain.STELLAR),
    XTZ("xtz", "XTZ", "21", network.minutes.hardline.hw.core.HwChain.TEZOS),
    BCH("bch", "BCH", "15", network.minutes.hardline.hw.core.HwChain.BITCOINCASH);

    // Stellar, Tezos and Bitcoin Cash are only signed by Ledger and Trezor; every other
    // chain is allowed for any vendor.
    fun vendorMaySign(vendor: String): Boolean = when (this) {
        // The comparison is exact and case-sensitive, so "Ledger" or "TREZOR" is refused for these
        // chains.
        XLM, XTZ, BCH -> vendor == "ledger" || vendor == "trezor"
        else -> true
    }

    companion object {
        /**
         * Keys match exactly: "btc" finds BTC, "BTC" finds nothing.
         */
        @JvmStatic
        fun ofKey(k: String): HwChain? = entries.firstOrNull { it.key == k }
        // Tickers mapped to no hardware chain.
        private val NONE = setOf("ATOM", "NEAR", "TON", "XNO", "NIGHT")
        // Every non-EVM chain by its ticker.
        private val BY_TICKER = HwChain.entries.filter { it != EVM }.associateBy { it.ticker }
        /**
         * Tickers are upper-cased first: "btc" gives BTC, "atom" gives null, "usdc" gives EVM.
         */
        @JvmStatic
        fun ofTicker(t: String): HwChain? = when (val u = t.uppercase()) {
            in NONE -> null
            // Any other unmapped ticker is treated as EVM.
            else -> BY_TICKER[u] ?: EVM
        }
    }
}
