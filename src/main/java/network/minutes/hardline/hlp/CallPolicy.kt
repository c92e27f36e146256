package network.minutes.hardline.hlp

import java.util.Locale

/**
 * Call-handling decisions as pure, testable functions: display
 * windows, redial verdicts, abroad detection and user messages.
 * The caller owns the effects.
 */
object CallPolicy {

    // Display windows per result family, in milliseconds.
    const val GRID_BALANCE_MS = 120_000L
    const val GRID_SWAP_MS = 2_400_000L
    const val GRID_TOPUP_MS = 1_800_000L
    const val GRID_FRAME_MS = 3_500L

    const val GRID_FLASH_MS = 120_000L

    const val GRID_CONFIRM_MS = 300_000L

    const val GRID_REQUEST_MS = 120_000L

    const val GRID_CHAIN_MS = 300_000L

    const val GRID_MARGIN_MS = 20_000L

    // Added to a family's grid window to give its quiet window.
    const val LATE_SLACK_MS = 120_000L

    // A call shorter than this counts as ending early.
    const val EARLY_END_MS = 8_000L

    // Results of abroad().
    const val ABROAD_NONE = 0
    const val ABROAD_ROAMING = 1
    const val ABROAD_NO_LOCAL_LINE = 2

    // Results of redial() and redialFor().
    const val REDIAL_DIAL = 0
    const val REDIAL_SKIP_BLOCKED = 1
    const val REDIAL_SKIP_TWO_SIMS = 2
    const val REDIAL_SKIP_AIRPLANE = 3
    const val REDIAL_SKIP_NO_SIGNAL = 4

    /**
     * SEND_OUTCOME and SERIES share the chain window.
     */
    @JvmStatic
    fun gridWindowMs(family: Family): Long = when (family) {
        Family.SEND_OUTCOME -> GRID_CHAIN_MS

        Family.EVM_SYNC -> GRID_FLASH_MS
        Family.BALANCE -> GRID_BALANCE_MS
        Family.SERIES -> GRID_CHAIN_MS
        Family.REQUEST_REFUSED -> GRID_REQUEST_MS

        Family.SWAP_RESULT -> GRID_SWAP_MS

        Family.TOPUP_RESULT -> GRID_TOPUP_MS
    }

    enum class Family {
        SEND_OUTCOME, EVM_SYNC, BALANCE, SERIES, REQUEST_REFUSED, SWAP_RESULT, TOPUP_RESULT
    }

    /** The grid window for [family] plus [LATE_SLACK_MS]. */
    @JvmStatic
    fun quietWindowMs(family: Family): Long =
        gridWindowMs(family) + LATE_SLACK_MS

    /** True while the last event of [family] happened within its quiet
     *  window before [now]. A time of zero or less means it never fired. */
    @JvmStatic
    @JvmOverloads
    fun lateQuiet(
        family: Family,
        now: Long,
        sent: Long, evmSync: Long, balance: Long, series: Long,
        swapResult: Long = 0L, topupResult: Long = 0L
    ): Boolean {
        // REQUEST_REFUSED follows the latest of its three sources. A send also opens the swap
        // quiet window.
        val last = when (family) {
            Family.SEND_OUTCOME -> sent
            Family.EVM_SYNC -> evmSync
            Family.BALANCE -> balance
            Family.SERIES -> series
            Family.REQUEST_REFUSED -> maxOf(evmSync, maxOf(balance, series))
            Family.SWAP_RESULT -> maxOf(swapResult, sent)
            Family.TOPUP_RESULT -> topupResult
        }
        // Swap and topup times default to 0, so those families stay not quiet unless passed.
        if (last <= 0L) return false
        val elapsed = now - last
        // A last time after now gives false. The window is half-open. For BALANCE that is 120000 +
        // 120000 = 240000 ms, and at exactly 240000 ms it is no longer quiet.
        return elapsed >= 0L && elapsed < quietWindowMs(family)
    }

