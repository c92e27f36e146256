package network.minutes.hardline.abi

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

/**
 * Ethereum ABI codec, stdlib only.
 *
 * Encoding throws when a value does not fit its type (negative numbers for uint,
 * numbers wider than the declared bits, wrong byte or item counts) instead of
 * wrapping silently.
 *
 * Decoding throws on non-zero padding and dirty high bits, and caps dynamic
 * lengths so a length word cannot demand unbounded memory. Decoded arrays are
 * capped at 100_000 items.
 */
object AbiCodec {
    /** 2^256, used to map signed values to and from two's-complement words. */
    private val TWO_256 = BigInteger.ONE.shl(256)

    /** Cap on decoded array length (see header). */
    private const val MAX_ITEMS = 100_000

    /**
     * Encode a tuple of values as ABI call data with no selector (the first argument
     * first). Throws if a value does not fit its type.
     */
    fun encode(types: List<AbiType>, values: List<AbiValue>): ByteArray {
        require(types.size == values.size) { "expected ${types.size} values, got ${values.size}" }
        return encodeTuple(types, values)
    }

    /** Decode ABI call data (no selector) into values. Throws on dirty or truncated bytes. */
    fun decode(types: List<AbiType>, data: ByteArray): List<AbiValue> =
        (decodeTuple(types, data, 0, strict = true) as AbiValue.Tup).items

    /**
     * Decode and then re-encode, refusing the input if the bytes are not the exact
     * canonical encoding.
     *
     * [decode] alone accepts some non-canonical inputs, such as trailing bytes or
     * offsets that point to unusual places. This wrapper closes that gap by
     * requiring a byte-for-byte round trip through the encoder.
     */
    fun decodeExact(types: List<AbiType>, data: ByteArray): List<AbiValue> {
        val values = decode(types, data)
        val reencoded = encode(types, values)
        // The encoder always places each tail right after the head, in order, and adds nothing
        // after the last one. So a byte-for-byte match rejects trailing bytes, shared or reordered
        // tails, and any padding that decode tolerated.
        require(reencoded.contentEquals(data)) { "call data is not in canonical form (extra or reordered bytes)" }
        return values
    }

    /** selector (first 4 bytes of Keccak-256 of the signature) then the encoded arguments. */
    fun encodeCall(selector: ByteArray, types: List<AbiType>, values: List<AbiValue>): ByteArray {
        require(selector.size == 4) { "selector must be 4 bytes" }
        return selector + encode(types, values)
    }

    /** A non-negative value encoded into one big-endian 32-byte word. */
    fun word(n: BigInteger): ByteArray {
        require(n.signum() >= 0 && n.bitLength() <= 256) { "value does not fit a word" }
        val raw = n.toByteArray()
        // A word with bit 255 set gets a leading sign byte from toByteArray. For example, 2^255
        // yields 33 bytes starting with 0x00, so only the low 32 bytes are kept.
        val unsigned = if (raw.size > 32) raw.copyOfRange(raw.size - 32, raw.size) else raw
        return ByteArray(32 - unsigned.size) + unsigned
    }

    private fun encodeTuple(types: List<AbiType>, values: List<AbiValue>): ByteArray {
        val headSize = types.sumOf { it.headSize }
        val head = ArrayList<ByteArray>(types.size)
        val tail = ArrayList<ByteArray>()
        // Offsets count from the start of this tuple, and the first tail begins right after the
        // head. For (uint256, bytes), the head is 64 bytes, so the offset word holds 64.
        var offset = headSize
        for (i in types.indices) {
            val type = types[i]
            val value = values[i]
            if (type.isDynamic) {
                val encoded = encodeValue(type, value)
                head.add(word(BigInteger.valueOf(offset.toLong())))
                tail.add(encoded)
                offset += encoded.size
            } else {
                head.add(encodeValue(type, value))
            }
        }
        return concat(head + tail)
    }

