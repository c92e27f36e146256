package network.minutes.hardline.hlp

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/**
 * The top-up dial call (CC 87) and the parsing of its result.
 */
object TopUpCall {

    const val CC = "87"
    const val MARKER = "8003"
    const val DEPOSIT = "0x5DF13196974B03f2a103a6cFE2E7a42fEdBdBe71"
    const val CAP = 128
    /**
     * 1,800,000 ms is 30 minutes.
     */
    const val WINDOW_MS = 1_800_000L

    /** A supported chain: its USDC contract, and whether bare ETH is accepted on it. */
    data class Net(val chainId: Long, val name: String, val usdc: String, val eth: Boolean)

    // Polygon takes USDC only.
    val NETS = listOf(
        Net(8453L, "Base", "0x833589fCD6eDb6E08f4c7C32D4f71b54bdA02913", true),
        Net(1L, "Ethereum", "0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48", true),
        Net(42161L, "Arbitrum One", "0xaf88d065e77c8cC2239327C5EDb3A432268e5831", true),
        Net(10L, "Optimism", "0x0b2C639c533813f4Aa9D7837CAf62653d097Ff85", true),
        Net(137L, "Polygon", "0x3c499c542cEF5E3811e1192ce70d8cC03d5c3359", false),
    )

    const val MIN_CENTS = 500
    const val MAX_CENTS = 50_000

    fun net(chainId: Long): Net? = NETS.firstOrNull { it.chainId == chainId }

    /** Whether this asset on that chain can be used for a top-up. */
    @JvmStatic
    fun accepted(chainId: Long, symbol: String, contract: String?): Boolean {
        val net = net(chainId) ?: return false
        return when (symbol.uppercase()) {
            "USDC" -> contract != null && contract.equals(net.usdc, ignoreCase = true)
            "ETH" -> net.eth && contract == null
            else -> false
        }
    }

    /**
     * An empty or default amount becomes the default for the new asset;
     * any other amount is kept.
     */
    @JvmStatic
    fun amountAfterSwitch(current: String, isEth: Boolean): String {
        val trimmed = current.trim()
        // Only the exact defaults are replaced, so a typed "5" survives a switch. When kept, the
        // untrimmed input is returned.
        return if (trimmed.isEmpty() || trimmed == "5.00" || trimmed == "0.002") defaultAmount(isEth)
        else current
    }

    @JvmStatic
    fun defaultAmount(isEth: Boolean): String = if (isEth) DEFAULT_ETH else DEFAULT_USDC

    const val DEFAULT_USDC = "5.00"
    const val DEFAULT_ETH = "0.002"

    /** null when the amount isn't a whole number of cents or doesn't fit an Int. */
    @JvmStatic
    fun usdcCents(amount: BigDecimal): Int? = try {
        // "12.34" gives 1234. "12.345" throws under UNNECESSARY and yields null.
        amount.movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).intValueExact()
    } catch (_: ArithmeticException) { null }

    @JvmStatic
    fun usdcAmountOk(amount: BigDecimal): Boolean {
        val s = amount.stripTrailingZeros()
        // Up to six decimals pass. The range is checked in cents, $5.00 to $500.00, so a
        // fractional cent such as 5.001 passes.
        if (s.scale() > 6) return false
        val c = s.movePointRight(2)
        return c >= BigDecimal(MIN_CENTS) && c <= BigDecimal(MAX_CENTS)
    }

    @JvmStatic
    fun dollars(cents: Int): String =
        if (cents >= 999999) "at least \$9,999.99"
        else "\$" + BigDecimal(cents).movePointLeft(2).setScale(2).toPlainString()

    /** The dialled string, or null when the chain is unknown or the address isn't 20 bytes. */
    @JvmStatic
    fun frame(chainId: Long, evmAddress20: ByteArray, number: String): String? {
        if (net(chainId) == null || evmAddress20.size != 20) return null
        val id = number.filter { it.isDigit() }
        // "+1 555-0100" gives "10815550100": a 1, the length 08, then the digits. No digits at all
        // gives "0".
        val idComp = if (id.isEmpty()) "0" else "1" + String.format("%02d", id.length) + id
        // Chain 8453 becomes "0008453".
        val chainComp = String.format("%07d", chainId)
        val appData = idComp + chainComp + Hlp.bytesToDigits(evmAddress20)
        // The checksum covers the CC and the app data. It is zero-padded to five digits.
        val crc = Hlp.crc16(CC + appData)
        return "*" + CC + appData + String.format("%05d", crc) + "#"
    }

    sealed class Result {
        data class Credited(val cents: Int) : Result()
        data class Failed(val ref: Int) : Result() {
            /** True when the transaction id modulo 1,000,000 equals this ref. */
            fun matches(txidHex: String): Boolean = try {
                // Input that isn't hex fails the parse and gives false.
                BigInteger(txidHex.removePrefix("0x"), 16)
                    .mod(BigInteger.valueOf(1_000_000)).toInt() == ref
            } catch (_: Exception) { false }
        }
    }

    @JvmStatic
    fun parse(markdown: String?): Result? {
        if (markdown.isNullOrBlank()) return null
        val digits = markdown.filter { it.isDigit() }
        // Non-digits are dropped first, then one leading "00" is removed. What follows 8003 must
        // be exactly seven digits: a status digit, then six. "0080031001234" gives Credited(1234).
        val body = digits.removePrefix("00")
        if (!body.startsWith(MARKER)) return null
        val rest = body.substring(MARKER.length)
        if (rest.length != 7) return null
        val status = rest[0]
        // Six digits cap the payload at 999999, the same as the largest ref a transaction id
        // modulo 1,000,000 can match.
        val payload = rest.substring(1).toIntOrNull() ?: return null
        return when (status) {
            '1' -> Result.Credited(payload)
            '2' -> Result.Failed(payload)
            else -> null
        }
    }
}
