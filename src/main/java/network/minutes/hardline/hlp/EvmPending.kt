package network.minutes.hardline.hlp

/**
 * Policy for offering to settle an outbound EVM spend that the app has not seen complete.
 */
object EvmPending {

    @JvmField
    val SETTLED = setOf(
        "nonce-fixed", "resend-exhausted", "no-credit", "maintenance", "replaced", "mismatch",
        "sol-stale", "acct-stale", "landed"
    )

    /**
     * 1_209_600_000 ms.
     */
    const val UNTIL_MS = 14L * 24 * 3600 * 1000   // offer stops this long after the credit

    /**
     * 300_000 ms.
     */
    const val AFTER_MS = 5L * 60 * 1000           // offer starts this long after the credit

    enum class Offer { NONE, OFFER, LANDED }

    /**
     * Does an outbound spend appear to have landed? True when the reported nonce
     * [recvNonce] is past [creditNonce] and the reading [nonceTs] was taken at or after
     * [creditAt].
     */
    @JvmStatic
    fun landed(
        creditAt: Long,
        creditNonce: Long,
        recvNonce: Long,
        nonceTs: Long,
    ): Boolean = recvNonce >= 0 && nonceTs > 0 && nonceTs >= creditAt && recvNonce > creditNonce

    /**
     * Should the Home screen offer "settle this"? NONE for a settled status or when
     * [procDone] is set; LANDED when [landed] holds; OFFER when the credit's age
     * (`now - creditAt`) lies between [AFTER_MS] and [UNTIL_MS].
     */
    @JvmStatic
    fun offer(
        status: String,
        creditAt: Long,
        now: Long,
        procDone: Boolean,
        creditNonce: Long,
        recvNonce: Long,
        nonceTs: Long,
    ): Offer {
        if (status in SETTLED) return Offer.NONE
        if (procDone) return Offer.NONE
        // This runs before the age window, so LANDED can be returned at any age. It is only
        // reached for unsettled, unprocessed entries.
        if (landed(creditAt, creditNonce, recvNonce, nonceTs)) return Offer.LANDED
        val ageMs = now - creditAt
        // Both bounds are inclusive, so an age of exactly 300_000 ms gives OFFER. A creditAt of 0
        // or less never gets an offer.
        if (creditAt <= 0 || ageMs < AFTER_MS || ageMs > UNTIL_MS) return Offer.NONE
        return Offer.OFFER
    }

    /**
     * True for a credit with status "included" whose [creditAt] is before [cutoffMs].
     */
    @JvmStatic
    fun readFirst(
        status: String,
        cutoffMs: Long,
        creditAt: Long,
    ): Boolean = (status == "included") && (creditAt < cutoffMs)

    /**
     * Sync state recorded when a spend is replaced: "nonce-fixed" becomes "landed",
     * every other state is carried over.
     */
    @JvmStatic
    fun replacementOutcome(state: String): String = when (state) {
        "nonce-fixed" -> "landed"
        else -> state
    }

    /**
     * The nonces still waiting: when [minNonce] is 0 or more, nonces below it are dropped.
     * The result is de-duplicated and sorted ascending.
     */
    @JvmStatic
    fun waiting(nonces: List<Long>, minNonce: Long): List<Long> =
        nonces.filter { !(minNonce >= 0 && it < minNonce) }.distinct().sorted()
}
