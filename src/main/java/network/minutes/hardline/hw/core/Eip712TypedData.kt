/*
 * Computes EIP-712 signing digests from a type table, a domain map and a message map. digest
 * hashes the domain and then the primary message through hashStruct, which starts with the keccak
 * of the encodeType string and appends one 32-byte word per declared field from encodeValue; a
 * struct-typed field recurses back into hashStruct. The constructor checks only the type table, so
 * wrong value sizes or Kotlin types surface when the data is hashed, not when it is built. The
 * companion factories assemble Permit and TransferWithAuthorization instances over one shared
 * four-field domain, with Keccak-256 taken from EvmTxCodec.
 */
package network.minutes.hardline.hw.core

import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.math.BigInteger

/**
 * A minimal EIP-712 typed-data builder + hasher.
 *
 * Supported value types: `address` (20 bytes), `uintN`/`intN` (a
 * [BigInteger]), `bytes32`/`bytesN` (an N-byte [ByteArray]), `bool`,
 * `string`, and nested struct references by name. Array types are not
 * supported.
 */
public class Eip712TypedData(
    public val types: Map<String, List<Field>>,
    public val primaryType: String,
    public val domain: Map<String, Any?>,
    public val message: Map<String, Any?>,
) {
    /** A struct member: name + type. */
    public class Field(public val name: String, public val type: String)

    init {
        /**
         * digest always hashes the domain under this exact key, so without it getValue would throw
         * later.
         */
        require("EIP712Domain" in types) { "types must include EIP712Domain" }
        require(primaryType in types) { "unknown primary type $primaryType" }
        // Reject array fields at construction -- encodeValue has no array
        // branch, so caught here: a caller gets a clear require(type) failure,
        // not a ClassCastException at digest time.
        for (fields in types.values) {
            for (f in fields) {
                // Any type ending in a bracket, such as uint256[] or Person[2], is treated as an
                // array.
                require(!f.type.endsWith("]")) { "array fields are not supported" }
            }
        }
    }

    /** `keccak256(0x19 0x01 ‖ hashStruct(EIP712Domain) ‖ hashStruct(primary))`. */
    public fun digest(): ByteArray =
        EvmTxCodec.keccak(
            byteArrayOf(0x19, 0x01) +
                hashStruct("EIP712Domain", domain) +
                hashStruct(primaryType, message),
        )

    /**
     * The EIP-712 `encodeType`: `Primary(…)` then the referenced structs
     * in alphabetical order.
     */
    public fun encodeType(type: String): String {
        // The insertion-ordered set records which struct names have been visited, which stops the
        // recursion from looping on cyclic or repeated references.
        val referenced = LinkedHashSet<String>()
        fun walk(t: String) {
            for (f in types.getValue(t)) {
                // Only names that are keys of types count as structs; excluding the requested type
                // keeps a self-reference from listing the primary twice.
                if (f.type in types && f.type !in referenced && f.type != type) {
                    referenced += f.type
                    walk(f.type)
                }
            }
        }
        walk(type)
        // Primary first, then dependencies sorted by name; e.g. Mail{from Person, to Person} with
        // Person{name string} gives "Mail(Person from,Person to)Person(string name)".
        return (listOf(type) + referenced.sorted())
            .joinToString("") { "$it(${types.getValue(it).joinToString(",") { f -> "${f.type} ${f.name}" }})" }
    }

    /** `keccak256(keccak256(encodeType) ‖ concat(encodeData(field) for field in type))`. */
    public fun hashStruct(
        type: String,
        value: Map<String, Any?>,
    ): ByteArray {
        val buf = ByteArrayOutputStream()
        // The type hash; Kotlin's toByteArray defaults to UTF-8.
        buf.write(EvmTxCodec.keccak(encodeType(type).toByteArray()))
        for (f in types.getValue(type)) {
            // Fields are encoded in declaration order from types, not map order; an absent or null
            // value raises IllegalStateException naming the field.
            buf.write(encodeValue(f.type, value[f.name] ?: error("missing field ${f.name}")))
        }
        return EvmTxCodec.keccak(buf.toByteArray())
    }

    /** Encode one value to its 32-byte word (or 32-byte hash for `string`/`bytes`/struct). */
    private fun encodeValue(
        type: String,
        v: Any?,
    ): ByteArray =
        when {
            // The struct check comes first, so a declared struct name takes precedence over the
            // built-in names below; the value must be a Map or the cast throws.
            type in types -> hashStruct(type, @Suppress("UNCHECKED_CAST") (v as Map<String, Any?>))
            type == "string" -> EvmTxCodec.keccak((v as String).toByteArray(Charsets.UTF_8))
            // The exact "bytes" match must precede the bytesN prefix branch, where an empty suffix
            // would fail toInt.
            type == "bytes" -> EvmTxCodec.keccak(v as ByteArray)
            // true becomes 31 zero bytes followed by 0x01.
            type == "bool" -> word(BigInteger.valueOf(if (v as Boolean) 1 else 0))
            // Twelve zero bytes plus the 20-byte address make the left-padded 32-byte word.
            type == "address" ->
                ByteArray(12) + (v as ByteArray).also {
                    require(it.size == 20)
                }
            type.startsWith("bytes") -> {
                val b = v as ByteArray
                val n = type.removePrefix("bytes").toInt()
                require(b.size == n)
                // Unlike integers, bytesN is right-padded: a bytes4 value becomes its 4 bytes
                // followed by 28 zeros.
                b + ByteArray(32 - b.size)
            }
            type.startsWith("uint") -> word(v as BigInteger)
            type.startsWith("int") -> {
                // Two's-complement into the 32-byte word, mirroring the uint path.
                val bi = v as BigInteger
                // A negative value is shifted by 2^256, so -1 becomes 2^256 - 1 and encodes as 32
                // bytes of 0xFF.
                word(if (bi.signum() >= 0) bi else bi.add(BigInteger.ONE.shiftLeft(256)))
            }
            else -> throw IllegalArgumentException("unsupported EIP-712 type $type")
        }

    /** A non-negative [value] as a left-zero-padded 32-byte big-endian word. */
    private fun word(value: BigInteger): ByteArray {
        require(value.signum() >= 0)
        // Values wider than 256 bits are refused rather than truncated.
        require(value.bitLength() <= 256)
        // BigInteger adds a sign byte when the top bit is set, so 2^255 (bitLength 256) serializes
        // to 33 bytes with a leading zero, and only the last 32 are kept.
        val raw = value.toByteArray().let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else it }
        return ByteArray(32 - raw.size) + raw
    }

    public companion object {
        /**
         * This field order fixes both the EIP712Domain type string and the order in which domain
         * words are hashed.
         */
        private val DOMAIN =
            listOf(
                Field("name", "string"),
                Field("version", "string"),
                Field("chainId", "uint256"),
                Field("verifyingContract", "address"),
            )

        /**
         * The keys must match the DOMAIN field names; chainId is widened to BigInteger because the
         * uint256 branch casts to BigInteger.
         */
        private fun domain(
            name: String,
            version: String,
            chainId: Long,
            contract: ByteArray,
        ): Map<String, Serializable> =
            mapOf(
                "name" to name,
                "version" to version,
                "chainId" to BigInteger.valueOf(chainId),
                "verifyingContract" to contract,
            )

        /** EIP-2612 `Permit`. */
        @Suppress("LongParameterList") // the EIP-2612 permit is genuinely this wide
        public fun permit(
            name: String,
            version: String,
            chainId: Long,
            token: ByteArray,
            owner: ByteArray,
            spender: ByteArray,
            value: BigInteger,
            nonce: BigInteger,
            deadline: BigInteger,
        ): Eip712TypedData {
            val types =
                mapOf(
                    "EIP712Domain" to DOMAIN,
                    "Permit" to
                        listOf(
                            Field("owner", "address"),
                            Field("spender", "address"),
                            Field("value", "uint256"),
                            Field("nonce", "uint256"),
                            Field("deadline", "uint256"),
                        ),
                )
            // Message keys mirror the Permit field names; 20-byte addresses are enforced only when
            // digest runs.
            return Eip712TypedData(
                types,
                "Permit",
                domain(name, version, chainId, token),
                mapOf(
                    "owner" to owner,
                    "spender" to spender,
                    "value" to value,
                    "nonce" to nonce,
                    "deadline" to deadline,
                ),
            )
        }

        /**
         * ERC-3009 `TransferWithAuthorization`. The domain binds the USDC
         * contract + chain id. [name]/[version] default to USDC's.
         */
        @Suppress("LongParameterList")
        public fun transferWithAuthorization(
            chainId: Long,
            usdc: ByteArray,
            from: ByteArray,
            to: ByteArray,
            value: BigInteger,
            validAfter: BigInteger,
            validBefore: BigInteger,
            nonce: ByteArray,
            name: String = "USD Coin",
            version: String = "2",
        ): Eip712TypedData {
            val types =
                mapOf(
                    "EIP712Domain" to DOMAIN,
                    "TransferWithAuthorization" to
                        listOf(
                            Field("from", "address"),
                            Field("to", "address"),
                            Field("value", "uint256"),
                            Field("validAfter", "uint256"),
                            Field("validBefore", "uint256"),
                            Field("nonce", "bytes32"),
                        ),
                )
            // The nonce must be exactly 32 bytes, because the bytes32 branch requires that size
            // when digest runs.
            return Eip712TypedData(
                types,
                "TransferWithAuthorization",
                domain(name, version, chainId, usdc),
                mapOf(
                    "from" to from,
                    "to" to to,
                    "value" to value,
                    "validAfter" to validAfter,
                    "validBefore" to validBefore,
                    "nonce" to nonce,
                ),
            )
        }
    }
}
