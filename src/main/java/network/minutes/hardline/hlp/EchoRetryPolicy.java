/*
 * Decides whether to wait, retry or give up on an echo, based on call timing and an attempt count.
 * A retry may come 45 s after a call ends, or 100 s after it starts if no end is recorded for it.
 */
package network.minutes.hardline.hlp;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public final class EchoRetryPolicy {
    public static final long AFTER_CALL_MS = 45000;
    public static final EchoRetryPolicy INSTANCE = new EchoRetryPolicy();
    public static final int MAX_ATTEMPTS = 2;
    public static final long NO_CALL_END_MS = 100000;

    public enum Act {
        WAIT,
        RETRY,
        FAILED;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    private EchoRetryPolicy() {
    }

    /**
     * No call started yet (start ≤ 0) or a call in progress means WAIT. Once now reaches the retry
     * time, 0 or 1 attempts give RETRY and 2 or more give FAILED.
     */
    public final Act decide(long now, long lastCallStartMs, long lastCallEndMs, boolean inCall, long retryAt, int attempts) {
        if (lastCallStartMs <= 0 || inCall) {
            return Act.WAIT;
        }
        long at = retryAt;
        // A retry time older than the last call start is recomputed from that call.
        if (at < lastCallStartMs) {
            // End ≥ start means the end belongs to this call. Example: start 1000, end 5000,
            // retryAt 0 gives at = 50000.
            at = lastCallEndMs >= lastCallStartMs ? lastCallEndMs + AFTER_CALL_MS : lastCallStartMs + NO_CALL_END_MS;
        }
        if (now < at) {
            return Act.WAIT;
        }
        return attempts < MAX_ATTEMPTS ? Act.RETRY : Act.FAILED;
    }
}
