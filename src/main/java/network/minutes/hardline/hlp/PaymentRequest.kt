/*
 * Turns a coin family, an address and optional amount, token, chain id or destination tag into a
 * payment-request URI, or into a message for the user. build first checks the rules shared by all
 * families, then picks a URI form by family. evm and the SCHEME table cover most families, and
 * query appends only the parameters that have values. checkAmount parses typed text into the
 * BigDecimal that later goes into Ask.amount.
 */
package network.minutes.hardline.hlp

import java.math.BigDecimal
import java.math.BigInteger
import java.net.URLEncoder

object PaymentRequest {

    data class Ask(
        val family: String,
        val address: String,
        val decimals: Int,
        val amount: BigDecimal? = null,
        val chainId: Long? = null,
        val token: String? = null,
        val destTag: Long? = null,
    )

    /**
     * In every Built made here, exactly one of uri and error is non-null.
     */
    data class Built(val uri: String?, val error: String?)

    /**
     * The set holds the same families that build's when handles: evm, sol, xrp and the SCHEME
     * keys.
     */
    fun supports(family: String): Boolean =
            family in setOf("evm", "btc", "ltc", "doge", "sol", "xrp", "trx", "ada")

    fun build(ask: Ask): Built {
        val addr = ask.address.trim()
        if (addr.isEmpty() || addr == "-") return Built(null, "There is no address to request to.")
        if (ask.amount != null && ask.amount.signum() <= 0)
                return Built(null, "The amount must be more than zero.")
        /**
         * Trailing zeros do not count against the limit: 0.10 with decimals 1 becomes 0.1 at scale
         * 1 and passes, while 0.125 with decimals 2 has scale 3 and is rejected.
         */
        if (ask.amount != null && ask.amount.stripTrailingZeros().scale() > ask.decimals)
                return Built(null, "Too many decimal places for this coin.")
        /**
         * 1L shl 32 is 4294967296, so allowed tags run from 0 to 4294967295.
         */
        if (ask.destTag != null && (ask.destTag < 0L || ask.destTag >= 1L shl 32))
                return Built(null, "A destination tag is a whole number up to 4294967295.")
        if (ask.destTag != null && ask.family != "xrp")
                return Built(null, "Only XRP uses a destination tag.")
        /**
         * Any exception thrown while building, such as an ArithmeticException from toBase, becomes
         * the generic error at the catch below.
         */
        return try {
            when (ask.family) {
                "evm" -> evm(ask, addr)
                "sol" ->
                        Built(
                                "solana:$addr" +
                                        query(
                                                "amount" to ask.amount?.let { plain(it) },
                                                "spl-token" to ask.token?.trim()?.ifEmpty { null },
                                        ),
                                null,
                        )
                "xrp" ->
                        Built(
                                "xrpl:$addr" +
                                        query(
                                                "amount" to ask.amount?.let { plain(it) },
                                                "dt" to ask.destTag?.toString(),
                                        ),
                                null,
                        )
                in SCHEME ->
                        Built(
                                "${SCHEME.getValue(ask.family)}:$addr" +
                                        query("amount" to ask.amount?.let { plain(it) }),
                                null,
                        )
                else -> Built(null, "Amount requests aren't available for this coin yet.")
            }
        } catch (e: Exception) {
            Built(null, "This request couldn't be built.")
        }
    }

    private val SCHEME =
            mapOf(
                    "btc" to "bitcoin",
                    "ltc" to "litecoin",
                    "doge" to "dogecoin",
                    "trx" to "tron",
                    "ada" to "web+cardano"
            )

    /**
     * An EVM request needs a chain id. A native-coin request puts the amount in base units as
     * value, for example 1.5 with decimals 18 gives 1500000000000000000. A token request targets
     * the token contract and passes the recipient and amount as transfer arguments.
     */
    private fun evm(ask: Ask, addr: String): Built {
        val chain =
                ask.chainId
                        ?: return Built(
                                null,
                                "This network can't take an amount request yet. Share the address instead."
                        )
        val base = ask.amount?.let { toBase(it, ask.decimals) }
        val token = ask.token?.trim()?.ifEmpty { null }
        return if (token == null) {
            Built("ethereum:$addr@$chain" + query("value" to base?.toString()), null)
        } else {
            Built(
                    "ethereum:$token@$chain/transfer" +
                            query("address" to addr, "uint256" to base?.toString()),
                    null,
            )
        }
    }

    // Pairs with a null value are left out; an empty result gives no "?".
    private fun query(vararg pairs: Pair<String, String?>): String {
        // URLEncoder does form encoding, so a space becomes "+" and a "/" becomes "%2F".
        val kept = pairs.mapNotNull { (k, v) -> v?.let { "$k=${URLEncoder.encode(it, "UTF-8")}" } }
        return if (kept.isEmpty()) "" else "?" + kept.joinToString("&")
    }

    /**
     * toBigIntegerExact throws if a fraction remains: 0.123 with decimals 2 moves to 12.3 and
     * fails.
     */
    fun toBase(coins: BigDecimal, decimals: Int): BigInteger =
            coins.movePointRight(decimals).toBigIntegerExact()

    fun checkAmount(text: String, decimals: Int): Pair<BigDecimal?, String?> {
        // A comma decimal separator is accepted, so "0,25" parses as 0.25.
        val clean = text.trim().replace(',', '.')
        // Blank input means no amount and no error.
        if (clean.isEmpty()) return null to null
        val value = try {
            BigDecimal(clean)
        } catch (e: Exception) {
            return null to "Type a number, like 0.25."
        }
        if (value.signum() <= 0) return null to "The amount must be more than zero."
        val scaled = value.stripTrailingZeros()
        if (scaled.scale() > decimals) return null to "This coin has at most $decimals decimal places."
        // precision minus scale counts the whole-number digits: 1234.5 gives 5 - 1 = 4, and 1E+3
        // gives 1 - (-3) = 4. More than 15 such digits are refused.
        if (scaled.precision() - scaled.scale() > 15) return null to "That amount is too large."
        return scaled to null
    }

    /**
     * toPlainString avoids exponent form, so 1E+3 prints as "1000" and 2.50 as "2.5".
     */
    fun plain(d: BigDecimal): String = d.stripTrailingZeros().toPlainString()
}
