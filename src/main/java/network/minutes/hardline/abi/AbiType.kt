package network.minutes.hardline.abi

/**
 * A Solidity ABI type.
 */
sealed class AbiType {

    abstract val canonical: String

    /** Whether this type is dynamic, i.e. encoded as a head offset + tail. */
    abstract val isDynamic: Boolean

    /** Bytes the type occupies in an outer tuple's head segment. */
    open val headSize: kotlin.Int get() = 32

    object Address : AbiType() {
        override val canonical get() = "address"
        override val isDynamic get() = false
    }

    object Bool : AbiType() {
        override val canonical get() = "bool"
        override val isDynamic get() = false
    }

    /** `intM`, M in {8,16,...,256}. Always stored as a 32-byte word. */
    data class Int(val bits: kotlin.Int) : AbiType() {
        init {
            require(bits in 8..256 && bits % 8 == 0) { "int$bits is not a valid size" }
        }

        override val canonical get() = "int$bits"
        override val isDynamic get() = false
    }

    /** `uintM`, M in {8,16,...,256}. Always stored as a 32-byte word. */
    data class UInt(val bits: kotlin.Int) : AbiType() {
        init {
            require(bits in 8..256 && bits % 8 == 0) { "uint$bits is not a valid size" }
        }

        override val canonical get() = "uint$bits"
        override val isDynamic get() = false
    }

    /** `bytesM`, M in 1..32. */
    data class FixedBytes(val size: kotlin.Int) : AbiType() {
        init {
            require(size in 1..32) { "bytes$size is not a valid size" }
        }

        override val canonical get() = "bytes$size"
        override val isDynamic get() = false
    }

    /** `bytes` — dynamic byte array. */
    object Bytes : AbiType() {
        override val canonical get() = "bytes"
        override val isDynamic get() = true
    }

    /** `string`. */
    object Str : AbiType() {
        override val canonical get() = "string"
        override val isDynamic get() = true
    }

    /**
     * `T[]` when [length] is null, `T[N]` otherwise.
     */
    data class Array(
        val elem: AbiType,
        val length: kotlin.Int?,
    ) : AbiType() {
        init {
            require(length == null || length >= 0) { "negative array length" }
        }

        override val canonical get() = "${elem.canonical}[${length ?: ""}]"

        /**
         * Any unsized array is dynamic, and so is a sized one whose element is dynamic, as in
         * string[2].
         */
        override val isDynamic get() = length == null || elem.isDynamic

        /**
         * Reached only when the array is static, so length is non-null. Elements are inlined:
         * uint256[3] takes 3 * 32 = 96 bytes and (uint8,bool)[2] takes 2 * 64 = 128, while a
         * zero-length static array takes 0.
         */
        override val headSize: kotlin.Int
            get() = if (isDynamic) 32 else elem.headSize * length!!
    }

    /**
     * A tuple of heterogeneous elements.
     *
     * [names] holds the component names; by default every name is null.
     */
    data class Tuple(
        val components: List<AbiType>,
        val names: List<String?> = components.map { null },
    ) : AbiType() {
        // Names and the "tuple" keyword are dropped, so the parsed forms "tuple(uint256 a)" and
        // "(uint256)" give the same canonical string.
        override val canonical get() = components.joinToString(",", "(", ")") { it.canonical }

        override val isDynamic get() = components.any { it.isDynamic }

        // A static tuple is inlined into the outer head, so (address,uint256) takes 32 + 32 = 64
        // bytes; a dynamic one takes only a 32-byte offset.
        override val headSize: kotlin.Int
            get() = if (isDynamic) 32 else components.sumOf { it.headSize }
    }

    override fun toString() = canonical

    companion object {
        /**
         * Parse a canonical type string (`uint256`, `bytes32[]`,
         * `(address,uint256)`) into an [AbiType].
         *
         * The `tuple(...)` spelling is accepted as well.
         */
        fun parse(text: String): AbiType {
            val t = text.trim()
            require(t.isNotEmpty()) { "empty type" }

            // Array suffix binds to whatever is on its left, so parse it first
            // and strip it. The length is always `[N]` or `[]`; multi-dimensional
            // arrays fall out naturally by recursion.
            if (t.endsWith("]")) {
                // The last '[' is the outermost suffix, so "uint8[2][]" becomes an unsized array
                // of uint8[2].
                val open = t.lastIndexOf('[')
                // Rejects "[3]" and other suffixes with nothing on their left.
                require(open > 0) { "bad array type: $t" }
                val body = t.substring(open + 1, t.length - 1).trim()
                // A negative number passes here and is rejected by the Array init.
                val len = if (body.isEmpty()) null
                    else body.toIntOrNull() ?: throw IllegalArgumentException("bad array length: $t")
                require(len == null || len <= 100_000) { "array too long: $t" }
                return Array(parse(t.substring(0, open)), len)
            }

            // Tuple: "tuple(a,b,...)" or "(a,b,...)".
            val body = when {
                t.startsWith("tuple(") && t.endsWith(")") -> t.substring(6, t.length - 1)
                t.startsWith("(") && t.endsWith(")") -> t.substring(1, t.length - 1)
                else -> null
            }
            if (body != null) {
                val parsed = splitTopLevel(body).map { Param.parse(it) }
                return Tuple(parsed.map { it.type }, parsed.map { it.name })
            }

            // Aliases map to full types, so "uint" prints as "uint256".
            return when (t) {
                "address" -> Address
                "bool" -> Bool
                "string" -> Str
                "bytes" -> Bytes
                // Shorthand aliases.
                "byte" -> FixedBytes(1)
                "uint" -> UInt(256)
                "int" -> Int(256)
                "function" -> FixedBytes(24) // address(20) + selector(4)
                else -> when {
                    // Sizes that parse but are out of range fail in the type's own init.
                    t.startsWith("uint") -> UInt(t.drop(4).toIntOrNull() ?: throw IllegalArgumentException("unknown type: $t"))
                    t.startsWith("int") -> Int(t.drop(3).toIntOrNull() ?: throw IllegalArgumentException("unknown type: $t"))
                    t.startsWith("bytes") -> FixedBytes(t.drop(5).toIntOrNull() ?: throw IllegalArgumentException("unknown type: $t"))
                    else -> throw IllegalArgumentException("unknown type: $t")
                }
            }
        }

        /**
         * Split a parameter list on top-level commas, respecting nested tuples.
         */
        fun splitTopLevel(s: String): List<String> {
            // A blank list yields no parameters, so "()" parses to an empty tuple.
            if (s.isBlank()) return emptyList()
            val out = mutableListOf<String>()
            var depth = 0
            var start = 0
            for (i in s.indices) {
                when (s[i]) {
                    '(' -> depth++
                    ')' -> {
                        depth--
                        require(depth >= 0) { "unbalanced parentheses" }
                    }
                    ',' if depth == 0 -> {
                        out += s.substring(start, i).trim()
                        start = i + 1
                    }
                }
            }
            require(depth == 0) { "unbalanced parentheses" }
            out += s.substring(start).trim()
            // Rejects "a,,b" and a trailing comma, which leave blank pieces.
            out.forEach { require(it.isNotEmpty()) { "empty parameter" } }
            return out
        }
    }
}
