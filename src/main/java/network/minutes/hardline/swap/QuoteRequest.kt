package network.minutes.hardline.swap

import java.math.BigInteger

/**
 * Builds the `*89` quote request frame.
 */
object QuoteRequest {

    /** Service code prefixed to the frame and covered by the checksum. */
    const val CC = "89"

    /** Allowed pool fee tiers. */
    val FEE_TIERS = listOf(100, 500, 3_000, 10_000)

    data class Options(
        /** Fee tier to pin, or null for none. */
        val pinnedFee: Int? = null,
        /** True to ask only for the direct route. */
        val directOnly: Boolean = false,
    ) {
        init {
            // Checked at construction so build can turn the fee into a tier index without meeting
            // an unknown value.
            require(pinnedFee == null || pinnedFee in FEE_TIERS) {
                "fee tier must be one of $FEE_TIERS"
            }
        }
    }

    /** @property frame Complete `*89...#` frame. */
    data class Built(
        val frame: String,
        /** Bare payload between the code and the checksum (no `*`, `#`). */
        val payload: String,
        /** CRC-16 of the service code and payload, also sent as the frame's last five digits. */
        val reqTag: Int,
    )

    /**
     * @param listVersion    List version, 1 to 99.
     * @param amountIn       Raw integer amount to sell.
     * @param address        20-byte address.
     * @param callbackNumber Optional 6-15 digit number; non-digits are dropped, empty sends none.
     */
    fun build(
        chain: SwapChains.Chain,
        listVersion: Int,
        tokenIn: TokenRef,
        tokenOut: TokenRef,
        amountIn: BigInteger,
        options: Options,
        address: ByteArray,
        callbackNumber: String = "",
    ): Built {
        require(tokenIn != tokenOut) { "Choose two different tokens." }
        require(tokenIn != TokenRef.Native || tokenOut != TokenRef.Native) {
            "Choose two different tokens."
        }
        require(amountIn.signum() > 0) { "Enter an amount." }
        require(address.size == 20) { "address must be 20 bytes" }
        require(listVersion in 1..99) { "list version" }

        val amountField = amountIn.toString()
        /**
         * The length is sent as two digits, and amounts longer than 78 digits are refused.
         */
        require(amountField.length <= 78) { "amount too large" }

        val callback = callbackNumber.filter { it.isDigit() }
        /**
         * "0" means no callback; otherwise "1", a two-digit length and the digits, e.g. 5551234567
         * gives "1105551234567".
         */
        val callbackField = when {
            callback.isEmpty() -> "0"
            callback.length !in 6..15 -> throw IllegalArgumentException("callback number length")
            else -> "1${"%02d".format(callback.length)}$callback"
        }

        /**
         * Flags run 0 to 3: 1 for a pinned fee, 2 for direct only, 3 for both.
         */
        val flags = (if (options.pinnedFee != null) 1 else 0) +
            (if (options.directOnly) 2 else 0)

        /**
         * One-based tier position, so 3000 sends "3"; nothing is sent when flag 1 is clear.
         */
        val feeField = options.pinnedFee?.let { (FEE_TIERS.indexOf(it) + 1).toString() } ?: ""

        val payload = buildString {
            append("1")                        // v
            append(callbackField)
            append(chain.code)
            append("%02d".format(listVersion)) // listVer
            append(tokenIn.decimal())
            append(tokenOut.decimal())
            // The two-digit length lets a reader find where the variable-length amount ends.
            append("%02d".format(amountField.length)) // dd
            append(amountField)                // AMOUNTstr
            append(flags)                      // flags
            append(feeField)                   // feeTierIdx
            append(Wire.bytesToDigits(address)) // 40
        }

        /**
         * The checksum covers the code and payload but not "*" or "#"; five digits hold any value
         * up to 65535.
         */
        val checksum = Wire.crc16(CC + payload)
        val frame = "*$CC$payload${"%05d".format(checksum)}#"
        return Built(frame, payload, checksum)
    }
}
