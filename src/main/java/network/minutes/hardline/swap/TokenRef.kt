package network.minutes.hardline.swap

import java.math.BigInteger

import network.minutes.hardline.abi.Hex

/**
 * How a swap leg names a token: the chain's native coin, an index into the
 * versioned token list, or a custom 20-byte address.
 */
sealed class TokenRef {
    object Native : TokenRef() {
        override fun toString() = "Native"
    }
    data class Listed(val index: Int) : TokenRef() {
        /**
         * 0 and 0xFF are the Native and Custom tags in bytes(), so a listed index must fit one
         * byte between them.
         */
        init { require(index in 1..254) { "list index out of range" } }
    }
    class Custom(val address: ByteArray) : TokenRef() {
        init { require(address.size == 20) { "custom token address must be 20 bytes" } }
        /**
         * Compares address contents, since ByteArray equality is by reference.
         */
        override fun equals(other: Any?) =
            other is Custom && other.address.contentEquals(address)
        override fun hashCode() = address.contentHashCode()
        override fun toString() = "Custom(${Hex.enc(address)})"
    }

    /**
     * One byte for Native or Listed. Custom is 0xFF followed by its 20 address bytes, 21 in all.
     */
    fun bytes(): ByteArray = when (this) {
        Native -> byteArrayOf(0)
        is Listed -> byteArrayOf(index.toByte())
        is Custom -> byteArrayOf(0xFF.toByte()) + address
    }

    /** Decimal form: "0" for native, "1" plus a three-digit index, or "2"
     *  plus the address as a 49-digit number. */
    fun decimal(): String = when (this) {
        // Listed(7) gives "1007". 49 digits hold any 160-bit address, since 2^160 - 1 has 49
        // digits.
        Native -> "0"
        is Listed -> "1" + "%03d".format(index)
        is Custom -> "2" + BigInteger(1, address).toString().padStart(49, '0')
    }

    /** The address a path or transaction target carries on-chain. */
    fun pathAddress(version: Int, chain: SwapChains.Chain): ByteArray = when (this) {
        Native -> chain.wrappedBytes
        is Listed -> SwapTokens.byIndex(version, chain.chainId, index)?.bytes
            ?: throw IllegalArgumentException("token $index is not in list v$version for ${chain.name}")
        is Custom -> address
    }

    companion object {
        /** Null is native; an address in the list becomes its listed entry,
         *  any other address stays custom. */
        fun of(address: ByteArray?, version: Int, chainId: Long): TokenRef = when {
            // An address that is in the list always becomes its one-byte Listed form, never
            // Custom.
            address == null -> Native
            else -> SwapTokens.byAddress(version, chainId, address)?.let { Listed(it.index) }
                ?: Custom(address)
        }

        /** Reads the token ref starting at pos and returns it with the
         *  position just past it. */
        fun readBytes(b: ByteArray, pos: Int): Pair<TokenRef, Int> {
            require(pos < b.size) { "token ref missing" }
            // This reverses bytes(). Every tag other than 0 and 0xFF is 1..254, which Listed
            // accepts.
            return when (val tag = b[pos].toInt() and 0xFF) {
                0 -> Native to pos + 1
                0xFF -> {
                    // A custom ref needs the tag plus 20 address bytes.
                    require(pos + 21 <= b.size) { "custom token truncated" }
                    Custom(b.copyOfRange(pos + 1, pos + 21)) to pos + 21
                }
                else -> Listed(tag) to pos + 1
            }
        }
    }
}
