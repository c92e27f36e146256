/*
 * Rebuilds a fountain-coded message from parts that may arrive in any order, with repeats and with
 * XOR mixes of several fragments. receivePart checks each part's header against the first part
 * accepted, derives its fragment set with the encoder's rule and pushes it onto a work queue. The
 * queue is drained through process, which routes single-fragment parts to processSimple and mixed
 * parts to processMixed. Each known part is XORed out of mixes that contain it, and any mix that
 * falls to one fragment is queued again. Once every index has a single fragment, the message is
 * joined, trimmed and checked against its CRC-32, setting result or error.
 */
package network.minutes.hardline.hw.qr.ur

import kotlin.collections.ArrayDeque

/** Fountain decoder. */
class FountainDecoder {
    class Part(val indexes: Set<Int>, val data: ByteArray) {
        val index: Int get() = indexes.first()
        val isSimple: Boolean get() = indexes.size == 1
    }

    /**
     * Indexes already solved; its size is what completion and progress are measured against.
     */
    private val received = HashSet<Int>()
    private val simple = HashMap<Int, Part>()           // single-index parts
    private val mixed = LinkedHashMap<Set<Int>, Part>() // multi-index parts
    /**
     * Parts waiting to be processed, including mixes that reduction has just turned into single
     * fragments.
     */
    private val queue = ArrayDeque<Part>()

    private var expectedMessageLen: Int = 0
    private var expectedChecksum: Long = 0
    private var expectedFragmentLen: Int = 0
    /**
     * Null until the first valid part fixes the header; every later part must match it.
     */
    private var expectedIndexes: Set<Int>? = null

    var result: ByteArray? = null
        private set
    var error: UrException? = null
        private set
    /** Fragment indexes selected by the most recently received part. */
    var lastIndexes: Set<Int> = emptySet()
        private set
    var processedCount = 0
        private set

    /**
     * Returns false when decoding is already over or the part fails validation, and true once the
     * part has been queued and processed.
     */
    fun receivePart(p: FountainPart): Boolean {
        if (isComplete) return false
        if (!validate(p)) return false
        val indexes = FountainUtils.chooseFragments(p.seqNum, p.seqLen, p.checksum)
        // The data is copied so that in-place XOR work never touches the caller's array.
        val part = Part(indexes, p.data.copyOf())
        lastIndexes = part.indexes
        queue.addLast(part)
        // Draining stops as soon as a result or error is set, leaving any remaining queued parts
        // unused.
        while (result == null && error == null && queue.isNotEmpty()) {
            process(queue.removeFirst())
        }
        processedCount++
        return true
    }

    val isComplete: Boolean get() = result != null || error != null
    val isSuccess: Boolean get() = result != null
    val expectedPartCount: Int get() = expectedIndexes?.size ?: 0
    val receivedPartCount: Int get() = received.size

    val estimatedPercentComplete: Double
        get() {
            if (isComplete) return 1.0
            val n = (expectedIndexes ?: return 0.0).size
            val est = 1.75 * n
            // Blends parts seen against an expected 1.75 per fragment with the solved share,
            // capped at 0.99 until completion; for n = 10, 7 parts and 3 solved give max(0.4, 0.3)
            // = 0.4.
            return minOf(0.99, maxOf(processedCount / est, received.size.toDouble() / n))
        }

    private fun validate(p: FountainPart): Boolean {
        if (p.seqLen < 1 || p.seqNum < 1 || p.data.isEmpty()) return false
        val ei = expectedIndexes
        if (ei == null) {
            // Fragment length must fit the declared message length and part count.
            if (p.data.size.toLong() * p.seqLen < p.messageLen) return false
            // The message length must lie in (fragmentLen × (seqLen − 1), fragmentLen × seqLen];
            // with 100-byte fragments and seqLen 3, lengths 201 to 300 pass.
            if (p.data.size.toLong() * (p.seqLen - 1) >= p.messageLen) return false
            expectedIndexes = (0 until p.seqLen).toSet()
            expectedMessageLen = p.messageLen
            expectedChecksum = p.checksum
            expectedFragmentLen = p.data.size
            return true
        }
        return ei.size == p.seqLen && expectedMessageLen == p.messageLen &&
            expectedChecksum == p.checksum && expectedFragmentLen == p.data.size
    }

    private fun process(part: Part) {
        if (part.isSimple) processSimple(part) else processMixed(part)
    }

    private fun processMixed(part: Part) {
        // A mix with an index set already stored adds nothing, so it is dropped.
        if (mixed.containsKey(part.indexes)) return
        var p = part
        // Every known single and mix that is a strict subset is XORed out, so the part shrinks as
        // far as current knowledge allows.
        for (q in simple.values) p = p.reduce(q)
        for (q in mixed.values) p = p.reduce(q)
        if (p.isSimple) {
            // A mix reduced to one index goes back on the queue so processSimple records it and
            // spreads it further.
            queue.addLast(p)
            return
        }
        reduceMixedBy(p)
        mixed[p.indexes] = p
    }

    private fun processSimple(part: Part) {
        val index = part.index
        if (received.contains(index)) return
        simple[index] = part
        received.add(index)
        // Completion is reached only when every index from 0 to seqLen − 1 has a single fragment,
        // which makes simple[i] non-null for each i.
        if (received.size == (expectedIndexes?.size)) {
            val out = ByteArray(received.size * expectedFragmentLen)
            for (i in 0 until received.size) {
                val chunk = simple[i]!!.data
                chunk.copyInto(out, i * expectedFragmentLen, 0, expectedFragmentLen)
            }
            // Truncating to the declared length drops the zero padding that partition adds to the
            // last fragment.
            val message = out.copyOf(expectedMessageLen)
            if (Bytewords.crc32(message) == expectedChecksum) {
                result = message
                return
            }
            error = UrException("fountain message checksum mismatch")
            return
        }
        // A new fragment is XORed out of every stored mix that contains it.
        reduceMixedBy(part)
    }

    // --- helpers operating on Parts ---

    private fun Part.reduce(other: Part): Part {
        // Reduction applies only when other's set is a strict subset; for example, {1,3,5} reduced
        // by {3} gives {1,5}, and anything else is returned unchanged.
        if (other.indexes.size < indexes.size && indexes.containsAll(other.indexes)) {
            val data = this.data.copyOf()
            FountainUtils.xorInto(data, other.data)
            val idx = if (other.indexes.isEmpty()) indexes.toSet()
                      else indexes.filterNot { other.indexes.contains(it) }.toSet()
            return Part(idx, data)
        }
        return this
    }

    private fun reduceMixedBy(other: Part) {
        // All mixes are reduced first and the map is then rebuilt under their new index sets, so
        // mixes that end up with equal sets collapse into one entry.
        val reduced = mixed.values.map { it.reduce(other) }
        mixed.clear()
        for (p in reduced) {
            if (p.isSimple) queue.addLast(p) else mixed[p.indexes] = p
        }
    }
}
