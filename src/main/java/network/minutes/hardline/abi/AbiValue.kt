/*
 * Represents ABI values as a sealed set of cases; tuples and arrays hold further values, so values
 * can nest to any depth.
 */
package network.minutes.hardline.abi

import java.math.BigInteger

/**
 * A runtime ABI value. [Bytes] and [Addr] compare by
 * content (ByteArray has reference equality otherwise).
 */
sealed class AbiValue {
    data class Num(val v: BigInteger) : AbiValue()
    data class Bool(val v: Boolean) : AbiValue()
    data class Str(val v: String) : AbiValue()
    class Bytes(val bytes: ByteArray) : AbiValue() {
        override fun equals(other: Any?): Boolean = other is Bytes && other.bytes.contentEquals(bytes)
        /**
         * Hashes by content as well, so equal Bytes agree in hash-based sets and maps.
         */
        override fun hashCode(): Int = bytes.contentHashCode()
        override fun toString(): String = "Bytes(${Hex.enc(bytes)})"
    }
    class Addr(val bytes: ByteArray) : AbiValue() {
        /**
         * Any other length throws IllegalArgumentException, so every Addr holds exactly 20 bytes.
         */
        init { require(bytes.size == 20) { "address must be 20 bytes" } }
        override fun equals(other: Any?): Boolean = other is Addr && other.bytes.contentEquals(bytes)
        override fun hashCode(): Int = bytes.contentHashCode()
        override fun toString(): String = "Addr(${Hex.enc(bytes)})"
    }
    /**
     * Lists compare element by element, so nested Bytes and Addr still compare by content.
     */
    data class Tup(val items: List<AbiValue>) : AbiValue()
    data class Arr(val items: List<AbiValue>) : AbiValue()
}
