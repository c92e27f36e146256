package network.minutes.hardline.hlp

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/**
 * Every amount, reserve, and fee rule the send screens enforce, as pure functions of
 * the [AcctChains] snapshot.
 *
 * XLM: the max is the balance minus the live minimum balance minus the fee bid.
 * Creating an account needs at least 2 x base reserve; a memo ID needs a decimal u64.
 *
 * XTZ: the max is the balance minus the storage burn (250 mutez/byte) minus the fee
 * (plus the reveal fee while the key is unrevealed); sends are refused once the
 * validity window has run out.
 *
 * ATOM: the max is the balance minus the fee.
 *
 * TON: the max is the balance minus the fee reserve; frozen and unsupported wallets
 * cannot send at all. Bounce is ON only for a checked, active destination.
 */
object AcctRules {

    // NEAR protocol constants.
    val NEAR_STORAGE_PER_BYTE: BigInteger = BigInteger.TEN.pow(19)       // 10^19 yocto/byte
    /**
     * 182 bytes at 10^19 yocto per byte is 1.82 x 10^21 yocto.
     */
    val NEAR_NEW_IMPLICIT_MIN: BigInteger =
        BigInteger.valueOf(182L).multiply(NEAR_STORAGE_PER_BYTE)
    val TGAS: BigInteger = BigInteger.TEN.pow(12)                        // 10^12 gas/Tgas
    // Gas charged for one transfer (0.45 Tgas).
    val NEAR_TRANSFER_GAS: BigInteger = BigInteger.valueOf(450_000_000_000L)
    // TON fee estimates: a deployed wallet, and one that deploys with the transfer.
    val TON_FEE_EST: BigInteger = BigInteger.valueOf(3_000_000)
    val TON_FEE_EST_DEPLOY: BigInteger = BigInteger.valueOf(6_000_000)

