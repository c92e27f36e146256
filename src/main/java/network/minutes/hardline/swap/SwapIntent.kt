package network.minutes.hardline.swap

import java.math.BigInteger

/**
 * A swap-related action the user confirmed, fixed at build time.
 *
 * The constructors reject malformed shapes; nothing here reaches a router.
 */
sealed class SwapIntent {

    abstract val chain: SwapChains.Chain

    /** The address-list version this intent was built under. */
    abstract val listVersion: Int

    /** An exact-input swap, one-hop or two-hop through [mid]. */
    data class Swap(
        override val chain: SwapChains.Chain,
        override val listVersion: Int,
        val tokenIn: TokenRef,
        val tokenOut: TokenRef,
        /** Fee tier; must be one of [QuoteRequest.FEE_TIERS]. */
        val fee1: Int,
        /** The middle hop and second fee; both set or both absent. Absent is one-hop. */
        val mid: Int? = null,
        val fee2: Int? = null,
        val amountIn: BigInteger,
        val minGross: BigInteger,
        val deadline: Long,
        /** The fees config version. */
        val feeVer: Int,
        /** Optional 20-byte recipient. */
        val recipient: ByteArray? = null,
    ) : SwapIntent() {
        init {
            require(fee1 in QuoteRequest.FEE_TIERS) { "fee tier" }
            // Setting only one of mid and fee2 fails here, so a half-built two-hop swap cannot be
            // constructed.
            require((mid == null) == (fee2 == null)) { "two-hop needs both a middle token and a second fee" }
            // The check above already ties fee2 to mid, so fee2 needs a tier check only when
            // present.
            if (fee2 != null) require(fee2 in QuoteRequest.FEE_TIERS) { "fee tier 2" }
            require(tokenIn != tokenOut) { "same token" }
            // Zero fails for both amounts, not only negatives.
            require(amountIn.signum() > 0 && minGross.signum() > 0) { "amounts must be positive" }
            // The deadline must fit in an unsigned 32-bit value and zero is rejected, so 1 to
            // 4294967295 are accepted.
            require(deadline in 1L..0xffff_ffffL) { "deadline" }
            if (recipient != null) require(recipient.size == 20) { "recipient must be 20 bytes" }
        }
    }

    /** Wraps [amount] of the native coin, or unwraps it when [unwrap] is set. */
    data class Wrap(
        override val chain: SwapChains.Chain,
        override val listVersion: Int,
        val unwrap: Boolean,
        val amount: BigInteger,
    ) : SwapIntent() {
        init { require(amount.signum() > 0) { "amount must be positive" } }
    }

    /** An approval of [amount] on a non-native [token]. */
    data class Approve(
        override val chain: SwapChains.Chain,
        override val listVersion: Int,
        val token: TokenRef,
        val amount: BigInteger?,
    ) : SwapIntent() {
        /**
         * Only the token is checked; amount may be null and has no range check.
         */
        init { require(token != TokenRef.Native) { "a native coin needs no approval" } }
    }
}
