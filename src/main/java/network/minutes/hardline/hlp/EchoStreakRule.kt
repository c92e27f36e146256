package network.minutes.hardline.hlp

/** Echo-trigger streak guard. The reducer holds the state and calls out to this pure rule. After a decline, the prompt stays off until the streak grows past the count recorded at the decline. */
object EchoStreakRule {

    /** Ask the in-app prompt once a non-arrival streak reaches this length. */
    const val PROMPT_AT = 2

    /** Reducer-held echo state. [lastReqAt]/[deliveredAt] are stamp keys. [declinedAt] is 0 when no offer has been declined; otherwise the value of [count] at the decline. */
    data class State(val count: Int = 0, val lastReqAt: Long = 0L, val deliveredAt: Long = 0L, val declinedAt: Int = 0)

    /** How the gated leg ended, as seen by the reducer. */
    enum class End {
        /**
         * An asked-for MISSED leg always counts. Every other unsuppressed leg depends on delta and
         * code.
         */
        FAILED,
        MISSED
    }

    /** Whether this coded leg advances the streak. */
    fun counts(end: End, asked: Boolean, suppressed: Boolean, code: Int, delta: Int): Boolean = when {
        // A suppressed leg never counts.
        suppressed -> false
        // A missed leg that was asked for always counts.
        end == End.MISSED && asked -> true
        // A non-negative delta does not count.
        delta >= 0 -> false
        // Otherwise it counts unless the code is 1, 3 or 4.
        else -> code != 1 && code != 3 && code != 4
    }

    /** A non-arrival for a newer request epoch: increment the streak. */
    fun afterNonArrival(s: State, requestEpoch: Long): State {
        // Non-positive epochs and epochs not newer than lastReqAt are ignored, so a repeated
        // report for one request counts once.
        if (requestEpoch <= 0L || requestEpoch <= s.lastReqAt) return s
        // A delivery at or after this request proves the path, so the streak does not advance.
        if (s.deliveredAt >= requestEpoch)
            // lastReqAt still moves forward, so a later report for this same epoch is ignored as
            // well.
            return s.copy(lastReqAt = requestEpoch)
        // For example, count 1, lastReqAt 10, deliveredAt 8 and epoch 12 give count 2, which
        // reaches PROMPT_AT. After a decline at count 3, the prompt needs count 5.
        return s.copy(count = s.count + 1, lastReqAt = requestEpoch)
    }

    /** A delivery on this epoch: resets the streak and the decline mark. */
    fun afterDelivered(s: State, requestEpoch: Long): State =
        State(count = 0, lastReqAt = s.lastReqAt, deliveredAt = maxOf(requestEpoch, s.deliveredAt), declinedAt = 0)

    /** The offer was declined: remember the current streak length. */
    fun afterDeclined(s: State): State =
        s.copy(declinedAt = s.count)

    /** Whether to prompt: not yet asked, the streak has reached [PROMPT_AT], and it has grown by [PROMPT_AT] since the last decline. */
    fun shouldPrompt(s: State, askedThisOutage: Boolean): Boolean =
        !askedThisOutage && s.count >= PROMPT_AT && s.count >= s.declinedAt + PROMPT_AT
}
