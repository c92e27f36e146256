package network.minutes.hardline.hlp

/**
 * Routing tables and checks that decide how a code's balance is synced.
 */
object CodeRoute {
    // Codes that are synced by code.
    val SYNC_CHAIN_CODES =
        setOf("01", "13", "14", "10", "12", "16", "11", "18", "19", "20", "21", "22", "15", "52", "53")

    // EVM chain ids that are synced by chain id.
    val EVM_SYNC_CHAIN_IDS = setOf(
        1L, 8453L, 42161L, 10L, 137L, 56L, 43114L, 100L, 59144L, 81457L, 869L, 4663L,
        143L, 999L, 5042L, 9745L, 57073L,
        196L, 5000L, 42220L, 480L, 146L,
        130L, 80094L, 747474L, 1329L, 324L, 534352L,
        4326L, 8217L, 252L, 2741L, 1868L, 25L, 14L, 2818L,
    )

    /**
     * Balance fetch by code: true only for USDC/ETH on Base, NIGHT on Midnight and ADA on Cardano
     * (code compared case-insensitively).
     */
    fun balanceByCode(code: String?, origin: String?): Boolean =
        when (code?.uppercase()) {
            "USDC", "ETH" -> origin == "Base"
            "NIGHT" -> origin == "Midnight"
            "ADA" -> origin == "Cardano"
            else -> false
        }

    /** True when the chain id is in [EVM_SYNC_CHAIN_IDS]. */
    fun evmSyncByCode(chainId: Long): Boolean = chainId in EVM_SYNC_CHAIN_IDS

    /** Scan only when both conditions hold. */
    fun scanFirst(keysProvenPresent: Boolean, tierPending: Boolean): Boolean = keysProvenPresent && tierPending

    /**
     * A null code never matches. The match is exact and case-sensitive, unlike balanceByCode(),
     * which uppercases the code first.
     */
    fun syncByCode(code: String?): Boolean = code != null && code in SYNC_CHAIN_CODES
}
