package network.minutes.hardline.hlp

import java.math.BigDecimal
import java.math.BigInteger
import java.net.URLDecoder
import network.minutes.hardline.hw.trezor.util.Base58

/**
 * Reads a scanned payment code: the URIs [PaymentRequest] builds (EIP-681 `ethereum:`,
 * BIP-21-style `bitcoin:`, `litecoin:`, `dogecoin:`, `bitcoincash:`, `tron:`, `web+cardano:`,
 * `solana:` with `spl-token`, `xrpl:` with `dt`), `nano:` (amount in raw), an XRP X-address, or a
 * bare address.
 */
object PaymentUri {

    /**
     * What a code asks for. [amountBase] is set where the code gives base units (EVM, Nano);
     * other codes give the amount in coins. [error] says why a malformed code can't be used.
     */
    class Request(
        val payee: String,
        val family: String? = null,
        val chainId: Long? = null,
        val token: String? = null,
        val amountBase: BigInteger? = null,
        private val amount: BigDecimal? = null,
        val destTag: Long? = null,
        val error: String? = null,
    ) {
        /** The amount in coins of [decimals] places, or null when the code has none. */
        fun amountIn(decimals: Int): BigDecimal? = amount ?: amountBase?.let { BigDecimal(it, decimals) }
    }

    private val SCHEMES = mapOf(
        "ethereum" to "evm", "bitcoin" to "btc", "litecoin" to "ltc", "dogecoin" to "doge",
        "bitcoincash" to "bch", "solana" to "sol", "xrpl" to "xrp", "ripple" to "xrp", "tron" to "trx",
        "web+cardano" to "ada", "nano" to "xno", "midnight" to "night",
    )
    private val EVM_ADDRESS = Regex("^0x[0-9a-fA-F]{40}$")

    private fun fail(why: String) = Request("", error = why)

    /** An XRP X-address (mainnet): 47 characters of the XRP alphabet starting with "X". */
    fun looksLikeXAddress(raw: String): Boolean = raw.trim().let { s ->
        s.length == 47 && s.startsWith("X") && s.all { it in Base58.XRP }
    }

    fun parse(raw: String): Request {
        val s = raw.trim()
        val colon = s.indexOf(':')
        // Text without a scheme is taken as a bare address; an X-address is read as XRP's.
        if (colon <= 0 && !looksLikeXAddress(s)) return if (s.isEmpty()) fail("This code is empty.") else Request(s)
        val family = if (colon <= 0) "xrp" else SCHEMES[s.substring(0, colon).lowercase()]
            ?: return fail("This code isn't a payment address or request.")
        val rest = s.substring(colon + 1).removePrefix("//")
        val q = rest.indexOf('?')
        val path = if (q < 0) rest else rest.substring(0, q)
        val params = try {
            if (q < 0) emptyMap() else rest.substring(q + 1).split('&').filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        } catch (e: IllegalArgumentException) {
            return fail("This code can't be read.")
        }
        return try {
            when (family) {
                "evm" -> evm(path, params)
                "xrp" -> xrp(path, params)
                "xno" -> if (path.isEmpty()) fail("This code has no address.")
                    else Request(path, family, amountBase = params["amount"]?.let { amount(it).toBigIntegerExact() })
                else -> if (path.isEmpty()) fail("This code has no address.") else Request(
                    if (family == "bch") "bitcoincash:$path" else path, family,
                    token = params["spl-token"]?.takeIf { family == "sol" && it.isNotEmpty() },
                    amount = params["amount"]?.let { amount(it) })
            }
        } catch (e: ArithmeticException) {
            fail("The amount in this code isn't a whole number of units.")
        } catch (e: NumberFormatException) {
            fail("The amount in this code isn't a number.")
        } catch (e: IllegalArgumentException) {
            fail(e.message ?: "This code can't be read.")
        }
    }

    private fun amount(s: String): BigDecimal =
        BigDecimal(s).also { require(it.signum() >= 0) { "The amount in this code is below zero." } }

    /** EIP-681: `[pay-]<target>[@<chainId>][/transfer]?value=…` or `…/transfer?address=…&uint256=…`. */
    private fun evm(path: String, params: Map<String, String>): Request {
        val target = path.removePrefix("pay-").substringBefore('@').substringBefore('/')
        val chain = path.substringAfter('@', "").substringBefore('/').ifEmpty { null }
        val chainId = chain?.let { it.toLongOrNull() ?: throw IllegalArgumentException("The network in this code isn't a chain id.") }
        val function = path.substringAfter('/', "").ifEmpty { null }
        val token = if (function == "transfer") target else null
        if (function != null && token == null) throw IllegalArgumentException("This code asks for a contract call, not a payment.")
        val payee = if (token != null) params["address"].orEmpty() else target
        if (!EVM_ADDRESS.matches(payee) || (token != null && !EVM_ADDRESS.matches(token)))
            throw IllegalArgumentException("The address in this code isn't an Ethereum-style address.")
        val base = (if (token != null) params["uint256"] else params["value"])?.let { amount(it).toBigIntegerExact() }
        return Request(payee, "evm", chainId, token, base)
    }

    /** An `xrpl:` request or an X-address, whose tag is unpacked. */
    private fun xrp(path: String, params: Map<String, String>): Request {
        var payee = path
        var tag = params["dt"]?.let { it.toLongOrNull() ?: throw IllegalArgumentException("The destination tag in this code isn't a number.") }
        if (looksLikeXAddress(path)) {
            // X-address: 0x05 0x44, the 20-byte account, a flag byte, then the tag (LE, 8 bytes).
            val b = try { Base58.xrp.decodeCheck(path) } catch (e: Exception) { throw IllegalArgumentException("This X-address is damaged.") }
            require(b.size == 31 && b[0] == 0x05.toByte() && b[1] == 0x44.toByte()) { "This X-address isn't for the XRP Ledger." }
            payee = Base58.xrp.encodeCheck(byteArrayOf(0) + b.copyOfRange(2, 22))
            val xTag = if (b[22].toInt() == 0) null else (0 until 4).sumOf { (b[23 + it].toLong() and 0xFF) shl (8 * it) }
            require(tag == null || xTag == null || tag == xTag) { "This code has two different destination tags." }
            tag = tag ?: xTag
        }
        require(payee.isNotEmpty()) { "This code has no address." }
        require(tag == null || tag in 0..0xFFFFFFFFL) { "A destination tag is a whole number up to 4294967295." }
        return Request(payee, "xrp", amount = params["amount"]?.let { amount(it) }, destTag = tag)
    }
}
