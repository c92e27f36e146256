package network.minutes.hardline.abi

import java.math.BigDecimal
import java.math.BigInteger

import network.minutes.hardline.crypto.Keccak

/** Turns what a person typed — hex bytes, ordinary amounts, `true`/`false`, an address that may carry
 *  an EIP-55 checksum, or a group written as JSON — into the exact [AbiValue] TELRPC must encode.
 *
 *  Every refusal is a [InputError] whose text is a sentence the wallet may show the user as it stands. */
object AbiInput {

    /** A refusal, carrying a sentence fit to show the user as-is. */
    class InputError(msg: String) : IllegalArgumentException(msg)

    /** The address check. Accepts ALL-lowercase, ALL-uppercase, or the correct EIP-55 mixed case.
     *  A mixed-case address whose case isn't right is refused: it was typed (or pasted) in error. */
    fun address(s: String): ByteArray {
        if (!s.matches(Regex("^0x[0-9a-fA-F]{40}$")))
            throw InputError("An address is 0x followed by 40 hex characters.")
        val hex = s.substring(2)
        /**
         * Only mixed case is checked against EIP-55. All-lowercase and all-uppercase text carries
         * no checksum, and neither does an address of digits only, since its two cases are equal.
         */
        if (hex != hex.lowercase() && hex != hex.uppercase() && checksum(hex.lowercase()) != hex)
            throw InputError("This address has a typing mistake (its checksum doesn't match).")
        return Hex.dec(s)
    }

    /** EIP-55 mixed case for 40 lowercase hex characters: each letter capitalised when the
     *  corresponding hex nibble of the address's keccak-256 is 8 or more. */
    fun checksum(lower: String): String {
        // The hash is taken over the 40 lowercase hex characters as ASCII text, not over the 20
        // address bytes.
        val digest = Keccak.k256(lower.toByteArray(Charsets.US_ASCII))
        return buildString {
            for (i in 0 until 40) {
                val c = lower[i]
                // Character i reads nibble i of the digest. An even i takes the high nibble of
                // byte i/2 and an odd i takes the low nibble, so i=5 reads the low nibble of byte
                // 2.
                val nib = (digest[i / 2].toInt() shr (if (i % 2 == 0) 4 else 0)) and 0xf
                append(if (c in 'a'..'f' && nib >= 8) c.uppercaseChar() else c)
            }
        }
    }

    /** Parse [text] into a value of [t]. [decimals], when given, moves the decimal point of a typed
     *  number; arrays and groups are typed as JSON. */
    fun parse(t: AbiType, text: String, decimals: Int? = null): AbiValue {
        val s = text.trim()
        return when (t) {
            is AbiType.UInt -> {
                val v = number(s, decimals)
                if (v.signum() < 0) throw InputError(t.canonical + " can't be negative.")
                // The value is non-negative here, so bitLength counts its significant bits. For
                // uint8, 255 has 8 bits and passes, while 256 has 9 and is refused.
                if (v.bitLength() > t.bits) throw InputError(
                    "Too big for " + t.canonical + ". The largest is "
                        + Format.units(BigInteger.ONE.shiftLeft(t.bits).subtract(BigInteger.ONE), null) + ".")
                AbiValue.Num(v)
            }
            is AbiType.Int -> {
                val v = number(s, decimals)
                // For int8 the top is 128, so the accepted range is -128..127.
                val top = BigInteger.ONE.shiftLeft(t.bits - 1)
                if (v < top.negate() || v >= top) throw InputError("Out of range for " + t.canonical + ".")
                AbiValue.Num(v)
            }
            AbiType.Address -> AbiValue.Addr(address(s))
            AbiType.Bool -> when (s.lowercase()) {
                "1", "yes", "true" -> AbiValue.Bool(true)
                "0", "no", "false" -> AbiValue.Bool(false)
                else -> throw InputError("Choose True or False.")
            }
            is AbiType.FixedBytes -> {
                val b = hex(s)
                if (b.size != t.size) throw InputError(
                    t.canonical + " needs exactly " + t.size + " bytes ("
                        + (t.size * 2) + " hex digits). This has " + b.size + ".")
                AbiValue.Bytes(b)
            }
            AbiType.Bytes -> AbiValue.Bytes(hex(s))
            // A string keeps the untrimmed text, so leading and trailing spaces are part of the
            // value.
            AbiType.Str -> AbiValue.Str(text)
            // Arrays and groups are written as JSON and walked by fromJson.
            is AbiType.Tuple, is AbiType.Array -> fromJson(t, try { MiniJson.parse(s) } catch (e: Exception) {
                throw InputError("That isn't a list TELRPC can read. Check the brackets, commas "
                    + "and quotes, then try again.")
            })
        }
    }

