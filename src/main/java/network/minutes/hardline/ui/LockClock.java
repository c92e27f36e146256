package network.minutes.hardline.ui;

/**
 * The lock-timing rules of the session, as pure arithmetic with no Android
 * dependency.
 */
public final class LockClock {

    /** Shortest possible maximum hold since unlocking, however the idle bound is set. */
    public static final long MAX_HOLD_MS = 15 * 60_000L;

    /** Headroom added after the end of an active call. */
    public static final long CALL_MARGIN_MS = 30_000L;

    public static final LockClock INSTANCE = new LockClock();

    /**
     * The moment until which an active call of [callSeconds] (0 = none) keeps
     * the screen, including the margin. Negative durations (malformed
     * transport values) count as no call.
     */
    public final long callUntil(long now, int callSeconds) {
        // The int is widened by 1_000L before multiplying, so large values cannot overflow int.
        // Example: 90 s gives now + 90000 + 30000 = now + 120000.
        return now + Math.max(0, callSeconds) * 1_000L + CALL_MARGIN_MS;
    }

    /**
     * Whether the session must be locked right now.
     *
     * @param now       millis now (injected for tests)
     * @param enteredAt when the PIN was entered; <= 0 means not unlocked, so
     *                  there is nothing to lock
     * @param clientMs  the latest activity moment; while it is not in the
     *                  past, the session stays open (short of the maximum hold)
     * @param ceiling   the idle bound; the maximum hold is never shorter than it
     */
    public final boolean shouldLock(long now, long enteredAt, long clientMs, long ceiling) {
        if (enteredAt <= 0) return false;
        long maxAt = Math.max(MAX_HOLD_MS, ceiling);
        // The hold limit is checked before activity, so even a future clientMs (an active call)
        // cannot keep the session past it. Ceiling 5 min gives 15 min; ceiling 20 min gives 20
        // min.
        if (now - enteredAt >= maxAt) return true;
        if (clientMs >= now) return false;
        // Idle time counts from the later of unlock and activity. Entered 1000, activity 61000,
        // ceiling 60000: locks from 121000.
        return now - Math.max(enteredAt, clientMs) >= ceiling;
    }

    private LockClock() {}
}
