/*
 * Shared fountain rules used by both the encoder and the decoder: fragment sizing, padding
 * partition, deterministic fragment selection and XOR. chooseFragments seeds a Xoshiro256 from
 * seqNum and checksum, draws a degree from RandomSampler and takes that many indexes from a seeded
 * shuffle, so both sides derive identical sets.
 */
package network.minutes.hardline.hw.qr.ur

/** Fountain helpers. */
object FountainUtils {
    fun chooseDegree(seqLen: Int, rng: Xoshiro256): Int {
        // Degree d has weight 1/d; for seqLen 3 the weights are 1, 1/2 and 1/3, so degree 1 comes
        // up with probability 6/11.
        val degreeProbabilities = DoubleArray(seqLen) { 1.0 / (it + 1) }
        return RandomSampler(degreeProbabilities).next { rng.nextDouble() } + 1
    }

    /** The first seqLen parts carry single fragments; later ones mix a pseudo-random subset. */
    fun chooseFragments(seqNum: Long, seqLen: Int, checksum: Long): Set<Int> {
        // Parts 1 to seqLen map straight to fragment seqNum − 1.
        if (seqNum <= seqLen) return setOf((seqNum - 1).toInt())
        // The seed depends only on seqNum and checksum, so every caller with the same header gets
        // the same subset.
        val rng = Xoshiro256(Xoshiro256.be32(seqNum) + Xoshiro256.be32(checksum))
        val degree = chooseDegree(seqLen, rng)
        // The same rng is used for the degree and then the shuffle, so changing the order of these
        // calls changes the selected sets.
        return shuffled((0 until seqLen).toList(), rng).take(degree).toSet()
    }

    fun findNominalFragmentLength(
        messageLen: Int, minFragmentCount: Int, maxFragmentLength: Int
    ): Int {
        require(messageLen > 0 && minFragmentCount > 0 && maxFragmentLength >= minFragmentCount)
        // For messageLen 100, minFragmentCount 10 and max 30, maxFragmentCount is 10; counts 1 to
        // 3 give 100, 50 and 34, and count 4 gives 25, which is returned.
        val maxFragmentCount = maxOf(1, messageLen / minFragmentCount)
        for (fragmentCount in 1 until maxFragmentCount) {
            val fragmentLen = (messageLen + fragmentCount - 1) / fragmentCount
            if (fragmentLen <= maxFragmentLength) return fragmentLen
        }
        // Fallback when no count below maxFragmentCount fits: ceil(messageLen / maxFragmentCount).
        return (messageLen + maxFragmentCount - 1) / maxFragmentCount
    }

    fun partition(message: ByteArray, fragmentLen: Int): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        var start = 0
        while (start < message.size) {
            val end = minOf(start + fragmentLen, message.size)
            val fragment = ByteArray(fragmentLen)
            message.copyInto(fragment, 0, start, end)
            out.add(fragment)   // last fragment zero-padded to fragmentLen
            start += fragmentLen
        }
        return out
    }

    fun <T> shuffled(items: List<T>, rng: Xoshiro256): List<T> {
        val remaining = items.toMutableList()
        val out = ArrayList<T>(items.size)
        while (remaining.isNotEmpty()) {
            // Each draw removes one element from the remaining list, so the output is a
            // permutation of the input in an order fixed by rng.
            out.add(remaining.removeAt(rng.nextInt(0L, (remaining.size - 1).toLong()).toInt()))
        }
        return out
    }

    /** xor source into target, in place (target holds the running mixed value). */
    fun xorInto(target: ByteArray, src: ByteArray) {
        // Loops over target's length, so src must be at least that long.
        for (i in target.indices) target[i] = (target[i].toInt() xor src[i].toInt()).toByte()
    }
}
