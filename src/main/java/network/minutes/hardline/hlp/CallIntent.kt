/*
 * Turns Ethereum-style calldata into a titled list of label/value rows. decode checks the empty
 * case first, then matches the first four bytes against precomputed selectors and hands the data
 * to a decoder for that call shape. Decoders read 32-byte ABI words through word and word20, which
 * throw IllegalArgumentException on truncated data; only decodeMulticall catches this, so the
 * other decoders pass it to decode's caller. Token symbols and decimals come from TokenRegistry,
 * looked up by chain id and Hlp.toHex of the address.
 */
package network.minutes.hardline.hlp

import network.minutes.hardline.crypto.Abi

/**
 * Turns raw calldata into a readable summary for the signer to check
 * before signing. Only calls in the built-in dictionary are marked as
 * recognised; anything else is shown with a caution.
 *
 * Pure Kotlin, no chain access: token symbols come from the local
 * registry, otherwise the address is shown as is.
 */
object CallIntent {

    /**
     * rows keeps display order; recognised is false only for results built by unknown.
     */
    data class Intent(val title: String, val rows: List<Pair<String, String>>, val recognised: Boolean)

    /**
     * Selectors are computed once, when the object is initialised, and compared byte by byte
     * against the first four bytes of the calldata.
     */
    private val TRANSFER = Abi.selector("transfer(address,uint256)")
    private val APPROVE = Abi.selector("approve(address,uint256)")
    private val PERMIT = Abi.selector("permit(address,address,uint256,uint256,uint8,bytes32,bytes32)")
    // Two struct shapes: the first carries a deadline word, the second
    // does not. Same role, different selector; decode both.
    private val EXACT_IN = Abi.selector("exactInputSingle((address,address,uint24,address,uint256,uint256,uint256,uint160))")
    /**
     * decodeMulticall also uses this selector to check for the one inner call shape it unwraps.
     */
    private val EXACT_IN_02 = Abi.selector("exactInputSingle((address,address,uint24,address,uint256,uint256,uint160))")
    private val MULTICALL = Abi.selector("multicall(uint256,bytes[])")

    /**
     * 2^256 − 1 is the all-ones word, the largest value a uint256 argument can hold.
     */
    private val UINT256_MAX =
        java.math.BigInteger.valueOf(2).pow(256).subtract(java.math.BigInteger.ONE)

    /**
     * value is shown only when data is empty; for contract calls it is ignored.
     */
    fun decode(chainId: Long, toContract: ByteArray, value: java.math.BigInteger, data: ByteArray): Intent {
        if (data.isEmpty()) {
            return Intent(
                "Native value transfer",
                listOf(
                    "TO" to Hlp.toHex(toContract),
                    "VALUE" to "${formatWei(value)} (native)",
                ),
                true
            )
        }
        /**
         * One to three bytes cannot hold a selector, so the data goes straight to unknown.
         */
        if (data.size < 4) return unknown(data)

        /**
         * ByteArray == compares references, so every match below uses contentEquals on this copy.
         */
        val chosen = data.copyOfRange(0, 4)
        return when {
            chosen.contentEquals(TRANSFER) -> decodeTransfer(chainId, toContract, data)
            chosen.contentEquals(APPROVE) -> decodeApprove(chainId, toContract, data)
            chosen.contentEquals(PERMIT) -> Intent(
                "On-chain token permit (allowance by signature)",
                listOf(
                    "CONTRACT" to Hlp.toHex(toContract),
                    "DOES" to "Grants a spending allowance using a signature.",
                ),
                true
            )
            chosen.contentEquals(EXACT_IN) || chosen.contentEquals(EXACT_IN_02) ->
                decodeExactInput(chainId, toContract, chosen.contentEquals(EXACT_IN), data, 4)
            chosen.contentEquals(MULTICALL) -> decodeMulticall(chainId, toContract, data)
            else -> unknown(data)
        }
    }

    /**
     * The token is the called contract itself; the recipient word starts at 4 and the amount word
     * at 36.
     */
    private fun decodeTransfer(chainId: Long, to: ByteArray, data: ByteArray): Intent {
        val recipient = word20(data, 4)
        val amount = word(data, 36)
        return Intent(
            "Token transfer",
            listOf(
                "TOKEN" to tokenLabel(chainId, to),
                "RECIPIENT" to Hlp.toHex(recipient),
                "AMOUNT" to tokenAmount(chainId, to, amount),
            ),
            true
        )
    }

    private fun decodeApprove(chainId: Long, to: ByteArray, data: ByteArray): Intent {
        val spender = word20(data, 4)
        val amount = word(data, 36)
        // Only an exact match is shown as unlimited; 2^256 − 2 still goes through tokenAmount.
        val shown = if (amount == UINT256_MAX)
            "UNLIMITED (review this carefully)"
        else
            tokenAmount(chainId, to, amount)
        return Intent(
            "Token approval (allowance)",
            listOf(
                "TOKEN" to tokenLabel(chainId, to),
                "SPENDER" to Hlp.toHex(spender),
                "ALLOWANCE" to shown,
            ),
            true
        )
    }

