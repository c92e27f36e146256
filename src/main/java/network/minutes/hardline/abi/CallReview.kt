/*
 * Builds a plain-language review of a contract call from its calldata, attached value and an
 * optional ABI function, and turns revert data into short reasons. The review takes the first four
 * bytes as a selector. It checks any supplied function against that selector, falling back to a
 * fixed list of risky signatures, then decodes the arguments and collects warnings. riskWarning
 * turns a matched risky function and its decoded arguments into a single leveled message. The
 * formatting helpers tolerate missing or mistyped arguments, and the object holds no state beyond
 * constant tables built on first use.
 */
package network.minutes.hardline.abi

import java.math.BigInteger

/** A calm, readable review of a call. Pure and synchronous. */
object CallReview {

    enum class Level { INFO, AMBER, RED }
    data class Warning(val level: Level, val text: String)
    /**
     * function is whichever function matched the selector, or null if none did. args is null when
     * there was no function or its decoding threw.
     */
    data class Review(val function: AbiFunction?, val args: List<AbiValue>?, val warnings: List<Warning>)

    /** Functions that earn a warning when called. */
    private val RISKY: List<AbiFunction> = listOf(
        "approve(address spender, uint256 amount)",
        "increaseAllowance(address spender, uint256 addedValue)",
        "setApprovalForAll(address operator, bool approved)",
        "permit(address owner, address spender, uint256 value, uint256 deadline, uint8 v, bytes32 r, bytes32 s)",
        "permit(address holder, address spender, uint256 nonce, uint256 expiry, bool allowed, uint8 v, bytes32 r, bytes32 s)",
        "approve(address token, address spender, uint160 amount, uint48 expiration)",
        "transferFrom(address from, address to, uint256 amount)",
        "safeTransferFrom(address from, address to, uint256 tokenId)",
        "transferOwnership(address newOwner)",
        "upgradeTo(address newImplementation)",
        "upgradeToAndCall(address newImplementation, bytes data)",
        "multicall(bytes[] data)",
        "multicall(uint256 deadline, bytes[] data)",
        "execute(bytes commands, bytes[] inputs, uint256 deadline)",
    ).map { AbiFunction.parse(it) }

    /** Any amount at or above 2^255 counts as "unlimited". */
    private val UNLIMITED: BigInteger = BigInteger.ONE.shl(255)

    /** A human reading of [v] in token units, or "all" when it counts as unlimited. */
    fun amount(v: BigInteger, decimals: Int?, symbol: String?): String =
        if (v >= UNLIMITED) "all"
        else Format.units(v, decimals) + (if (symbol == null) "" else " $symbol")

    /**
     * Falls back to the phrase when args is null, the index is out of range, or the value there is
     * not an address.
     */
    private fun riskAddr(args: List<AbiValue>?, idx: Int): String =
        (args?.getOrNull(idx) as? AbiValue.Addr)?.let { Format.shortAddress(it.bytes) } ?: "another address"

    /**
     * Returns null under the same conditions as riskAddr, and each caller substitutes its own
     * wording.
     */
    private fun riskNum(args: List<AbiValue>?, idx: Int): BigInteger? = (args?.getOrNull(idx) as? AbiValue.Num)?.v

    /** The warning for a call that approves, transfers or hands over control. [decimals]/[symbol] for
     a known token amount. */
    private fun riskWarning(fn: AbiFunction, args: List<AbiValue>?, self: ByteArray,
                            decimals: Int?, symbol: String?): Warning {
        // Without a known symbol, messages say "your tokens".
        val token = symbol ?: "tokens"
        // Revoke (approve to zero).
        if (fn.canonical == "approve(address,uint256)") {
            // Approving zero is a revoke. It is checked before the when so that it returns INFO
            // instead of the RED approve warning.
            val v = riskNum(args, 1)
            if (v != null && v.signum() == 0) {
                return Warning(Level.INFO,
                    "Revoke allowance: this removes ${riskAddr(args, 0)}'s permission to spend your $token.")
            }
        }
        // The else branch is reached only by the two permit signatures, because every other RISKY
        // entry has its own branch.
        return when (fn.canonical) {
            "approve(address,uint256)", "increaseAllowance(address,uint256)" -> {
                val n = riskNum(args, 1)
                // A null symbol is passed so the token name is appended separately. amount yields
                // "all" at or above 2^255, which selects the unlimited wording; for example,
                // 2^256-1 reads "spend all of your tokens".
                val amt = if (n != null) amount(n, decimals, null) else null
                val msg = if (amt == "all")
                    "This lets ${riskAddr(args, 0)} spend all of your $token, now and later. Only approve contracts you trust."
                else
                    "This lets ${riskAddr(args, 0)} spend up to ${amt ?: "an amount"} of your $token. Only approve contracts you trust."
                Warning(Level.RED, msg)
            }
            "approve(address,address,uint160,uint48)" -> {
                // For this four-argument approve, the spender is argument 1, the amount is 2 and
                // the expiration is 3.
                val amt = riskNum(args, 2)?.let { amount(it, decimals, null) } ?: "an amount"
                val exp = riskNum(args, 3)?.let { Format.unixDate(it.toLong()) } ?: "a later date"
                Warning(Level.RED,
                    "This lets ${riskAddr(args, 1)} spend up to $amt of a token through Permit2 until $exp.")
            }
            "setApprovalForAll(address,bool)" -> {
                // A missing or non-boolean flag is treated as approving, so the stronger RED
                // warning is shown.
                val approved = (args?.getOrNull(1) as? AbiValue.Bool)?.v ?: true
                if (!approved) {
                    Warning(Level.INFO,
                        "This removes ${riskAddr(args, 0)}'s permission to move your items in this collection.")
                } else {
                    Warning(Level.RED,
                        "This lets ${riskAddr(args, 0)} move ALL your items in this collection, now and later.")
                }
            }
            "transferFrom(address,address,uint256)", "safeTransferFrom(address,address,uint256)" -> {
                val from = args?.getOrNull(0) as? AbiValue.Addr
                // Only a from address equal to self counts as the user's own wallet. A null
                // address or a different one takes the AMBER branch.
                if (from != null && from.bytes?.contentEquals(self) == true) {
                    Warning(Level.RED, "This moves tokens from your wallet to ${riskAddr(args, 1)}.")
                } else {
                    Warning(Level.AMBER,
                        "This moves tokens between two other addresses, using a permission given earlier.")
                }
            }
            "transferOwnership(address)", "upgradeTo(address)", "upgradeToAndCall(address,bytes)" ->
                Warning(Level.RED, "This changes who controls a contract.")
            "multicall(bytes[])", "execute(bytes,bytes[],uint256)", "multicall(uint256,bytes[])" ->
                Warning(Level.AMBER, "This call can do several things at once. Check the source.")
            else ->
                Warning(Level.RED, "This signs away permission for another address to spend your tokens.")
        }
    }

