package network.minutes.hardline.hlp

import java.math.BigDecimal
import java.util.Locale

/**
 * What this install can say and cannot, about incoming payments.
 */
object ReceiveNotes {

    /** Canonical USDC on Solana. */
    const val SOL_USDC_MINT = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"

    /**
     * Assets that can be received but not sent. Keyed by "TICKER|Network" so
     * it cannot match an unrelated asset.
     */
    val RECEIVE_ONLY = setOf(
        "ATOM|Cosmos Hub",
        "XLM|Stellar",
        "XTZ|Tezos",
        "NEAR|NEAR",
        "TON|The Open Network",
    )

    /**
     * The ticker is uppercased, but the network must match exactly, including case.
     */
    fun receiveOnly(ticker: String, network: String): Boolean =
        "${ticker.uppercase()}|$network" in RECEIVE_ONLY

    /**
     * Like the two-argument form, but false once the 0x100 flag in [hlWarn]
     * reports Tron USDT as live.
     */
    fun tronTokensUnseen(ticker: String, network: String, hlWarn: Int): Boolean =
        !tronUsdtLive(hlWarn) && tronTokensUnseen(ticker, network)

    /** Like the two-argument form, but lifted by the 0x100 flag in [hlWarn]. */
    fun receiveOnly(ticker: String, network: String, hlWarn: Int): Boolean =
        receiveOnly(ticker, network) && (hlWarn and 0x100) == 0

    /** The raw predicate: the TRX row on Tron. */
    fun tronTokensUnseen(ticker: String, network: String): Boolean =
        network == "Tron" && ticker.equals("TRX", ignoreCase = true)

    /**
     * The smallest amount worth showing, per asset. Stablecoins and some native
     * coins get a cent; everything unlisted gets a much lower floor.
     */
    fun dustLimit(symbol: String): BigDecimal = when (symbol.uppercase()) {
        "BTC", "BNB", "ETH", "WBTC", "CBBTC", "WETH" -> BigDecimal("0.00001")
        "SOL", "LTC" -> BigDecimal("0.0001")
        "TRX", "POL", "ADA", "XRP", "DOGE" -> BigDecimal("0.01")
        "USDT", "USDC", "DAI" -> BigDecimal("0.01")
        else -> BigDecimal("0.000001")
    }

    /**
     * The address family this code reads for an asset, or null for receive-only
     * assets, Tron tokens other than TRX, and unknown networks.
     */
    fun familyOf(ticker: String, network: String, address: String): String? {
        // This uses the two-argument form, so the 0x100 flag does not lift receive-only here.
        if (receiveOnly(ticker, network) || (network == "Tron" && !ticker.equals("TRX", true))) return null
        return when (network) {
            "Bitcoin" -> "btc"
            "Litecoin" -> "ltc"
            "Dogecoin" -> "doge"
            "Solana" -> "sol"
            "XRP Ledger" -> "xrp"
            "Tron" -> "trx"
            "Cardano" -> "ada"
            else -> if (address.startsWith("0x") && address.length == 42) "evm" else null
        }
    }

    /** Decimal places of the chain's smallest unit, for the families we read. */
    fun nativeDecimals(family: String): Int? = when (family) {
        "btc", "ltc", "doge" -> 8
        "sol" -> 9
        "xrp", "trx", "ada" -> 6
        "evm" -> 18
        else -> null
    }

    /** True when the 0x100 flag is set. */
    fun tronUsdtLive(hlWarn: Int): Boolean = (hlWarn and 0x100) != 0

    /**
     * A transaction is dust when it is a receipt (never a send) and its value
     * is either absent, zero, or below the floor.
     */
    fun isDust(type: String, isReceive: Boolean, symbol: String, amount: BigDecimal?, hadValue: Boolean): Boolean {
        // Only receipts can be dust. A "send" type is never dust even when flagged as a receive.
        if (!isReceive || type == "send") return false
        // A receipt with no value shown is treated as dust.
        if (!hadValue) return true            // value was not presented => no proof it is money
        // A value that was present but could not be parsed is shown rather than hidden.
        if (amount == null) return false      // unparseable is not guessed about
        if (amount.signum() <= 0) return true
        // BigDecimal comparison ignores scale, so "0.010" is not below "0.01".
        return amount < dustLimit(symbol)
    }

    /** The memo or tag a network needs alongside the address. */
    enum class Memo { NONE, XRP_TAG, MEMO, TON_COMMENT }

    /**
     * Ticker and network must both match, so a same-named token on another chain needs no memo.
     */
    fun memo(ticker: String, network: String): Memo = when {
        ticker.equals("XRP", true) && network == "XRP Ledger" -> Memo.XRP_TAG
        ticker.equals("XLM", true) && network == "Stellar" -> Memo.MEMO
        ticker.equals("ATOM", true) && network == "Cosmos Hub" -> Memo.MEMO
        ticker.equals("TON", true) && network == "The Open Network" -> Memo.TON_COMMENT
        else -> Memo.NONE
    }
}