    const val XLM_MEMO_MAX = 28
    const val ATOM_MEMO_MAX = 255
    const val TON_COMMENT_MAX = 120
    const val XTZ_BURN_PER_BYTE = 250L
    const val XTZ_BLOCK_MS = 6000L
    const val XTZ_REFUSE_BLOCKS = 570L
    const val XTZ_SYNC_AGE_BLOCKS = 2L   // slack taken off the refuse window
    const val VALID_FOR_S = 3600L
    val U64_MAX: BigInteger = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE)

    /** A send amount's result: OK -> dispatch possible; else a machine reason + limits.
     *  [max] is the highest amount that would pass. [min] is a floor when relevant. */
    data class Check(val ok: Boolean, val why: String = "", val max: BigInteger? = null,
                     val min: BigInteger? = null, val create: Boolean = false,
                     /** the amount passed, but the destination state was not checked. */
                     val warnUnchecked: Boolean = false)

    /** XLM send check; max = balance - minimum balance - fee bid. */
    fun xlm(stroops: BigInteger, s: AcctChains.XlmState): Check {
        if (!s.exists) return Check(false, "no_source")
        val create = xlmCreate(s)
        val cap = xlmMax(s)
        // The cap is checked before the creation floor, so an over-max amount reports "over" with
        // max even when it is also below the floor.
        if (stroops > cap) return Check(false, "over", max = cap, create = create)
        if (create && stroops < xlmCreateMin(s))
            return Check(false, "create_min", min = xlmCreateMin(s), create = true)
        return Check(true, create = create)
    }

    /**
     * An unchecked destination never counts as a creation, so create_min is not enforced for it.
     */
    fun xlmCreate(s: AcctChains.XlmState): Boolean = s.destChecked && !s.destExists

    fun xlmCreateMin(s: AcctChains.XlmState): BigInteger = s.baseReserve * BigInteger.valueOf(2L)

    fun xlmMax(s: AcctChains.XlmState): BigInteger =
        nonNeg(s.balance - s.minBalance - BigInteger.valueOf(s.feeBid))


    /** XLM MEMO_ID value: decimal u64. Null when empty or ill-formed. */
    fun xlmMemoId(s: String): BigInteger? {
        val t = s.trim()
        // A u64 has at most 20 decimal digits, so this bounds the parse; the exact upper limit is
        // still checked below.
        if (t.isEmpty() || t.length > 20 || t.any { it !in '0'..'9' }) return null
        val v = BigInteger(t)
        return if (v <= U64_MAX) v else null
    }

    /** Whether [memo] fits the chain's memo rules at all ("" always fits; TON is a
     *  comment memo and has no ID variant). */
    fun memoFits(chain: AcctChains.Chain, memo: String, memoId: Boolean = false): Boolean =
        when (chain) {
            // An empty ID memo fits, as does any decimal u64 from 0 up to U64_MAX.
            AcctChains.Chain.XLM -> if (memoId) memo.isEmpty() || xlmMemoId(memo) != null
                                    else utf8Len(memo) <= XLM_MEMO_MAX
            AcctChains.Chain.ATOM -> utf8Len(memo) <= ATOM_MEMO_MAX
            AcctChains.Chain.TON -> utf8Len(memo) <= TON_COMMENT_MAX
            else -> memo.isEmpty()
        }

    fun hasMemo(chain: AcctChains.Chain): Boolean =
        chain == AcctChains.Chain.XLM || chain == AcctChains.Chain.ATOM ||
                chain == AcctChains.Chain.TON

    /**
     * The memo confirmation step: a set memo is OK; with no memo it is REQUIRED when
     * [required], OK when [exchangeKind], else ASK.
     */
    fun memoStep(required: Boolean, memo: String, exchangeKind: Boolean): MemoStep {
        // A memo that is set wins even when a memo is required, and a required memo outranks
        // exchangeKind.
        if (memo.isNotEmpty()) return MemoStep.OK
        if (required) return MemoStep.REQUIRED
        return if (exchangeKind) MemoStep.OK else MemoStep.ASK
    }

    enum class MemoStep { REQUIRED, ASK, OK }

    /** NEAR transfer check for [yocto]. [kind] is the address kind; 1 marks a named
     *  account, which must already exist. */
    fun near(yocto: BigInteger, s: AcctChains.NearState, kind: Int): Check {
        if (!s.exists) return Check(false, "no_source")
        if (!s.fullAccess) return Check(false, "no_key")
        val cap = nearMax(s)
        if (yocto > cap) return Check(false, "over", max = cap)
        // An unchecked destination passes with a warning, and the named-account and
        // implicit-minimum rules below are skipped.
        if (!s.destChecked) return Check(true, warnUnchecked = true)
        if (!s.destExists) {
            if (kind == 1) return Check(false, "named_missing")
            if (yocto < NEAR_NEW_IMPLICIT_MIN) return Check(false, "implicit_min", min = NEAR_NEW_IMPLICIT_MIN)
        }
        return Check(true)
    }

    fun nearFee(s: AcctChains.NearState): BigInteger = NEAR_TRANSFER_GAS * s.gasPrice

    fun nearMax(s: AcctChains.NearState): BigInteger = nonNeg(s.balance - nearReserve(s))

    /** Locked storage reserve + one Tgas of headroom for the transfer's own fee. */
    fun nearReserve(s: AcctChains.NearState): BigInteger =
        s.storageUsage * NEAR_STORAGE_PER_BYTE + TGAS * s.gasPrice

    /** "1.25" at [decimals] -> smallest units. Null when not a positive finite number. */
    fun toBase(text: String, decimals: Int): BigInteger? {
        val bd = try {
            // For example, "1.25" at 6 decimals gives 1250000. "0.0000001" at 6, "NaN" or text
            // that does not parse throws and yields null.
            BigDecimal(text.trim()).movePointRight(decimals)
                .setScale(0, RoundingMode.UNNECESSARY)   // throws on fractional dust
                .toBigIntegerExact()
        } catch (_: Exception) { return null }
        // Zero and negative amounts are rejected as well as malformed ones.
        return if (bd.signum() > 0) bd else null
    }

    fun fmt(units: BigInteger, decimals: Int): String =
        BigDecimal(units).movePointLeft(decimals).stripTrailingZeros().toPlainString()

    /**
     * Max values floor at zero, so a balance below its reserve yields max 0 instead of a negative
     * number.
     */
    private fun nonNeg(v: BigInteger) = if (v.signum() < 0) BigInteger.ZERO else v

    /** ATOM spendable max: balance minus the transaction fee. */
    fun atom(uatom: BigInteger, s: AcctChains.AtomState): Check {
        if (!s.exists) return Check(false, "no_source")
        if (uatom > atomMax(s)) return Check(false, "over", max = atomMax(s))
        return Check(true)
    }

    fun atomMax(s: AcctChains.AtomState): BigInteger = nonNeg(s.balance - s.fee)

    /** Nothing spendable. */
    fun empty(s: AcctChains.State): Boolean = when (s) {
        is AcctChains.XlmState -> !s.exists
        is AcctChains.AtomState -> !s.exists || s.balance.signum() == 0
        is AcctChains.NearState -> !s.exists || s.balance.signum() == 0
        is AcctChains.TonState ->
            !s.frozen && !s.unsupported && (!s.hasBalance || s.balance.signum() == 0)
        is AcctChains.XtzState -> !s.allocated || s.balance.signum() == 0
    }

    /** TON fee estimate for a transfer from [s]; higher while the wallet is not deployed. */
    fun tonFeeEstimate(s: AcctChains.TonState): BigInteger =
        if (s.deployed) TON_FEE_EST else TON_FEE_EST_DEPLOY

    /** TON bounce mode: ON only for a checked, active destination. */
    fun tonBounce(s: AcctChains.TonState): Boolean = s.destChecked && s.destActive

    /** TON spendable max: the wallet's balance minus the fee reserve. */
    fun tonMax(s: AcctChains.TonState): BigInteger = nonNeg(s.balance - s.feeReserve)

    /** Freeze state gates sending outright; unsupported wallets send nothing;
     *  otherwise drainable against the fee reserve. */
    fun ton(nanoton: BigInteger, s: AcctChains.TonState): Check {
        if (s.frozen) return Check(false, "frozen")
        if (s.unsupported) return Check(false, "unsupported")
        // A wallet without a known balance is treated like an empty source.
        if (!s.hasBalance || s.balance.signum() == 0) return Check(false, "no_source")
        // The third positional parameter of Check is max, so this passes the cap as max and leaves
        // min null.
        if (nanoton > tonMax(s)) return Check(false, "over", tonMax(s))
        return Check(true)
    }

    /** Operation fee, plus the reveal fee while the key is unrevealed. */
    fun xtzFees(s: AcctChains.XtzState): Long =
        s.fee + if (s.revealed) 0L else (s.revealFee ?: 0L)

    /** Storage burn: 250 mutez per byte. */
    fun xtzBurn(s: AcctChains.XtzState): Long = s.storage * XTZ_BURN_PER_BYTE

    /** Whole minutes left before sends are refused, [clockMs] after the start. */
    fun xtzMinutesLeft(clockMs: Long): Long {
        // At clockMs 0 this is (570 - 2) * 6000 = 3,408,000 ms, which gives 56 whole minutes. A
        // negative clock is treated as 0 so the window can never grow past that.
        val left = (XTZ_REFUSE_BLOCKS - XTZ_SYNC_AGE_BLOCKS) * XTZ_BLOCK_MS - maxOf(0L, clockMs)
        // Integer division truncates, so 59,999 ms left gives 0 minutes and xtz then refuses the
        // send.
        return if (left <= 0L) 0L else left / 60000L
    }

    fun xtz(mutez: BigInteger, s: AcctChains.XtzState, clockMs: Long): Check {
        // Expiry is checked first, so a stale snapshot reports "expired" even when the balance
        // check would also fail.
        if (xtzMinutesLeft(clockMs) <= 0L) return Check(false, "expired")
        if (!s.allocated || s.balance.signum() == 0) return Check(false, "no_source")
        if (mutez > xtzMax(s)) return Check(false, "over", max = xtzMax(s))
        return Check(true)
    }

    fun xtzMax(s: AcctChains.XtzState): BigInteger =
        nonNeg(s.balance - BigInteger.valueOf(xtzBurn(s) + xtzFees(s)))

    /**
     * This counts bytes rather than characters, so "é" counts as 2 toward the memo limits.
     */
    fun utf8Len(s: String): Int = s.toByteArray(Charsets.UTF_8).size

}
