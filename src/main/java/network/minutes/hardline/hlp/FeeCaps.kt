package network.minutes.hardline.hlp

// Fee/amount safety caps. Each function returns TRUE when the value is SAFE
// (acceptable); risky/unparseable values return FALSE.
object FeeCaps {
    /**
     * The caps are inclusive limits. highVsAmount does not follow TRUE-means-safe: TRUE flags a
     * fee above a tenth of the amount, e.g. fee 11 on amount 100 (110 > 100), while fee 10 gives
     * 100 and does not.
     */
    const val MAX_ATOM_FEE = 200_000L
    const val MAX_ATOM_GAS = 1_000_000L
    const val MAX_BTC_FEE = 500_000L
    const val MAX_BTC_FEE_RATE = 500L
    const val MAX_XLM_FEE = 1_000_000L
    const val MAX_XRP_FEE_DROPS = 100_000L
    const val MAX_XTZ_FEE = 100_000L
    const val MAX_XTZ_GAS = 100_000L
    const val MAX_XTZ_STORAGE = 1_000L

    /** Chains whose fee is capped at [MAX_LEGACY_TIER_FEE_WEI]: Ethereum, Base,
     *  Arbitrum, Optimism, Polygon, BNB, Avalanche, Linea, Blast, Gnosis and chain 869. */
    @JvmField
    val LEGACY_EVM_CHAINS: Set<Long> = setOf(
        1L, 8453L, 42161L, 10L,
        137L, 56L, 43114L, 59144L,
        81457L, 100L, 869L)

    /** 5 gwei ceiling for a legacy-chain maxFeePerGas. */
    @JvmField
    val MAX_LEGACY_TIER_FEE_WEI: java.math.BigInteger = java.math.BigInteger.valueOf(5_000_000_000L)

    /** TRUE when both are positive and the fee is more than a tenth of the amount. */
    @JvmStatic
    fun highVsAmount(fee: java.math.BigInteger, amount: java.math.BigInteger) =
        amount.signum() > 0 && fee.signum() > 0 &&
            fee.multiply(java.math.BigInteger.TEN) > amount

    /** Long × Long overload of [highVsAmount]. */
    @JvmStatic
    fun highVsAmount(fee: Long, amount: Long) =
        highVsAmount(java.math.BigInteger.valueOf(fee), java.math.BigInteger.valueOf(amount))

    /** BigDecimal twin of [highVsAmount]. */
    @JvmStatic
    fun highVsAmount(fee: java.math.BigDecimal, amount: java.math.BigDecimal) =
        amount.signum() > 0 && fee.signum() > 0 &&
            fee.multiply(java.math.BigDecimal.TEN) > amount

    /** 0 <= fee <= MAX_ATOM_FEE && 0 <= gas <= MAX_ATOM_GAS. */
    @JvmStatic
    fun atomOk(fee: java.math.BigInteger, gas: Long) =
        fee.signum() >= 0 && fee <= java.math.BigInteger.valueOf(MAX_ATOM_FEE) &&
            gas in 0..MAX_ATOM_GAS

    /**
     * A zero BTC fee passes, while the rate check below starts at 1.
     */
    @JvmStatic
    fun btcFeeOk(fee: Long) = fee in 0..MAX_BTC_FEE

    @JvmStatic
    fun btcFeeRateOk(rate: Long) = rate in 1..MAX_BTC_FEE_RATE

    /** EVM 8008 form: maxFeePerGas parseable, > 0, and on legacy chains at most
     *  [MAX_LEGACY_TIER_FEE_WEI]. TRUE = safe to sign. */
    @JvmStatic
    fun evm8008Ok(chainId: Long, maxFeeWei: String): Boolean {
        // Unparseable text counts as unsafe.
        val fee = maxFeeWei.toBigIntegerOrNull() ?: return false
        if (fee.signum() <= 0) return false
        // Non-legacy chains need only a positive fee, with no upper bound. On a legacy chain
        // 5_000_000_000 wei passes and 5_000_000_001 fails.
        return chainId !in LEGACY_EVM_CHAINS || fee <= MAX_LEGACY_TIER_FEE_WEI
    }

    @JvmStatic
    fun xlmFeeOk(fee: Long) = fee in 0..MAX_XLM_FEE

    /**
     * Zero drops fails here, unlike the XLM check where zero passes.
     */
    @JvmStatic
    fun xrpFeeOk(fee: Long) = fee in 1..MAX_XRP_FEE_DROPS

    /** fee/gas/storage within their caps; the optional extra fee/gas, when
     *  present, within 0..cap. TRUE = safe. */
    @JvmStatic
    fun xtzOk(fee: Long, gas: Long, storage: Long,
              extraFee: Long?, extraGas: Long?): Boolean {
        // Any one value out of range rejects the whole set.
        if (fee !in 0..MAX_XTZ_FEE || gas !in 0..MAX_XTZ_GAS ||
            storage !in 0..MAX_XTZ_STORAGE) return false
        // A null extra value is skipped, and a present one must lie within 0..cap.
        if (extraFee != null && extraFee !in 0L..MAX_XTZ_FEE step 1) return false
        if (extraGas != null && extraGas !in 0L..MAX_XTZ_GAS step 1) return false
        return true
    }
}
