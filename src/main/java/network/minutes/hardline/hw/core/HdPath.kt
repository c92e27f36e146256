package network.minutes.hardline.hw.core

/**
 * A BIP-32 path as indices rather than a string, with the hardened bit kept in each index.
 */
class HdPath(indices: LongArray) {

    /**
     * The array is copied, so later writes to the caller's array can't change this path or its
     * hash code.
     */
    val indices: LongArray = indices.copyOf()

    init {
        // An empty path is rejected, so a bare "m" can't be represented. withLast relies on there
        // being at least one level.
        require(this.indices.size in 1..10) { "path must have 1 to 10 levels" }
        this.indices.forEach { require(it in 0..0xFFFFFFFFL) { "path index out of range" } }
    }

    val depth: Int get() = indices.size

    /** True when index [i] is hardened (>= 2^31). */
    fun isHardened(i: Int): Boolean = indices[i] and HARDENED != 0L

    /** A copy with the last element replaced (e.g. advancing the address index). */
    fun withLast(index: Long): HdPath {
        val updated = indices.copyOf()
        updated[updated.size - 1] = index
        return HdPath(updated)
    }

    /**
     * copyOf pads the new slot with 0, then the given index fills it. An 11th level fails the init
     * check.
     */
    fun child(index: Long): HdPath =
        HdPath(indices.copyOf(indices.size + 1).also { it[it.size - 1] = index })

    override fun toString(): String = "m/" + indices.joinToString("/") { i ->
        if (i and HARDENED != 0L) "${i and 0x7FFFFFFFL}'" else "$i"
    }

    /**
     * LongArray compares by identity, so equality and hashing go by contents.
     */
    override fun equals(other: Any?): Boolean =
        other is HdPath && other.indices.contentEquals(indices)

    override fun hashCode(): Int = indices.contentHashCode()

    companion object {
        const val HARDENED: Long = 0x80000000L

        // Indices are raw, so set HARDENED on hardened levels yourself, e.g. of(44L or HARDENED,
        // 0L).
        fun of(vararg indices: Long): HdPath = HdPath(indices)

        // Accepts paths with or without the "m/" (or "M/") prefix; a hardened level ends in ', h or H.
        fun parse(s: String): HdPath {
            val parts = s.trim().removePrefix("m/").removePrefix("M/").split('/')
                .filter { it.isNotEmpty() }
            val indices = LongArray(parts.size) { i ->
                val part = parts[i]
                val hardened = part.endsWith("'") || part.endsWith("h") || part.endsWith("H")
                val number = part.trimEnd('\'', 'h', 'H').toLong()
                // The range is checked before the hardened bit is added, so "2147483648" is
                // rejected instead of silently becoming hardened. For example, "60h" gives 60 or
                // 0x80000000 = 0x8000003C.
                require(number in 0 until HARDENED) { "path index out of range: $part" }
                if (hardened) number or HARDENED else number
            }
            return HdPath(indices)
        }
    }
}
