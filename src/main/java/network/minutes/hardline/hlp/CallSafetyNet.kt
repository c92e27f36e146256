package network.minutes.hardline.hlp

import kotlin.math.ceil
import kotlin.math.max

/**
 * Fallback for an over-running call. Pure logic: everything time- and handset-dependent is an
 * input, so every gate can be tested. Any uncertainty keeps the gate closed.
 */
object CallSafetyNet {

    /** One placed call being watched: everything decide() may consider, as plain values. */
    data class Watch(
        /** time the call was placed, in ms */
        val placedAtMs: Long,
        /** how many digits are keyed for this call */
        val digits: Int,
        /** estimated call duration, seconds */
        val estimateSecs: Int,
        /** the destination (as dialled) matched a known Grid number */
        val gridNumber: Boolean,
        /** another call overlapped this watch */
        val overlap: Boolean = false,
        /** the call was seen in progress at least once */
        val sawInCall: Boolean = false,
        /** the call was dropped */
        val dropped: Boolean = false,
        /** the call was not placed by this watch */
        val foreign: Boolean = false,
        /** already fired once for this watch */
        val fired: Boolean = false,
    )

    /**
     * decide() pairs NONE only with a non-OK reason, and each END action only with OK.
     */
    enum class Action {
        NONE,

        /** an echo was seen: end the call */
        END_ECHO,

        /** past the overdue allowance: end the call */
        END_OVERDUE,
    }

    /** reason reported alongside the action */
    enum class Why {
        OK,
        OLD_ANDROID, NO_PERMISSION, NO_ROLE, NO_WATCH, NOT_GRID, OVERLAP, NEVER_UP, DROPPED,
        FOREIGN, FIRED, NOT_IN_CALL, KEYING, NOT_DUE, TOO_LATE,
    }

    // ---- tunables ----
    const val MIN_API = 28                         // lowest supported API level
    const val START_GRACE_MS = 20_000L
    const val SLOW_DIGITS_PER_SEC = 3.0            // assumed slowest keying rate
    const val SETUP_S = 30                         // ring + connect before keying starts
    const val CLOSING_S = 25                       // tail after keying is done
    const val OVERDUE_MARGIN_S = 30                // allowance past the expected end before the hard fire
    const val GIVE_UP_AFTER_OVERDUE_MS = 600_000L  // never fire more than 10 min past overdue

    /**
     * Normalise a number to a digit key for equality matching across formatting: everything that
     * is not a digit falls away, and a leading "00" is removed so it matches the "+" form.
     */
    fun digitsKey(s: String?): String =
        (s ?: "").filter { it.isDigit() }.removePrefix("00")

    /**
     * Does the destination (as dialled) match one of [lines]? Digit keys shorter than 7 never
     * match. A destination typed with a single leading '0' matches a line whose key ends with the
     * destination's key without that '0' (destination key of at least 8 digits); any other
     * destination must match a line's key exactly.
     */
    fun isGridNumber(dialled: String?, lines: Collection<String>): Boolean {
        // drop any ,/; DTMF tail
        val d = (dialled ?: "").substringBefore(',').substringBefore(';')
        val dk = digitsKey(d)
        if (dk.length < 7) return false
        // A leading "00" is the international form: digitsKey already strips it, so such a number
        // takes the exact-match path.
        val handTyped = d.trim().let { it.startsWith("0") && !it.startsWith("00") }
        return lines.any { g ->
            val gk = digitsKey(g)
            if (gk.length < 7) return@any false
            when {
                !handTyped && gk == dk -> true
                // Example: dialled "0123456789" gives "123456789", which matches a line "+44
                // 123456789" (key "44123456789"). The length check requires the line key to be
                // strictly longer, so a line "123456789" does not match.
                handTyped && dk.length >= 8 -> gk.endsWith(dk.removePrefix("0")) && gk.length > dk.length - 1
                else -> false
            }
        }
    }

    /**
     * Worst-case keying finish. Example: placed at 0 with 10 digits gives 30000 + ceil(3333.3) =
     * 33334 ms. Negative digit counts count as zero.
     */
    fun keyedByMs(w: Watch): Long =
        w.placedAtMs + SETUP_S * 1000L + ceil(max(w.digits, 0) / SLOW_DIGITS_PER_SEC * 1000.0).toLong()

    /**
     * The later of the estimate and keying plus tail. Example: a 60 s estimate with the watch
     * above gives max(60000, 58334) = 60000 ms.
     */
    fun expectedEndMs(w: Watch): Long =
        max(w.placedAtMs + max(w.estimateSecs, 0) * 1000L, keyedByMs(w) + CLOSING_S * 1000L)

    fun overdueAtMs(w: Watch): Long =
        expectedEndMs(w) + OVERDUE_MARGIN_S * 1000L

    /**
     * The whole gate as one testable function: handset gates, watch gates, phase gates,
     * hard give-up, echo, then the overdue backstop.
     */
    fun decide(
        watch: Watch?,
        nowMs: Long,
        inCall: Boolean,
        echoSeen: Boolean,
        apiLevel: Int,
        permissionGranted: Boolean,
        roleHeld: Boolean,
    ): Pair<Action, Why> {
        // Handset gates come first, so their reason wins over any watch reason.
        if (apiLevel < MIN_API) return Action.NONE to Why.OLD_ANDROID
        if (!permissionGranted) return Action.NONE to Why.NO_PERMISSION
        if (!roleHeld) return Action.NONE to Why.NO_ROLE
        if (watch == null) return Action.NONE to Why.NO_WATCH
        if (!watch.gridNumber) return Action.NONE to Why.NOT_GRID
        if (watch.overlap) return Action.NONE to Why.OVERLAP
        if (watch.fired) return Action.NONE to Why.FIRED
        if (watch.foreign) return Action.NONE to Why.FOREIGN
        if (watch.dropped) return Action.NONE to Why.DROPPED
        if (!watch.sawInCall) return Action.NONE to Why.NEVER_UP
        if (!inCall) return Action.NONE to Why.NOT_IN_CALL
        // Before keying should be done, even an echo is ignored.
        if (nowMs < keyedByMs(watch)) return Action.NONE to Why.KEYING   // still keying
        // Past the give-up point nothing fires, echo included. Example: overdue at 90000 ms gives
        // up after 690000 ms.
        if (nowMs > overdueAtMs(watch) + GIVE_UP_AFTER_OVERDUE_MS) return Action.NONE to Why.TOO_LATE
        // an echo is the only thing that fires before the overdue time
        if (echoSeen) return Action.END_ECHO to Why.OK
        // backstop: the call ran past its overdue time
        if (nowMs >= overdueAtMs(watch)) return Action.END_OVERDUE to Why.OK
        return Action.NONE to Why.NOT_DUE
    }
}
