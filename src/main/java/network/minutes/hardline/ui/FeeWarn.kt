package network.minutes.hardline.ui

import android.app.Activity
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import network.minutes.hardline.R
import network.minutes.hardline.hlp.FeeCaps
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

/**
 * The gate before a review whose network fee is large next to the amount (more than a tenth of
 * it, as FeeCaps.highVsAmount counts): a sheet names the fee and its share and asks first; going
 * on hands the review a note that says the same. A fee within a tenth goes straight on, with no
 * note. Fee and amount are in the same unit: base units, or whole coins for the BigDecimal shape.
 */
object FeeWarn {

    /** The fee's share of the amount in whole percent (rounded up), or null when it needs no warning. */
    fun share(fee: BigDecimal, amount: BigDecimal): Int? {
        if (!FeeCaps.highVsAmount(fee, amount)) return null
        // At or above the amount the share is said as "more than the amount", so 100 caps it.
        if (fee >= amount) return 100
        return fee.multiply(BigDecimal(100)).divide(amount, 0, RoundingMode.UP).toInt()
    }

    fun gate(a: Activity, fee: BigDecimal, amount: BigDecimal, feeText: String, go: (List<ConfirmSend.Note>) -> Unit) {
        val pct = share(fee, amount) ?: return go(emptyList())
        val body = if (pct >= 100) a.getString(R.string.fee35_wrong, feeText)
            else a.getString(R.string.fee35_body, feeText, pct)
        Sheet.confirm(a, a.getString(R.string.fee35_title), body, a.getString(R.string.fee35_yes)) {
            go(listOf(ConfirmSend.Note(a.getString(R.string.fee35_note, feeText), Tok.WARN)))
        }
    }

    fun gate(a: Activity, fee: BigInteger, amount: BigInteger, feeText: String, go: (List<ConfirmSend.Note>) -> Unit) =
        gate(a, BigDecimal(fee), BigDecimal(amount), feeText, go)

    /** Satoshi shape: the notes come as their texts. */
    fun gate(a: Activity, fee: Long, amount: Long, feeText: String, go: (List<String>) -> Unit) =
        gate(a, BigDecimal(fee), BigDecimal(amount), feeText) { notes -> go(notes.map { it.text }) }
}
