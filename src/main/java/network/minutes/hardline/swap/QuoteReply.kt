package network.minutes.hardline.swap

import java.math.BigInteger

/**
 * Decodes a line's quote reply.
 */
object QuoteReply {

    /** Reply format version. */
    const val FMT_VER = 5

    sealed class Result {
        /** A quote that passed every check against its request. */
        data class Quote(
            val fee1: Int,
            val fee2: Int?,
            val mid: Int?,
            val wrap: Boolean,
            val allowance: Allowance,
            val balanceOk: Boolean,
            val crossChecked: Boolean,
            /** Gas tier, 0..9. */
            val gasTier: Int,
            val amountOut: BigInteger,  // mantissa times ten to the exponent
            val impactBps: Int,         // price impact in hundredths of a percent
            val gasK: Long,
            val nonce: Long,
        ) : Result() {
            val twoHop: Boolean get() = fee2 != null
        }
        data class Refused(val status: Int, val message: String) : Result()
    }

    enum class Allowance { NONE, PARTIAL, ENOUGH, NOT_NEEDED }

    class Bad(msg: String) : Exception(msg)

    /** The fields of a reply as they came off the wire, not yet checked. */
    data class Fields(
        val status: Int,
        val tag: Int,
        val route: Int,
        val flags: Int,
        val mid: Int?,
        val mantissa: BigInteger,
        val exp: Int,
        val impactBps: BigInteger,
        val gasK: BigInteger,
        val nonce: BigInteger,
    )

    /**
     * Splits a reply into its wire fields without checking what they mean.
     * Throws Bad on short or trailing bytes or a bad varint.
     */
    @Throws(Bad::class)
    fun parse(blob: ByteArray): Fields {
        if (blob.size < 3) throw Bad("short")
        val status = blob[0].toInt() and 0xff
        val tag = ((blob[1].toInt() and 0xff) shl 8) or (blob[2].toInt() and 0xff)
        if (status != 0) {
            // A refusal is exactly status plus tag.
            if (blob.size != 3) throw Bad("trailing bytes after status")
            return Fields(status, tag, 0, 0, null, BigInteger.ZERO, 0,
                BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO)
        }
        if (blob.size < 5) throw Bad("short")
        val route = blob[3].toInt() and 0xff
        val flags = blob[4].toInt() and 0xff
        var at = 5
        var mid: Int? = null
        /**
         * This is the same bit as two-hop, and only then does a middle token byte follow the
         * flags.
         */
        if (route and 0x10 != 0) {
            if (at >= blob.size) throw Bad("short")
            mid = blob[at].toInt() and 0xff; at++
        }
        try {
            val (mantissa, n1) = Wire.readVarint(blob, at)
            at = n1
            if (at >= blob.size) throw Bad("short")
            val exp = blob[at].toInt() and 0xff
            at++
            val (impact, n2) = Wire.readVarint(blob, at); at = n2
            val (gas, n3) = Wire.readVarint(blob, at); at = n3
            val (nonce, n4) = Wire.readVarint(blob, at); at = n4
            if (at != blob.size) throw Bad("trailing bytes")
            return Fields(status, tag, route, flags, mid,
                mantissa, exp, impact, gas, nonce)
        } catch (e: IllegalArgumentException) {
            // Any IllegalArgumentException raised while reading becomes Bad, so callers catch one
            // type.
            throw Bad(e.message ?: "varint")
        }
    }

