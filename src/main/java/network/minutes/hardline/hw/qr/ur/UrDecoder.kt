package network.minutes.hardline.hw.qr.ur

/**
 * Incremental receiver for animated-QR UR payloads.
 *
 * Feed it the scanned strings one at a time. One instance folds one session;
 * create a fresh instance per import — there is no shared global state.
 * Accepts both single-part URs and multi-part fragments, gated by an optional
 * allow-list of `ur-type`s.
 */
class UrDecoder(
    /** When non-empty, only these ur-types are accepted. */
    private val acceptTypes: Set<String> = emptySet()
) {
    /** Result of feeding one part into the session. */
    enum class Outcome {
        /** Part was not parsed/matched. */
        IGNORED,
        /** Part decoded and counted toward completion — keep scanning. */
        ACCEPTED,
        /** Session finished — stop scanning. */
        COMPLETE,
    }

    /** Fountain reassembler for multi-part sessions. */
    private var fountain: FountainDecoder = FountainDecoder()

    /** Learned from the first part; all subsequent parts must agree. */
    private var expectedType: String? = null

    /** The decoded payload, once [isComplete] and not [error]. */
    var result: Ur? = null
        private set
    private var error: UrException? = null

    /** True once a terminal outcome was reached (success OR error). */
    val isComplete: Boolean get() = result != null || error != null

    fun getError(): UrException? = error

    val estimatedPercentComplete: Double
        get() = if (result != null) 1.0 else fountain.estimatedPercentComplete

    val expectedPartCount: Int get() = fountain.expectedPartCount

    val receivedPartCount: Int get() = fountain.receivedPartCount

    val currentType: String? get() = expectedType

    /**
     * Feed one scanned string into the session.
     *
     * A *rejected* part (invalid UR, wrong type, mismatched sequence, a part
     * the fountain decoder does not take, a decoder error) is reported as
     * [Outcome.IGNORED].
     */
    fun receivePart(text: String): Outcome {
        if (isComplete) return Outcome.IGNORED
        val parsed = try {
            parse(text)
        } catch (_: UrException) {
            return Outcome.IGNORED
        }
        val (type, body) = parsed

        if (acceptTypes.isNotEmpty() && type !in acceptTypes) return Outcome.IGNORED
        expectedType?.let { if (type != it) return Outcome.IGNORED }

        return try {
            if (body.size == 1) {
                // Single-part: the whole payload in one body component.
                val cbor = Bytewords.decode(Bytewords.Style.MINIMAL, body[0])
                result = Ur(type, cbor)
                expectedType = type
                Outcome.COMPLETE
            } else if (body.size == 2) {
                // Multi-part: a sequence component followed by the fragment.
                val (seq, seqLen) = parseSeq(body[0])
                val payloadBytes = Bytewords.decode(Bytewords.Style.MINIMAL, body[1])
                val part = FountainPart.fromCbor(payloadBytes)
                if (part.seqNum != seq || part.seqLen.toLong() != seqLen) {
                    return Outcome.IGNORED
                }
                if (!fountain.receivePart(part)) {
                    return Outcome.IGNORED
                }
                expectedType = type
                when {
                    fountain.isSuccess -> {
                        result = Ur(type, fountain.result!!)
                        Outcome.COMPLETE
                    }
                    fountain.error != null -> {
                        // A fountain-level error discards the session so a new
                        // one can start fresh.
                        fountain = FountainDecoder()
                        expectedType = null
                        Outcome.IGNORED
                    }
                    else -> Outcome.ACCEPTED
                }
            } else {
                Outcome.IGNORED
            }
        } catch (_: UrException) {
            Outcome.IGNORED
        }
    }

    fun reset() {
        fountain = FountainDecoder()
        expectedType = null
        result = null
        error = null
    }

    companion object {
        /**
         * Stateless convenience for a single-part UR.
         */
        fun decode(text: String): Ur {
            val (type, body) = parse(text)
            if (body.size != 1) throw UrException("not a single-part UR")
            val cbor = Bytewords.decode(Bytewords.Style.MINIMAL, body[0])
            return Ur(type, cbor)
        }

        /**
         * Parse a UR string into `(type, body)` where `body` has one element for
         * a single-part UR and two for a multi-part fragment. Throws [UrException]
         * when the string is not a well-formed UR.
         */
        fun parse(text: String): Pair<String, List<String>> {
            val lowered = text.lowercase()
            if (!lowered.startsWith("ur:")) throw UrException("not a UR")
            val parts = lowered.substring(3).split('/')
            if (parts.size < 2) throw UrException("UR has no body")
            val type = parts[0]
            if (!Ur.isUrType(type)) throw UrException("invalid UR type")
            return type to parts.drop(1)
        }

        /**
         * Parse a fountain sequence component. Enforces `1 <= seq <= 0xFFFFFFFF`
         * and `1 <= seqLen <= 0xFFFF`.
         */
        private fun parseSeq(s: String): Pair<Long, Long> {
            val parts = s.split('-')
            if (parts.size != 2) throw UrException("bad sequence component")
            val seq = parts[0].toLongOrNull() ?: throw UrException("bad sequence number")
            val seqLen = parts[1].toLongOrNull() ?: throw UrException("bad sequence length")
            if (seq < 1 || seqLen < 1 || seq > 0xFFFFFFFFL || seqLen > 0xFFFFL) {
                throw UrException("bad sequence component")
            }
            return seq to seqLen
        }
    }
}