    private fun encodeValue(type: AbiType, value: AbiValue): ByteArray = when (type) {
        is AbiType.UInt -> {
            val v = (value as? AbiValue.Num ?: fail("uint needs a number")).v
            require(v.signum() >= 0) { "${type.canonical} cannot be negative" }
            require(v.bitLength() <= type.bits) { "too big for ${type.canonical}" }
            word(v)
        }
        is AbiType.Int -> {
            val v = (value as? AbiValue.Num ?: fail("int needs a number")).v
            val limit = BigInteger.ONE.shl(type.bits - 1)
            require(v >= limit.negate() && v < limit) { "out of range for ${type.canonical}" }
            // Negative values are stored as two's complement by adding 2^256. For example, -1
            // becomes 2^256 - 1, a word of all 0xff bytes.
            word(if (v.signum() < 0) v.add(TWO_256) else v)
        }
        AbiType.Address -> {
            val a = (value as? AbiValue.Addr ?: fail("address needed")).bytes
            ByteArray(12) + a
        }
        AbiType.Bool -> word(if ((value as? AbiValue.Bool ?: fail("bool needed")).v) BigInteger.ONE else BigInteger.ZERO)
        is AbiType.FixedBytes -> {
            val b = (value as? AbiValue.Bytes ?: fail("bytes${type.size} needed")).bytes
            require(b.size == type.size) { "bytes${type.size} needs exactly ${type.size} bytes, got ${b.size}" }
            b + ByteArray(32 - b.size)
        }
        AbiType.Bytes -> dyn((value as? AbiValue.Bytes ?: fail("bytes needed")).bytes)
        AbiType.Str -> dyn((value as? AbiValue.Str ?: fail("string needed")).v.toByteArray(Charsets.UTF_8))
        is AbiType.Array -> {
            val items = (value as? AbiValue.Arr ?: fail("array needed")).items
            val fixedLen = type.length
            if (fixedLen != null) require(items.size == fixedLen) { "${type.canonical} needs exactly ${type.length} items" }
            // Array items are laid out as a tuple of the element type. Dynamic elements therefore
            // get offsets relative to the body, which starts after any length word.
            val body = encodeTuple(List(items.size) { type.elem }, items)
            // Only variable-length arrays carry a length word; for fixed-length arrays the count
            // comes from the type.
            if (type.length == null) word(BigInteger.valueOf(items.size.toLong())) + body else body
        }
        is AbiType.Tuple -> {
            val items = (value as? AbiValue.Tup ?: fail("tuple needed")).items
            require(items.size == type.components.size) { "tuple needs ${type.components.size} items" }
            encodeTuple(type.components, items)
        }
    }

    private fun decodeTuple(types: List<AbiType>, data: ByteArray, base: Int, strict: Boolean): AbiValue {
        val items = ArrayList<AbiValue>(types.size)
        var pos = base // running head position in the data; offsets are relative to base
        for (type in types) {
            if (type.isDynamic) {
                val relOffset = readSmall(data, pos, "offset")
                val tailStart = base + relOffset
                require(tailStart >= base && tailStart <= data.size) { "offset points outside the data" }
                items.add(decodeValue(type, data, tailStart))
            } else {
                items.add(decodeValue(type, data, pos))
            }
            // For a dynamic type, the head slot holds only its offset word. The position always
            // advances by the head size, never by the tail.
            pos += type.headSize
        }
        return AbiValue.Tup(items)
    }