    /** Parse an already-structured answer. [o] is whatever [MiniJson] produced; a number arrives as a
     *  [MiniJson.Num] holding its ORIGINAL text, so a 20-decimal integer stays exact. */
    fun fromJson(t: AbiType, o: Any?): AbiValue = when (t) {
        is AbiType.Array -> {
            val list = o as? List<*> ?: throw InputError(t.canonical + " needs a list in [ ].")
            val n = t.length
            if (n != null && list.size != n)
                throw InputError(t.canonical + " needs exactly " + t.length + " items.")
            AbiValue.Arr(list.map { fromJson(t.elem, it) })
        }

        is AbiType.Tuple -> when (o) {
            is List<*> -> {
                if (o.size != t.components.size)
                    throw InputError("This group needs " + t.components.size + " values.")
                AbiValue.Tup(t.components.mapIndexed { i, c -> fromJson(c, o[i]) })
            }
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST") val m = o as Map<String, Any?>
                AbiValue.Tup(t.components.mapIndexed { i, c ->
                    val name = t.names[i] ?: throw InputError(
                        "This group has unnamed parts: use a list in [ ].")
                    if (!m.containsKey(name)) throw InputError("Missing \"$name\".")
                    fromJson(c, m[name])
                })
            }
            else -> throw InputError("This group needs [ ] or { }.")
        }

        // A JSON true/false is taken as is. Anything else is turned into text and parsed as if
        // typed, so "yes" or "0" are also accepted.
        AbiType.Bool -> when (o) {
            is Boolean -> AbiValue.Bool(o)
            else -> parse(t, "$o")
        }

        // Every other leaf is parsed from its text, just as if it had been typed.
        else -> parse(t, when (o) {
            is MiniJson.Num -> o.text                 // the digits themselves, never a converted form
            // An explicit JSON null, or an absent list item, is refused instead of becoming the
            // text "null".
            null -> throw InputError("A value is missing.")
            else -> o.toString()                      // strings, and any other leaf the walker surfaced
        })
    }

    private fun number(s: String, decimals: Int?): BigInteger {
        if (s.isEmpty()) throw InputError("Enter a number.")
        // Commas and underscores are dropped as digit separators, so "1,000_000" becomes 1000000.
        val t = s.replace(",", "").replace("_", "")
        // Hex input is a whole number as written: decimals are not applied to it, and only a
        // lowercase "0x" prefix is recognised.
        if (t.startsWith("0x") || t.startsWith("-0x")) {
            val neg = t.startsWith("-")
            val digits = t.removePrefix("-").removePrefix("0x")
            if (digits.isEmpty()) throw InputError("Enter a number.")
            val v = try { BigInteger(digits, 16) } catch (e: NumberFormatException) { throw InputError("That isn't a number.") }
            return if (neg) v.negate() else v
        }
        val dec = try { BigDecimal(t) } catch (e: NumberFormatException) { throw InputError("That isn't a number.") }

        // Move the decimal point by the given decimals, then demand an EXACT whole number.
        val scaled = if (decimals != null) dec.movePointRight(decimals) else dec
        // This fails only on a non-zero fraction, so "2.0" gives 2 but "2.5" is refused.
        return try { scaled.toBigIntegerExact() } catch (e: ArithmeticException) {
            throw InputError(if (decimals != null)
                "Too many decimal places. This uses " + decimals + "."
            else "Whole numbers only. Turn on \"With decimals\" for amounts like 1.5.")
        }
    }

    private fun hex(s: String): ByteArray = try { Hex.dec(s) } catch (e: Exception) {
        throw InputError("Use hex: 0x followed by pairs of 0-9 and a-f.")
    }
}