    @JvmStatic
    fun abroad(simIso: String, netIso: String, roaming: Boolean, hasLocalLine: Boolean): Int {
        // Locale.ROOT keeps the upper-casing independent of the device language.
        val sim = simIso.uppercase(Locale.ROOT)
        val net = netIso.uppercase(Locale.ROOT)
        // The roaming flag wins over the line check. An empty ISO on either side skips the
        // mismatch test.
        if (roaming || (sim.isNotEmpty() && net.isNotEmpty() && sim != net)) return ABROAD_ROAMING
        // An empty SIM ISO always yields ABROAD_NONE here.
        if (sim.isNotEmpty() && !hasLocalLine) return ABROAD_NO_LOCAL_LINE
        return ABROAD_NONE
    }

    @JvmStatic
    fun abroadKey(kind: Int, simIso: String, netIso: String): String? = when (kind) {
        // Upper-cased like abroad(), so "fr"/"de" and "FR"/"DE" give the same key
        // "abroad_r_FR_DE".
        ABROAD_ROAMING -> "abroad_r_" + simIso.uppercase(Locale.ROOT) + "_" + netIso.uppercase(Locale.ROOT)
        ABROAD_NO_LOCAL_LINE -> "abroad_n_" + simIso.uppercase(Locale.ROOT)
        else -> null
    }

    /** Whole seconds of a call that ended early, or -1. */
    @JvmStatic
    fun earlyEndSecs(startedAt: Long, endedAt: Long): Int {
        // Zero or less means unknown. An end before the start gives -1.
        if (startedAt > 0L && endedAt > 0L && endedAt >= startedAt) {
            val length = endedAt - startedAt
            // Truncating division: 7999 ms -> 7, 400 ms -> 0. Exactly 8000 ms is not early.
            if (length < EARLY_END_MS) return (length / 1000L).toInt()
        }
        return -1
    }

    @JvmStatic
    fun earlyEndText(secs: Int): String =
        "The call ended after " + (if (secs <= 1) "a second" else "$secs seconds") +
            ". Your SIM may be out of airtime, may not allow international calls, or may be data-only (a travel eSIM)."

    /** True when the redial verdict holds the send until the user taps Call. */
    @JvmStatic
    fun holdsSend(verdict: Int): Boolean =
        verdict == REDIAL_SKIP_AIRPLANE || verdict == REDIAL_SKIP_NO_SIGNAL

    @JvmStatic
    fun redial(blocked: Boolean, simCount: Int): Int {
        // Blocked takes precedence over the SIM count.
        if (blocked) return REDIAL_SKIP_BLOCKED
        if (simCount >= 2) return REDIAL_SKIP_TWO_SIMS
        return REDIAL_DIAL
    }

    @JvmStatic
    fun redialFor(reason: String?, simCount: Int, airplane: Boolean = false): Int {
        // The reason is checked before the airplane flag. Any other non-null reason counts as
        // blocked.
        if (reason == "AIRPLANE") return REDIAL_SKIP_AIRPLANE
        if (reason == "NO_SIGNAL") return REDIAL_SKIP_NO_SIGNAL
        if (reason != null) return REDIAL_SKIP_BLOCKED
        if (airplane) return REDIAL_SKIP_AIRPLANE
        return redial(false, simCount)
    }

    @JvmStatic
    fun skipMessage(verdict: Int, what: String): String = when (verdict) {
        REDIAL_SKIP_TWO_SIMS ->
            "The line asked for the $what again. This phone has two SIMs, so TELRPC did not call by itself: Android may need you to pick the SIM. Nothing was sent yet. Tap Call again: it places the same signed $what."
        REDIAL_SKIP_AIRPLANE ->
            "You're in airplane mode, so TELRPC did not call by itself. Your $what is held: it will not be redialled until you tap Call again. Nothing was sent yet."
        REDIAL_SKIP_NO_SIGNAL ->
            "There's no signal, so TELRPC did not call by itself. Your $what is held: it will not be redialled until you tap Call again. Nothing was sent yet."
        else ->
            "The line asked for the $what again, but another call was in progress, so TELRPC did not interrupt it. Nothing was sent yet. When that call ends, tap Call again: it places the same signed $what."
    }

    @JvmStatic
    fun updateAvailable(latest: Int, current: Int): Boolean = latest > current

    /** Whether to show what's new; [firstRun] decides when nothing was seen yet. */
    @JvmStatic
    fun whatsNew(lastSeen: Int, current: Int, firstRun: Boolean): Boolean {
        // A lastSeen of zero or less means nothing was seen yet.
        if (lastSeen <= 0) return firstRun
        return lastSeen < current
    }
}