    // `o` is the offset of the ExactInputSingleParams tuple.
    private fun decodeExactInput(chainId: Long, router: ByteArray, deadlineField: Boolean, data: ByteArray, o: Int): Intent {
        // Each field takes one 32-byte word, and an address is the low 20 bytes of its word.
        val tokenIn = word20(data, o)
        val tokenOut = word20(data, o + 32)
        val fee = word(data, o + 64)
        val recipient = word20(data, o + 96)
        var cursor = o + 128
        // With a deadline, amountIn is at o+160 and minOut at o+192; without one, they are at
        // o+128 and o+160. The last uint160 word is never read.
        val deadline = if (deadlineField) word(data, cursor).also { cursor += 32 } else null
        val amountIn = word(data, cursor)
        cursor += 32
        val minOut = word(data, cursor)

        // Percent with the trailing zeros stripped: 500 -> "0.05",
        // 3000 -> "0.3". toPlainString avoids exponent notation.
        val feePct = java.math.BigDecimal(fee)
            .movePointLeft(4).stripTrailingZeros().toPlainString()

        val rows = ArrayList<Pair<String, String>>()
        rows.add("DOES" to "Swap, exact input, single hop.")
        rows.add("TOKEN IN" to tokenLabel(chainId, tokenIn))
        rows.add("AMOUNT IN" to tokenAmount(chainId, tokenIn, amountIn))
        rows.add("TOKEN OUT" to tokenLabel(chainId, tokenOut))
        rows.add("MINIMUM OUT" to tokenAmount(chainId, tokenOut, minOut))
        rows.add("FEE TIER" to "$feePct%")
        rows.add("RECIPIENT" to Hlp.toHex(recipient))
        // Only the deadline shape produces this row, and it comes last.
        if (deadline != null) rows.add("DEADLINE" to "$deadline (unix seconds)")
        return Intent("Swap via router", rows, true)
    }

    // A single-element multicall unwraps to the call inside when that
    // call is a swap; any other single call is shown as unrecognised.
    private fun decodeMulticall(chainId: Long, router: ByteArray, data: ByteArray): Intent {
        return try {
            // Deadline is the first argument word; the next word is the offset of bytes[], counted
            // from the byte after the selector, so its length word sits at arr+4.
            val deadline = word(data, 4)
            val arr = word(data, 4 + 32).toInt()
            val count = word(data, arr + 4).toInt()
            if (count != 1) {
                Intent(
                    "Router multicall",
                    listOf(
                        "DOES" to "Runs $count calls before the deadline.",
                        "DEADLINE" to deadline.toString(),
                    ),
                    true
                )
            } else {
                // Element offsets count from the start of the offsets area at arr+36. For example,
                // arr 64 puts the count at 68 and the first offset at 100; an offset of 32 gives
                // e0 132 and inner bytes from 164.
                val e0 = arr + 36 + word(data, arr + 36).toInt()
                val blen = word(data, e0).toInt()
                val inner = data.copyOfRange(e0 + 32, e0 + 32 + blen)
                // An inner call shorter than four bytes makes copyOfRange throw, which the catch
                // below turns into unknown.
                if (inner.copyOfRange(0, 4).contentEquals(EXACT_IN_02)) {
                    val base = decodeExactInput(chainId, router, false, inner, 4)
                    // The multicall's own deadline is added as the last row, since the inner shape
                    // carries none.
                    val rows = base.rows + ("DEADLINE" to "$deadline (unix seconds)")
                    Intent(base.title, rows, true)
                } else {
                    // unknown reports the outer multicall's selector and size, not the inner
                    // call's.
                    unknown(data)
                }
            }
        } catch (e: Exception) {
            // This catches truncation from word as well as out-of-range copyOfRange, so malformed
            // multicall data becomes an unrecognised intent.
            unknown(data)
        }
    }

    private fun word(d: ByteArray, o: Int): java.math.BigInteger {
        if (o + 32 > d.size) throw IllegalArgumentException("calldata truncated")
        // Signum 1 reads the bytes as unsigned big-endian, so a set top bit never gives a negative
        // value.
        return java.math.BigInteger(1, d.copyOfRange(o, o + 32))
    }

    private fun word20(d: ByteArray, o: Int): ByteArray {
        // The bounds check covers the whole word, even though only its low 20 bytes are returned.
        if (o + 32 > d.size) throw IllegalArgumentException("calldata truncated")
        return d.copyOfRange(o + 12, o + 32)
    }

    private fun unknown(data: ByteArray): Intent =
        Intent(
            "Unrecognised contract call",
            listOf(
                "SELECTOR" to if (data.size >= 4) Hlp.toHex(data.copyOfRange(0, 4)) else "0x",
                "SIZE" to "${data.size} bytes",
                "CAUTION" to "This call is not in the built-in dictionary. Sign it only if you built it yourself and trust it.",
            ),
            false
        )

    /**
     * Native amounts always use 18 decimals: 1500000000000000000 wei gives "1.5".
     */
    private fun formatWei(wei: java.math.BigInteger): String =
        java.math.BigDecimal(wei).movePointLeft(18).stripTrailingZeros().toPlainString()

    // Amount plus symbol, scaled by the registry's decimals, when the
    // token is in the registry; otherwise the raw base units.
    private fun tokenAmount(chainId: Long, token: ByteArray, amount: java.math.BigInteger): String {
        val t = TokenRegistry.find(chainId, Hlp.toHex(token))
        // For example, 2500000 with 6 decimals gives "2.5" followed by the symbol.
        return if (t != null) java.math.BigDecimal(amount).movePointLeft(t.decimals)
            .stripTrailingZeros().toPlainString() + " " + t.symbol
        else "$amount (base units)"
    }

    private fun tokenLabel(chainId: Long, token: ByteArray): String {
        val hex = Hlp.toHex(token)
        val t = TokenRegistry.find(chainId, hex)
        // An unknown token shows as its bare hex address.
        return if (t != null) "${t.symbol} ($hex)" else hex
    }
}
