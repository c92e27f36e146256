/*
 * Turns decoded ABI values into display strings. `value` dispatches on the runtime kind of the
 * value and, for arrays and tuples, on its declared type, recursing into elements and components.
 * Numbers go through `units`, which scales by optional decimals and then inserts thousands
 * separators via `group`. Byte and address values go through `Hex.enc`, and `unixDate` renders a
 * UTC calendar date.
 */
package network.minutes.hardline.abi

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneOffset

object Format {
    private fun group(s: String): String {
        val neg = s.startsWith("-")
        val digits = s.removePrefix("-")
        val out = buildString {
            digits.forEachIndexed { i, c ->
                if (i > 0 && (digits.length - i) % 3 == 0) append(',')
                append(c)
            }
        }
        return (if (neg) "-" else "") + out
    }

    fun groupedAddress(a: ByteArray): String {
        // Drops the "0x" that `Hex.enc` adds, so the four-character chunks start on hex digits.
        val hex = Hex.enc(a).substring(2)
        return "0x" + hex.chunked(4).joinToString(" ")
    }

    fun shortAddress(a: ByteArray): String {
        val h = Hex.enc(a)
        return h.substring(0, 6) + "..." + h.substring(h.length - 4)
    }

    fun units(v: BigInteger, decimals: Int?, maxFraction: Int = 18): String {
        if (decimals == null || decimals == 0) return group(v.toString())
        // Example: v=1500000 with decimals=6 gives 1.5, and v=10000000 gives 1E+1 after stripping
        // trailing zeros.
        val bd = BigDecimal(v).movePointLeft(decimals).stripTrailingZeros()
        // A negative scale from `stripTrailingZeros` is clamped to 0, so 1E+1 prints as "10", and
        // fractions longer than `maxFraction` are truncated toward zero.
        val scale = minOf(maxOf(bd.scale(), 0), maxFraction)
        val plain = bd.setScale(scale, RoundingMode.DOWN).toPlainString()
        val neg = plain.startsWith("-")
        val body = plain.removePrefix("-")
        val dot = body.indexOf('.')
        val intPart = if (dot < 0) body else body.substring(0, dot)
        // The fraction part keeps its leading dot, so only the integer digits get grouped.
        val fracPart = if (dot < 0) "" else body.substring(dot)
        return (if (neg) "-" else "") + group(intPart) + fracPart
    }

    fun unixDate(unix: Long): String =
        Instant.ofEpochSecond(unix).atZone(ZoneOffset.UTC).toLocalDate().toString()

    /** Human rendering of a decoded value; token amounts pass `decimals` and render scaled. */
    fun value(t: AbiType, v: AbiValue, decimals: Int? = null): String = when {
        v is AbiValue.Num && t is AbiType.UInt -> units(v.v, decimals)
        v is AbiValue.Num -> units(v.v, decimals)
        v is AbiValue.Addr -> groupedAddress(v.bytes)
        v is AbiValue.Bool -> if (v.v) "Yes" else "No"
        v is AbiValue.Str -> v.v
        v is AbiValue.Bytes -> if (v.bytes.isEmpty()) "(empty)" else Hex.enc(v.bytes)
        v is AbiValue.Arr && t is AbiType.Array ->
            v.items.joinToString(", ", "[", "]") { value(t.elem, it) }
        v is AbiValue.Tup && t is AbiType.Tuple ->
            v.items.mapIndexed { i, x ->
                val n = t.names[i]
                (if (n != null) "$n: " else "") + value(t.components[i], x)
            }.joinToString(", ", "(", ")")
        else -> v.toString()
    }
}
