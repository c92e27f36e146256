/*
 * Judges a send destination before it is sent, using two fixed tables of burn addresses and
 * non-EVM token addresses. check runs its tests in a fixed order and returns the first verdict
 * that matches, together with a token symbol when there is one. refusal then turns a refusing
 * verdict into a title and an explanation.
 */
package network.minutes.hardline.hlp

/**
 * Last-line checks on a send destination: refuses burn addresses, swap routers and
 * token contracts as payees, and notes when the payee is the user's own address.
 */
object PayeeGuard {

    enum class Verdict { OK, TOKEN_CONTRACT, BURN, ROUTER, OWN }

    /** Burn/dead addresses per family. EVM entries are lowercase; [isBurn]
     *  lowercases EVM payees before matching. */
    private val BURN = mapOf(
        "evm" to setOf(
            "0x0000000000000000000000000000000000000000",
            "0x000000000000000000000000000000000000dead",
            "0xdead000000000000000042069420694206942069",
            "0x0000000000000000000000000000000000000001",
        ),
        "btc" to setOf(
            "1BitcoinEaterAddressDontSendf59kuE",
            "1111111111111111111114oLvT2",
        ),
        "trx" to setOf(
            "T9yD14Nj9j7xAB4dbGeiX9h8unkKHxuWwb",
        ),
        "sol" to setOf(
            "1nc1nerator11111111111111111111111111111111",
            "11111111111111111111111111111111",
        ),
        "xrp" to setOf(
            "rrrrrrrrrrrrrrrrrrrrrhoLvTp",
            "rrrrrrrrrrrrrrrrrrrrBZbvji",
            "rrrrrrrrrrrrrrrrrNAMEtxvNvQ",
            "rrrrrrrrrrrrrrrrrrrn5RM1rHd",
        ),
    )

    /** Well-known non-EVM token addresses per family, mapped to their symbols. */
    private val NON_EVM_TOKENS = mapOf(
        "sol" to mapOf(
            "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v" to "USDC",
        ),
    )

    /**
     * First match wins, so a burn address outranks a router or token match, and any refusal
     * outranks OWN. For example, an own address that is also listed in routers returns ROUTER.
     */
    fun check(
        family: String,
        payee: String,
        tokenSymbol: (String) -> String?,
        routers: Collection<String>,
        isOwn: Boolean,
    ): Pair<Verdict, String?> {
        // The trimmed payee is used for every match below, so surrounding whitespace never hides a
        // match.
        val p = payee.trim()
        if (isBurn(family, p)) return Verdict.BURN to null
        if (family == "evm") {
            if (routers.any { it.equals(p, true) }) return Verdict.ROUTER to null
            tokenSymbol(p)?.let { return Verdict.TOKEN_CONTRACT to it }
        } else {
            // This lookup is exact and case-sensitive, and a family with no table entry never
            // yields TOKEN_CONTRACT here.
            NON_EVM_TOKENS[family]?.get(p)?.let { return Verdict.TOKEN_CONTRACT to it }
        }
        if (isOwn) return Verdict.OWN to null
        return Verdict.OK to null
    }

    fun isBurn(family: String, payee: String): Boolean =
        BURN[family]?.let {
            // A family missing from BURN gives false. Non-EVM payees must match case exactly.
            if (family == "evm") it.contains(payee.lowercase()) else it.contains(payee)
        } ?: false

    /**
     * OK and OWN give null, so only BURN, ROUTER and TOKEN_CONTRACT produce a refusal. A null
     * symbol is shown as "token".
     */
    fun refusal(v: Verdict, symbol: String?): Pair<String, String>? = when (v) {
        Verdict.TOKEN_CONTRACT -> "This is the ${symbol ?: "token"} token's own address" to
            "Coins sent to a token contract are lost. Ask the recipient for their wallet address, not the token's."
        Verdict.BURN -> "Nobody can receive at this address" to
            "Coins sent here can never be moved again. Check the address with the recipient."
        Verdict.ROUTER -> "This is Uniswap's swap contract" to
            "Coins sent to it directly are lost. To swap coins, use the Swap tab."
        else -> null
    }
}
