package network.minutes.hardline.hw.qr.cbor

import java.math.BigInteger

/**
 * A CBOR data item (RFC 8949), as [CborDecoder] reads and [CborEncoder] writes it. Items compare
 * by content, so equal map keys are found as duplicates.
 */
sealed class Cbor {
    data class UInt(val value: BigInteger) : Cbor()
    /** A negative integer; [value] is the number itself (-1 - argument). */
    data class NInt(val value: BigInteger) : Cbor()
    class Bytes(val value: ByteArray) : Cbor() {
        override fun equals(other: Any?) = other is Bytes && other.value.contentEquals(value)
        override fun hashCode() = value.contentHashCode()
    }
    data class Text(val value: String) : Cbor()
    data class Array(val items: List<Cbor>) : Cbor()
    /** Entries in their written order. */
    data class Map(val entries: List<Pair<Cbor, Cbor>>) : Cbor()
    data class Tag(val tag: Long, val item: Cbor) : Cbor()
    data class Bool(val value: Boolean) : Cbor()
    data class Float(val value: Double) : Cbor()
    object Null : Cbor()
    object Undefined : Cbor()

    fun encode(): ByteArray = CborEncoder.encode(this)

    /** A map with integer keys, as the registry types use. */
    fun asMap(): kotlin.collections.Map<Long, Cbor> =
        (this as? Map ?: throw CborException("expected a map")).entries.associate { (k, v) -> k.asLong() to v }

    fun asBytes(): ByteArray = (this as? Bytes ?: throw CborException("expected bytes")).value
    fun asText(): String = (this as? Text ?: throw CborException("expected text")).value
    fun asBool(): Boolean = (this as? Bool ?: throw CborException("expected a bool")).value
    fun asArray(): List<Cbor> = (this as? Array ?: throw CborException("expected an array")).items

    fun asLong(): Long {
        val v = when (this) {
            is UInt -> value
            is NInt -> value
            else -> throw CborException("expected an integer")
        }
        if (v.bitLength() > 63) throw CborException("integer too large")
        return v.toLong()
    }

    fun asInt(): Int = asLong().let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else throw CborException("integer too large") }

    /** The item under [tag]; anything else is refused. */
    fun untag(tag: Long): Cbor =
        if (this is Tag && this.tag == tag) item else throw CborException("expected tag $tag")

    /** The item under one of [tags] when it is so tagged, else this item itself. */
    fun untagOptional(vararg tags: Long): Cbor = if (this is Tag && tag in tags) item else this

    companion object {
        fun decode(b: ByteArray): Cbor = CborDecoder(b).decodeAll()

        fun uint(v: Long): Cbor = int(v).also { if (v < 0) throw CborException("negative uint") }
        fun uint(v: Int): Cbor = uint(v.toLong())
        fun int(v: Long): Cbor = if (v >= 0) UInt(BigInteger.valueOf(v)) else NInt(BigInteger.valueOf(v))
        fun bytes(v: ByteArray): Cbor = Bytes(v)
        fun text(v: String): Cbor = Text(v)
        fun bool(v: Boolean): Cbor = Bool(v)
        fun array(vararg items: Cbor): Cbor = Array(items.toList())
        fun array(items: List<Cbor>): Cbor = Array(items)
        fun tag(tag: Long, item: Cbor): Cbor = Tag(tag, item)

        /** A map keyed by integers; entries whose value is null are left out. */
        fun intMap(vararg entries: Pair<Long, Cbor?>): Cbor =
            Map(entries.mapNotNull { (k, v) -> v?.let { int(k) to it } })
    }
}
