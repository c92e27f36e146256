/*
 * Builds alias tables from non-negative weights and then returns weighted random indexes with two
 * draws each. Weights are scaled to average 1; each under-full column is topped up by a donor
 * index that becomes its alias.
 */
package network.minutes.hardline.hw.qr.ur

/** Vose alias-method sampler. */
class RandomSampler(probabilities: DoubleArray) {
    private val probs: DoubleArray
    private val aliases: IntArray

    init {
        require(probabilities.all { it >= 0 }) { "negative probability" }
        val sum = probabilities.sum()
        require(sum > 0) { "probabilities sum to zero" }
        val n = probabilities.size
        // Weights [1, 0.5] sum to 1.5 and scale to 1.333 and 0.667.
        val scaled = DoubleArray(n) { probabilities[it] * n / sum }
        val small = ArrayList<Int>(); val large = ArrayList<Int>()
        for (i in (0 until n).reversed()) {
            if (scaled[i] < 1) small.add(i) else large.add(i)
        }
        probs = DoubleArray(n)
        aliases = IntArray(n)
        while (small.isNotEmpty() && large.isNotEmpty()) {
            val s = small.removeAt(small.size - 1)
            val l = large.removeAt(large.size - 1)
            probs[s] = scaled[s]; aliases[s] = l
            // The donor gives up the share that s lacked, then is sorted back as small or large;
            // for [1, 0.5], index 1 keeps 0.667 with alias 0, and index 0 drops to exactly 1.0.
            scaled[l] = scaled[s] - 1 + scaled[l]
            if (scaled[l] < 1) small.add(l) else large.add(l)
        }
        // Leftover columns, whether from exhausted pairs or rounding, always keep their own index.
        while (large.isNotEmpty()) probs[large.removeAt(large.size - 1)] = 1.0
        while (small.isNotEmpty()) probs[small.removeAt(small.size - 1)] = 1.0
    }

    /** Returns a random index; [rng] yields values in [0, 1). */
    fun next(rng: () -> Double): Int {
        val n = rng()
        val coin = rng()
        // The first draw picks the column and the second decides between the column and its alias,
        // so each call uses two values from rng.
        val column = (probs.size * n).toInt()
        return if (coin < probs[column]) column else aliases[column]
    }
}
