package network.minutes.hardline.hlp

import android.content.Context
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.util.Locale

/**
 * Manual EVM-account sync: the user enters the account's nonce and fees (in gwei) and,
 * optionally, the balance in native units. The values are validated and stored in Prefs
 * as the account's sync state.
 */
object EvmManualSync {

    private const val GWEI_DECIMALS = 9

    /** "2" -> 2_000_000_000, "0.05" -> 50_000_000. null for anything that is not a
     *  non-negative decimal number; digits beyond wei precision are rounded down. */
    private fun gweiToWei(s: String): BigInteger? {
        val t = s.trim()
        if (t.isEmpty()) return null
        // BigDecimal also accepts exponent forms such as "2e0". Its NumberFormatException on other
        // input becomes null.
        val d = try { BigDecimal(t) } catch (e: Exception) { return null }
        if (d.signum() < 0) return null
        // For example, "0.0000000015" becomes 1.5 wei, which truncates to 1. After scale 0,
        // toBigIntegerExact cannot throw.
        return d.movePointRight(GWEI_DECIMALS).setScale(0, RoundingMode.DOWN).toBigIntegerExact()
    }

    /** Validate and store a manual EVM sync for [chainId] and the open wallet's address.
     *  Returns [Result.Ok], or [Result.Bad] with a message for the user. */
    fun apply(
        ctx: Context,
        chainId: Long,
        nonceStr: String,
        maxFeeGwei: String,
        prioGwei: String,
        balanceNative: String = "",
    ): Result {
        // The live session address wins, and the stored address is the fallback.
        val address = Session.address ?: Prefs.address(ctx)
            ?: return Result.Bad("Open your wallet first.")
        // Lowercasing makes the stored state independent of hex letter case.
        val addr = address.lowercase(Locale.ROOT)
        val nonce = nonceStr.trim().toLongOrNull()
            ?: return Result.Bad("Enter the nonce as a whole number, 0 or more.")
        // toLongOrNull accepts "-1", so the sign is checked separately.
        if (nonce < 0) return Result.Bad("Enter the nonce as a whole number, 0 or more.")
        val maxFee = gweiToWei(maxFeeGwei)
            ?: return Result.Bad("Enter the max fee in gwei, e.g. 2 or 0.05.")
        // "0" parses fine, so zero is rejected here rather than in gweiToWei.
        if (maxFee.signum() <= 0) return Result.Bad("The max fee must be greater than zero.")
        // Sanity ceiling of 100,000 gwei: a larger value is most likely a wei figure.
        if (maxFee > BigInteger.valueOf(100_000L).multiply(BigInteger.TEN.pow(GWEI_DECIMALS)))
            return Result.Bad("That max fee looks too high. Enter it in gwei (e.g. 2), not wei.")
        val prio = gweiToWei(prioGwei)
            ?: return Result.Bad("Enter the priority fee in gwei, e.g. 1.")
        if (prio.signum() < 0) return Result.Bad("The priority fee cannot be negative.")
        // A priority fee of 0 is allowed, and so is one equal to the max fee.
        if (prio > maxFee) return Result.Bad("The priority fee cannot be more than the max fee.")
        // This is epoch seconds, and the sync and balance share one timestamp.
        val now = System.currentTimeMillis() / 1000
        Prefs.setEvmSync(ctx, chainId, addr, nonce, maxFee.toString(10), prio.toString(10), now)
        // Optional balance in native units, stored as wei (18 decimals). Left blank,
        // no balance is stored.
        val balStr = balanceNative.trim()
        if (balStr.isNotEmpty()) {
            try {
                // For example, "1.5" becomes 1_500_000_000_000_000_000 wei. The sync is already
                // saved, so a bad balance never undoes it.
                val bal = BigDecimal(balStr)
                    .movePointRight(18).setScale(0, RoundingMode.DOWN).toBigIntegerExact()
                // A negative balance is dropped silently.
                if (bal.signum() >= 0)
                    Prefs.setEvmBalance(ctx, chainId, addr, bal.toString(10), now)
            } catch (e: Exception) { /* malformed balance: ignored, not a sync failure */ }
        }
        // Ok is returned even when the balance was ignored.
        return Result.Ok
    }

    sealed class Result {
        object Ok : Result()
        data class Bad(val message: String) : Result()
    }
}