    /**
     * Decodes a reply and checks it against the request it answers.
     * Throws Bad when the reply doesn't fit that request.
     */
    @Throws(Bad::class)
    fun decode(
        blob: ByteArray,
        expectedTag: Int,
        poolSeed: Long,
        chainId: Int,
        tokenIn: TokenRef,
        tokenOut: TokenRef,
    ): Result {
        val f = parse(blob)
        // The tag is checked before the status, so a refusal for another request throws instead of
        // being shown.
        if (f.tag != expectedTag) throw Bad("reply is for another request")
        if (f.status != 0) return Result.Refused(f.status, statusText(f.status))

        val rt = f.route
        val fl = f.flags

        // route and flag bits
        val fee1 = QuoteRequest.FEE_TIERS[rt and 3]
        // Route byte: bits 0-1 pick the first fee tier, bits 2-3 the second, bit 4 marks two hops,
        // bit 5 a wrap and bits 6-7 the allowance.
        val twoHop = rt and 0x10 != 0
        val wrap = rt and 0x20 != 0
        if (twoHop && wrap) throw Bad("wrap cannot be two-hop")
        val fee2 = if (twoHop) QuoteRequest.FEE_TIERS[(rt ushr 2) and 3] else null
        val allow = Allowance.entries[(rt ushr 6) and 3]
        // The high nibble of flags is the gas tier, so 10 to 15 are refused. Bits 2-3 are
        // reserved, and bits 0 and 1 become balanceOk and crossChecked.
        val gasTier = fl ushr 4
        if (gasTier > 9) throw Bad("gas tier")
        if (fl and 0x0c != 0) throw Bad("reserved flag bits")

        // The middle token must be listed and must not repeat an end.
        if (twoHop) {
            val mi = f.mid
            if (mi == null || mi !in 1..254
                || SwapTokens.byIndex(chainId, poolSeed, mi) == null) throw Bad("middle token not in the list")
            if (tokenIn is TokenRef.Listed && tokenIn.index == mi)
                throw Bad("middle token repeats an end")
            if (tokenOut is TokenRef.Listed && tokenOut.index == mi)
                throw Bad("middle token repeats an end")
            // A native end trades as the wrapped token, so that counts as an end too
            val wrapped = SwapTokens.wrappedIndex(chainId, poolSeed)
            if ((tokenIn == TokenRef.Native || tokenOut == TokenRef.Native)
                && mi == wrapped)
                throw Bad("middle token repeats an end")
        } else {
            // A one-hop route must leave the second fee bits at zero.
            if (rt and 0x0c != 0) throw Bad("second fee on a one-hop route")
        }

        // The allowance must fit what is spent
        if (tokenIn == TokenRef.Native && allow != Allowance.NOT_NEEDED)
            throw Bad("allowance on a native coin")
        // NOT_NEEDED is accepted only for a native input or a wrap.
        if (tokenIn != TokenRef.Native && !wrap && allow == Allowance.NOT_NEEDED)
            throw Bad("allowance not needed for a token")

        // amount out
        if (f.mantissa >= BigInteger.valueOf(1_000_000_000) || f.exp > 60)
            throw Bad("amount out")
        val amountOut = f.mantissa.multiply(BigInteger.TEN.pow(f.exp))
        if (amountOut.signum() <= 0) throw Bad("zero amount out")
        // impact
        if (f.impactBps > BigInteger.valueOf(10_000)) throw Bad("impact")
        // gas and nonce
        if (f.gasK > BigInteger.valueOf(100_000) || f.nonce.bitLength() > 62)
            throw Bad("gas or nonce")

        return Result.Quote(
            fee1, fee2, f.mid, wrap, allow,
            fl and 0x01 != 0, fl and 0x02 != 0,
            gasTier, amountOut,
            f.impactBps.toInt(),  // bounded above by 10,000, so it fits an Int
            f.gasK.toLong(), f.nonce.toLong(),
        )
    }

    /**
     * decode never passes status 0 here, and unknown codes get the generic text.
     */
    fun statusText(status: Int): String = when (status) {
        1 -> "There is no Uniswap pool for this pair."
        2 -> "There isn't enough in the pool for this amount. Try a smaller amount."
        3 -> "The line doesn't know this token list. Update the app, or use a custom token."
        4 -> "Swaps are not available on this network yet."
        5 -> "The price couldn't be read just now. Nothing was charged. Try again in a minute."
        6 -> "This amount is too small to price. Try a larger amount."
        7 -> "That address isn't a token on this network. Check the custom token."
        else -> "The line couldn't price this swap. Try again in a minute."
    }
}
