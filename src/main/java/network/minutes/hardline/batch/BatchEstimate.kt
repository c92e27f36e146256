package network.minutes.hardline.batch

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.SendKind

/**
 * Time and size estimates for a batch send. These only change a wording the user
 * sees, never a transaction.
 */
object BatchEstimate {

    const val GAP_SECS = 6

    const val SETUP_SECS = 25

    const val UTXO_FRAME_MAX = 999

    /** Encoder estimate for a call of [size] characters plus the setup time. */
    fun callSecs(size: Int): Int = Hlp.estSeconds(size) + SETUP_SECS

    /** Radio digit upper bound for a transaction of [bytes]: ceil(bytes x 2.40824) + 17. */
    fun digitsForBytes(bytes: Int): Int {
        // For example, 122 bytes gives ceil(293.805) = 294, plus 17 = 311.
        val millis = Math.ceil(bytes.toDouble() * 2.40824).toInt()
        return millis + 17
    }

    /** A worst case coarse duration, always rounded up. */
    fun duration(seconds: Int): String = when {
        // Rounds up to tens, so 61 gives 70 and 89 gives 90.
        seconds < 90 -> "about ${((seconds + 9) / 10) * 10} s"          // under 90 s: tens of seconds
        seconds < 3600 -> "about ${(seconds + 59) / 60} min"
        else -> {
            val h = (seconds + 59) / 60 / 60
            // For example, 3661 s gives 1 h 2 min.
            val m = (seconds + 59) / 60 % 60
            "about $h h $m min"
        }
    }

    /** Estimated EVM signed tx bytes for a recipient of [kind] (a signed native frame is
     *  about 122 bytes, a signed ERC-20 transfer about 184) — not settings-dependent. */
    fun evmBytes(kind: SendKind): Int = if (kind == SendKind.ERC20) 184 else 122

    /** Decimal string of [units] at [decimals], rounded up to at most [maxDigits] fractional digits. */
    fun fmtUnits(units: BigInteger, decimals: Int, maxDigits: Int = 8): String {
        // UP rounds away from zero. For example, 123456789012 units at 18 decimals gives
        // 0.00000013.
        val d = BigDecimal(units).movePointLeft(decimals).setScale(minOf(decimals, maxDigits), RoundingMode.UP)
        return BatchValidate.fmt(d)
    }

    /**
     * Estimated signed size of one BTC transaction for [own.coin] spending [inputs]
     * outpoints to [addrs] plus a single change output.
     */
    fun utxoBytes(own: UtxoOwn.Own, addrs: List<String>, inputs: Int): Int {
        val inputSize = if (own.coin.segwit) 149 else 148
        var outputs = 0
        for (a in addrs) {
            // 8-byte value + 1-byte length; 34 when the script cannot be built
            outputs += 9 + try { BtcTx.addressToScriptPubKey(own.coin, a).size } catch (e: Exception) { 34 }
        }
        // The change script has no fallback, so a bad own address throws.
        outputs += 9 + BtcTx.addressToScriptPubKey(own.coin, own.addr).size   // change
        var witness = 0
        if (own.coin.segwit) witness = 2
        // With 22-byte scripts each output is 31 bytes. One segwit input, two recipients and
        // change give 149+2+5+1+93+4 = 254.
        return inputs * inputSize + witness + 5 + 1 + outputs + 4
    }
}