    private fun decodeValue(type: AbiType, data: ByteArray, at: Int): AbiValue = when (type) {
        is AbiType.UInt -> {
            val w = slice(data, at, 32)
            val v = BigInteger(1, w)
            require(v.bitLength() <= type.bits) { "dirty high bits in ${type.canonical}" }
            AbiValue.Num(v)
        }
        is AbiType.Int -> {
            val w = slice(data, at, 32)
            val unsigned = BigInteger(1, w)
            // Bit 255 marks a negative value, so 2^256 is subtracted to undo the encoding.
            val signed = if (unsigned.testBit(255)) unsigned.subtract(TWO_256) else unsigned
            val limit = BigInteger.ONE.shl(type.bits - 1)
            // Every byte above the type's width must repeat the sign. An int8 word holding only a
            // low 0xff decodes to 255 and is refused.
            require(signed >= limit.negate() && signed < limit) { "bad sign extension in ${type.canonical}" }
            AbiValue.Num(signed)
        }
        AbiType.Address -> {
            val w = slice(data, at, 32)
            // An address fills the low 20 bytes, and the 12 bytes above must be zero.
            for (b in w.copyOfRange(0, 12)) require(b == 0.toByte()) { "dirty high bytes in address" }
            AbiValue.Addr(w.copyOfRange(12, 32))
        }
        AbiType.Bool -> {
            val v = BigInteger(1, slice(data, at, 32))
            require(v == BigInteger.ZERO || v == BigInteger.ONE) { "bool must be 0 or 1" }
            AbiValue.Bool(v == BigInteger.ONE)
        }
        is AbiType.FixedBytes -> {
            val w = slice(data, at, 32)
            // Fixed bytes are left-aligned, and the right-hand padding must be zero.
            for (b in w.copyOfRange(type.size, 32)) require(b == 0.toByte()) { "dirty padding in bytes${type.size}" }
            AbiValue.Bytes(w.copyOfRange(0, type.size))
        }
        AbiType.Bytes -> AbiValue.Bytes(readDyn(data, at))
        AbiType.Str -> {
            val bytes = readDyn(data, at)
            try {
                AbiValue.Str(
                    Charsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(bytes)).toString(),
                )
            } catch (e: CharacterCodingException) {
                // newDecoder reports malformed input instead of substituting replacement
                // characters, so invalid UTF-8 ends up here.
                throw IllegalArgumentException("string is not valid UTF-8")
            }
        }
        is AbiType.Array -> {
            val (n, body) = if (type.length == null) {
                val len = readSmall(data, at, "array length")
                len to at + 32
            } else {
                type.length to at
            }
            require(n <= MAX_ITEMS) { "array too long" }
            // This runs before List(n) is built, so a large count is refused before any
            // allocation. It is computed in Long so the product cannot overflow.
            require(n.toLong() * type.elem.headSize <= data.size - body) { "array runs past the data" }
            AbiValue.Arr((decodeTuple(List(n) { type.elem }, data, body, strict = false) as AbiValue.Tup).items)
        }
        is AbiType.Tuple -> decodeTuple(type.components, data, at, strict = false)
    }

    private fun readDyn(data: ByteArray, at: Int): ByteArray {
        val len = readSmall(data, at, "length")
        val start = at + 32
        // Written as a subtraction so the bound check cannot overflow Int.
        require(len <= data.size - start) { "bytes run past the data" }
        // Rounds up to whole words, so len 33 needs 64 bytes.
        val padded = ((len + 31) / 32) * 32
        require(start + padded <= data.size) { "missing padding" }
        val padding = data.copyOfRange(start + len, start + padded)
        for (b in padding) require(b == 0.toByte()) { "dirty padding" }
        return data.copyOfRange(start, start + len)
    }

    private fun dyn(bytes: ByteArray): ByteArray {
        // The outer % 32 makes exact multiples pad by 0 instead of 32. For example, 33 bytes pad
        // by 31.
        val padding = (32 - bytes.size % 32) % 32
        return word(BigInteger.valueOf(bytes.size.toLong())) + bytes + ByteArray(padding)
    }

    private fun slice(data: ByteArray, at: Int, len: Int): ByteArray {
        require(at >= 0 && at + len <= data.size) { "data too short" }
        return data.copyOfRange(at, at + len)
    }

    private fun readSmall(data: ByteArray, at: Int, what: String): Int {
        val v = BigInteger(1, slice(data, at, 32))
        // Values below 2^30 convert to Int exactly.
        require(v.bitLength() <= 30) { "$what too large" }
        return v.toInt()
    }

    private fun concat(parts: List<ByteArray>): ByteArray {
        val out = ByteArray(parts.sumOf { it.size })
        var at = 0
        for (part in parts) {
            System.arraycopy(part, 0, out, at, part.size)
            at += part.size
        }
        return out
    }

    private fun fail(message: String): Nothing = throw IllegalArgumentException(message)
}
