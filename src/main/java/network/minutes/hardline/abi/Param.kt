package network.minutes.hardline.abi

/** A parameter as written: its [type] plus the name the ABI gave it, when it gave one. */
data class Param(val type: AbiType, val name: String?) {
    companion object {
        /** Words that may follow a type and are not names. */
        private val LOCATIONS = setOf("memory", "calldata", "storage", "indexed", "payable")

        /**
         * Splits at the first space outside parentheses that is not followed by "[", so "(uint256
         * a, bool b)[] memory xs" gives type "(uint256 a, bool b)[]" and name "xs".
         */
        fun parse(text: String): Param {
            val src = text.trim()
            var depth = 0; var end = src.length
            for (i in src.indices) {
                when (src[i]) {
                    '(' -> depth++
                    ')' -> depth--
                    ' ' -> if (depth == 0 && src.substring(i).trimStart().startsWith("[").not()) { end = i; break }
                    else -> {}
                }
            }
            // Whitespace before an array suffix belongs to the type: "uint256 [2]" means "uint256[2]".
            val typePart = src.substring(0, end).replace(Regex("""\s+(?=\[)"""), "")
            val namePart = src.substring(end).trim()
                .split(Regex("\\s+")).filter { it.isNotEmpty() && it !in LOCATIONS }
            // After location words are dropped, at most one word may remain, so two names, or an
            // unknown keyword beside a name, are rejected.
            require(namePart.size <= 1) { "unexpected words in parameter: $src" }
            // A name has to be a legal identifier.
            val name = namePart.firstOrNull()
            require(name == null || name.matches(Regex("""[A-Za-z_$][A-Za-z0-9_$]*"""))) { "bad parameter name: $name" }
            return Param(AbiType.parse(typePart), name)
        }
    }
}
