package network.minutes.hardline.hw.ledger.chains.btc

import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.util.Bytes

/**
 * Merkle tree with the unbalanced split, used to commit ordered element lists and maps and to
 * compute a leaf's inclusion proof for the device.
 */
object Merkle {
    /**
     * Root of an empty list.
     */
    val NIL = ByteArray(32)

    /** The largest power of two strictly less than n. */
    private fun split(n: Int): Int {
        var k = 1
        // For example, n=5 gives 4, n=4 gives 2 and n=2 gives 1. Callers only use it for n ≥ 2.
        while (k * 2 < n) k *= 2
        return k
    }

    /** tagged hash combine, order-sensitive */
    fun combine(left: ByteArray, right: ByteArray): ByteArray =
        Hashes.sha256(byteArrayOf(1) + left + right)

    /**
     * Lexicographic ordering of byte strings by UNSIGNED byte value, a shorter string sorting first
     * on a common prefix.
     */
    fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
        val n = minOf(a.size, b.size)
        for (i in 0 until n) {
            val x = a[i].toInt() and 0xFF
            val y = b[i].toInt() and 0xFF
            // Unsigned, so 0x80 sorts after 0x7F.
            if (x != y) return x - y
        }
        return a.size - b.size
    }

    /** tagged leaf hash of an element preimage */
    fun elementHash(preimage: ByteArray): ByteArray =
        Hashes.sha256(byteArrayOf(0) + preimage)

    fun root(leaves: List<ByteArray>): ByteArray = when (val n = leaves.size) {
        0 -> NIL
        // A single leaf is its own root, with no extra hashing.
        1 -> leaves[0]
        else -> {
            val k = split(n)
            combine(root(leaves.subList(0, k)), root(leaves.subList(k, n)))
        }
    }

    /** inclusion proof (siblings, leaf side up) for `leaves[i]` */
    fun proof(leaves: List<ByteArray>, i: Int): List<ByteArray> {
        require(i in leaves.indices)
        return if (leaves.size == 1) emptyList()
        else {
            val k = split(leaves.size)
            // The deepest sibling comes first and the top-level sibling last. For 3 leaves and i=0
            // the split is 2, giving [l1, l2].
            if (i < k) proof(leaves.subList(0, k), i) + listOf(root(leaves.subList(k, leaves.size)))
            else proof(leaves.subList(k, leaves.size), i - k) + listOf(root(leaves.subList(0, k)))
        }
    }

    /** Verify a leaf hash against the committed root-hash bytes. */
    fun verify(root: ByteArray, treeSize: Int, i: Int,
               leaf: ByteArray, proof: List<ByteArray>): Boolean {
        val computed = verifyGo(leaf, treeSize, i, proof, 0) ?: return false
        return computed.contentEquals(root)
    }

    private fun verifyGo(leaf: ByteArray, treeSize: Int, i: Int,
                         proof: List<ByteArray>, offset: Int): ByteArray? {
        if (treeSize == 1) return leaf
        val k = split(treeSize)
        return if (i < k) {
            val p = verifyGo(leaf, k, i, proof, offset + 1) ?: return null
            // offset counts from the end of the proof, so the top level uses the last element. A
            // proof that is too short returns null.
            combine(p, proof.getOrNull(proof.size - 1 - offset) ?: return null)
        } else {
            val p = verifyGo(leaf, treeSize - k, i - k, proof, offset + 1) ?: return null
            combine(proof.getOrNull(proof.size - 1 - offset) ?: return null, p)
        }
    }

    /**
     * A merkleized map: its keys and values ordered by key (unsigned content order), so the
     * commitment does not depend on how the caller built the map.
     * Its commitment is varint(count) | kroot | vroot.
     */
    class MerkleizedMap(map: Map<ByteArray, ByteArray>) {
        val keys: List<ByteArray>
        val values: List<ByteArray>

        init {
            // Sorting by key bytes makes the key and value lists independent of the map's
            // iteration order.
            val sorted = map.entries.sortedWith { x, y -> compareUnsigned(x.key, y.key) }
            keys = sorted.map { it.key }
            values = sorted.map { it.value }
        }

        /**
         * Recomputed on every access. For fewer than 253 entries it is 1 + 32 + 32 = 65 bytes.
         */
        val commitment: ByteArray get() {
            val kroot = root(keys.map(::elementHash))
            val vroot = root(values.map(::elementHash))
            return Bytes.varint(keys.size.toLong()) + kroot + vroot
        }
    }
}