    // ── Revert reasons ─────────────────────────────────────────────────────────────────────────

    private val PANIC: Map<Int, String> = mapOf(
        0x01 to "a check in the contract failed",
        0x11 to "arithmetic overflow", 0x12 to "division by zero",
        0x21 to "invalid enum value", 0x22 to "corrupt storage",
        0x31 to "pop on an empty array", 0x32 to "index out of range",
        0x41 to "out of memory", 0x51 to "call to an empty function",
    )

    /** A short reason from the revert data of a failed call, or `null` if it can't be read. */
    fun revertReason(data: ByteArray): String? {
        // Empty data gives a fixed reason, while one to three bytes is unreadable and gives null.
        if (data.size < 4) return if (data.isEmpty()) "no reason given" else null
        // The selectors are the Solidity Error(string) and Panic(uint256) prefixes; anything else
        // gives null.
        val sel = Hex.enc(data.copyOfRange(0, 4))
        val tail = data.copyOfRange(4, data.size)
        return try {
            when (sel) {
                "0x08c379a0" -> (AbiCodec.decode(listOf(AbiType.Str), tail)[0] as AbiValue.Str).v
                "0x4e487b71" -> {
                    val code = (AbiCodec.decode(listOf(AbiType.UInt(256)), tail)[0] as AbiValue.Num).v.toInt()
                    // Unknown panic codes are shown in hex; for example, code 0x99 reads "internal
                    // error (code 0x99)".
                    PANIC[code] ?: ("internal error (code 0x" + Integer.toHexString(code) + ")")
                }
                else -> null
            }
        } catch (e: Throwable) {
            // A decode failure or an unexpected value type yields null, the same as an unknown
            // selector.
            null
        }
    }

    // ── The review ───────────────────────────────────────────────────────────────────────────────

    /** Review [data]/[valueWei] of a call. [decimals]/[symbol] for a known token amount;
     [function] is checked against the calldata when the caller had an ABI. */
    fun review(
        data: ByteArray,
        self: ByteArray,
        valueWei: BigInteger,
        function: AbiFunction?,
        toKnown: Boolean,
        decimals: Int? = null,
        symbol: String? = null,
    ): Review {
        // Warnings keep their insertion order: the unfamiliar-contract notice first, then selector
        // problems, then the risk or value warning.
        val warnings = mutableListOf<Warning>()
        if (!toKnown) warnings += Warning(Level.AMBER,
            "You haven't used this contract before. Contracts can do anything their code allows, including moving everything they have permission to move. Only continue if you trust the source of this address.")

        // Data shorter than four bytes has no selector. Empty data adds no warning here, but one
        // to three bytes adds a RED one.
        val selector = if (data.size >= 4) data.copyOfRange(0, 4) else null
        var fn = function
        var args: List<AbiValue>? = null

        if (selector == null) {
            fn = null
            if (data.isNotEmpty()) warnings += Warning(Level.RED, "Call data must be at least 4 bytes.")
        } else {
            // A supplied function whose selector differs is reported and discarded, then the risky
            // list is tried in its place.
            if (fn != null && !fn.selector.contentEquals(selector)) {
                warnings += Warning(Level.RED,
                    "This call data doesn't match ${fn.canonical}. Check the source.")
                fn = null
            }
            if (fn == null) fn = RISKY.firstOrNull { it.selector.contentEquals(selector) }
            if (fn != null) {
                // A decode failure leaves args null instead of failing the review.
                try { args = fn.decodeCall(data) } catch (_: Throwable) { args = null }
            }
        }

        // A call that approves or transfers earns a specific warning.
        val risky = selector?.let { s -> RISKY.firstOrNull { it.selector.contentEquals(s) } }
        // The risky lookup ignores fn, so a caller-supplied function with a risky selector still
        // earns the risk warning. The data is decoded again here with the risky signature.
        if (risky != null) {
            var riskyArgs: List<AbiValue>? = null
            try { riskyArgs = risky.decodeCall(data) } catch (_: Throwable) { riskyArgs = null }
            warnings += riskWarning(risky, riskyArgs, self, decimals, symbol)
        } else if (selector != null && fn == null && valueWei.signum() > 0) {
            // This is added only when a selector exists, no function matched, no risk warning was
            // given and the value is above zero.
            warnings += Warning(Level.AMBER, "This sends coins to a function TELRPC can't read. Check the source.")
        }
        // The returned function may come from the risky list rather than from the caller.
        return Review(function = fn, args = args, warnings = warnings)
    }
}
