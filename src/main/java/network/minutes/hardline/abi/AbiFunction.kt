/*
 * Describes one contract function and converts between its text signature, its call data and its
 * decoded values. The canonical signature is built from the input types and hashed to get the
 * selector. encode, decodeCall and decodeResult hand the type lists to AbiCodec, and decodeCall
 * first checks the selector. parse takes a text signature and reads the name, the inputs, an
 * optional returns list and the keywords after the brackets.
 */
package network.minutes.hardline.abi

import network.minutes.hardline.crypto.Keccak

data class AbiFunction(
    val name: String,
    val inputs: List<Param>,
    val outputs: List<Param> = emptyList(),
    val stateMutability: String = "nonpayable",
) {
    /**
     * Only the canonical input types are used, with no names or spaces, so "transfer(address to,
     * uint256 amount)" gives "transfer(address,uint256)".
     */
    val canonical: String get() = "$name(${inputs.joinToString(",") { it.type.canonical }})"

    /**
     * The selector is recomputed on every access: the first 4 bytes of the Keccak-256 hash of the
     * canonical ASCII text.
     */
    val selector: ByteArray
        get() = Keccak.k256(canonical.toByteArray(Charsets.US_ASCII)).copyOfRange(0, 4)

    fun encode(args: List<AbiValue>): ByteArray =
        AbiCodec.encodeCall(selector, inputs.map { it.type }, args)

    /** Decode calldata (selector + args) back into values. */
    fun decodeCall(data: ByteArray): List<AbiValue> {
        // Data shorter than 4 bytes, or with a different selector, fails before any decoding; the
        // rest is then decoded with decodeExact.
        require(data.size >= 4 && data.copyOfRange(0, 4).contentEquals(selector)) {
            "call data is for a different function"
        }
        return AbiCodec.decodeExact(inputs.map { it.type }, data.copyOfRange(4, data.size))
    }

    fun decodeResult(data: ByteArray): List<AbiValue> = AbiCodec.decode(outputs.map { it.type }, data)

    val isRead: Boolean get() = stateMutability == "view" || stateMutability == "pure"
    val isPayable: Boolean get() = stateMutability == "payable"

    companion object {
        private val NAME = Regex("^[A-Za-z_\$][A-Za-z0-9_\$]*\$")
        private val MUTABILITY = setOf("pure", "view", "nonpayable", "payable")
        private val IGNORED = setOf("external", "public", "internal", "private", "virtual", "override", "constant")

        /**
         * Returns the index of the bracket that closes the one at open, counting nesting depth;
         * text with no matching close throws.
         */
        private fun matchParen(s: String, open: Int): Int {
            var depth = 0
            for (i in open until s.length) {
                if (s[i] == '(') depth++ else if (s[i] == ')') {
                    depth--
                    if (depth == 0) return i
                }
            }
            throw IllegalArgumentException("The brackets don't match.")
        }

        /**
         * Parse a signature such as
         * "transfer(address to, uint256 amount) external returns (bool)".
         */
        fun parse(text: String): AbiFunction {
            // Drops one trailing semicolon and a leading "function " keyword.
            val s = text.trim().removeSuffix(";").trim()
                .let { if (it.startsWith("function ")) it.removePrefix("function ").trim() else it }
            val open = s.indexOf('(')
            // open must be above 0, so text that starts with a bracket or has none is rejected.
            require(open > 0) { "That isn't a function signature. Try name(type,type), for example stake(uint256)." }
            val name = s.substring(0, open).trim()
            require(NAME.matches(name)) { "\"$name\" isn't a valid function name." }

            val close = matchParen(s, open)
            val inputs = AbiType.splitTopLevel(s.substring(open + 1, close)).map { Param.parse(it) }

            var rest = s.substring(close + 1).trim()
            var outputs: List<Param> = emptyList()
            var mutability = "nonpayable"

            // Stops at a bracket as well as at whitespace, so "returns(bool)" is read as
            // "returns".
            fun word(r: String): String = r.takeWhile { !it.isWhitespace() && it != '(' }

            while (rest.isNotEmpty()) {
                val w = word(rest)
                when {
                    w == "returns" -> {
                        val o = rest.indexOf('(', rest.indexOf("returns"))
                        require(o >= 0) { "returns needs a list in brackets" }
                        val cl = matchParen(rest, o)
                        outputs = AbiType.splitTopLevel(rest.substring(o + 1, cl)).map { Param.parse(it) }
                        rest = rest.substring(cl + 1).trim()
                    }
                    // When several mutability words appear, the last one wins.
                    w in MUTABILITY -> { mutability = w; rest = rest.removePrefix(w).trim() }
                    // constant is read as view.
                    w == "constant" -> { mutability = "view"; rest = rest.removePrefix(w).trim() }
                    w in IGNORED -> rest = rest.removePrefix(w).trim()
                    else -> throw IllegalArgumentException("Unexpected \"$w\" after the brackets.")
                }
            }
            return AbiFunction(name, inputs, outputs, mutability)
        }
    }
}
