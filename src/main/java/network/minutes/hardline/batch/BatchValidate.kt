package network.minutes.hardline.batch

import android.content.Context
import network.minutes.hardline.ui.RecipientPicker
import java.math.BigDecimal

/**
 * Validation of batch rows.
 *
 * Amounts are parsed without rounding; a value that needs more decimal places
 * than the asset has is an error, never a silent round. On UTXO networks an
 * amount below the dust floor is refused.
 */
object BatchValidate {

    /**
     * Limit on note length in UTF-16 chars, as counted by String.length.
     */
    const val MAX_NOTE = 80

    const val MAX_UTXO_PER_COIN = 20

    /**
     * Only plain digits with an optional dot part, each side 1 to 30 digits. Signs, exponents such
     * as 1e5, commas and a bare ".5" are refused here even though BigDecimal would parse some of
     * them.
     */
    private val AMOUNT = Regex("^[0-9]{1,30}(\\.[0-9]{1,30})?$")

    /**
     * Validate one row. Returns the first problem in plain words, or null.
     */
    fun check(row: Row, idx: Map<String, BatchNetworks.Net>): String? {
        // A problem already attached to the row comes first, so its message is never replaced.
        if (row.issue.isNotEmpty()) return row.issue
        val code = BatchNetworks.normalise(row.code)
        if (code.isEmpty()) return "Choose a network."
        // The echoed code is cut to 24 characters to keep the message short.
        val net = idx[code]
            ?: return "Unknown network \"" + row.code.take(24) +
                "\". Use a code from the format guide, for example base-usdc or btc."
        if (net.mode == BatchNetworks.Mode.UNAVAILABLE) {
            return net.label + " is not available in batch yet. Send it from the Send screen."
        }
        // A network with no family cannot be checked for addresses, so it is refused.
        val family = net.family ?: return net.label + " is not available in batch yet."

        val addr = row.address.trim()
        if (addr.isEmpty()) return "Enter the recipient's address."
        if (!RecipientPicker.validAddress(family, addr)) {
            return when (family) {
                "evm" -> "Not a valid address. Check every character; a mixed-case address must match its checksum."
                "btc" -> "Not a valid Bitcoin address (bc1, 1 or 3)."
                "ltc" -> "Not a valid Litecoin address (ltc1, L or M)."
                "doge" -> "Not a valid Dogecoin address (D)."
                else -> "Not a valid address for " + net.item.network + "."
            }
        }

        val amountProblem = amountProblem(net, row.amount)
        if (amountProblem != null) return amountProblem

        if (row.note.length > MAX_NOTE) {
            return "Keep the note to $MAX_NOTE characters."
        }
        // refuse control characters in the note
        for (ch in row.note) {
            // isISOControl also matches tab, newline and carriage return.
            if (ch.isISOControl()) return "The note has a hidden control character. Retype it."
        }
        return null
    }

    /** Check the amount text alone. */
    fun amountProblem(net: BatchNetworks.Net, amountIn: String): String? {
        val amt = amountIn.trim()
        if (amt.isEmpty()) return "Enter an amount."
        if (!AMOUNT.matches(amt)) {
            return "Write the amount as a plain number with a dot for decimals, for example 25.50."
        }
        val value = BigDecimal(amt)
        if (value.signum() <= 0) return "The amount must be more than zero."
        val decimals = net.item.decimals
        // Trailing zeros are not counted, so "1.500" needs only 1 place and passes on a 2-decimal
        // asset.
        val scale = value.stripTrailingZeros().scale()
        if (scale > decimals) {
            return net.item.symbol + " has at most " + decimals + " decimal places."
        }
        // Only UTXO networks are checked against a dust floor.
        if (net.mode == BatchNetworks.Mode.UTXO) {
            val base = try {
                // Scale is already within decimals, so no fraction is lost. At 8 decimals,
                // 0.00000546 becomes 546. A value beyond the Long range throws.
                value.movePointRight(decimals).longValueExact()
            } catch (e: ArithmeticException) {
                return "That amount is too large."
            }
            if (base < dustMin(net.code)) {
                // Turns the floor back into whole units for the message. At 8 decimals, 546
                // becomes 0.00000546.
                val min = BigDecimal(dustMin(net.code)).movePointLeft(decimals)
                return "Too small to send on " + net.item.network + ". The minimum is " +
                    fmt(min) + " " + net.item.symbol + "."
            }
        }
        return null
    }

    /** Minimum spendable amount in base units (dust floor). */
    fun dustMin(code: String): Long = when (code) {
        "doge" -> 1_000_000L
        else -> 546L
    }

    fun fmt(v: BigDecimal): String {
        var s = v.stripTrailingZeros()
        // Zero is written as "0" whatever its scale.
        if (s.signum() == 0) return "0"
        return s.toPlainString()
    }

    /** Index of networks by code. */
    fun index(ctx: android.content.Context): Map<String, BatchNetworks.Net> =
        BatchNetworks.all(ctx).associateBy { it.code }

    /**
     * Validate every row and find problems that only exist across the list,
     * such as too many payments on one coin network.
     *
     * Returns a map of row id to problem. Rows absent from the map are fine.
     */
    fun issues(ctx: android.content.Context, rows: List<Row>): Map<String, String> {
        val idx = index(ctx)
        val out = mutableMapOf<String, String>()
        for (row in rows) {
            val p = check(row, idx)
            if (p != null) out[row.id] = p
        }
        // Each coin network takes at most MAX_UTXO_PER_COIN payments per call;
        // rows past that limit are flagged unless they already have a problem.
        for (code in listOf("btc", "ltc", "doge")) {
            val inCoin = rows.filter { BatchNetworks.normalise(it.code) == code }
            // Rows are counted whatever their other problems, so an invalid row among the first
            // MAX_UTXO_PER_COIN still takes a slot.
            if (inCoin.size <= MAX_UTXO_PER_COIN) continue
            // Rows are kept in list order, and only the ones past the limit are flagged.
            for (r in inCoin.drop(MAX_UTXO_PER_COIN)) {
                if (!out.containsKey(r.id)) {
                    out[r.id] = "At most " + MAX_UTXO_PER_COIN + " " + code.uppercase() +
                        " payments fit in one call. Move the rest to another list."
                }
            }
        }
        return out
    }
}
