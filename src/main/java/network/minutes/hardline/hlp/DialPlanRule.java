/*
 * Classifies an echoed index against the higher of a local and a peer index and returns one
 * Outcome; NO_POOL_MARKER is a public constant that this code does not read.
 */
package network.minutes.hardline.hlp;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public final class DialPlanRule {
    public static final DialPlanRule INSTANCE = new DialPlanRule();
    public static final String NO_POOL_MARKER = "-";

    public enum Outcome {
        CURRENT,
        NEW_POOL,
        NO_POOL,
        STALE,
        TOO_FAR;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    private DialPlanRule() {
    }

    /**
     * More than 20 above max(local, peer) gives TOO_FAR and below it gives STALE. Otherwise
     * newMembers > 0 gives NEW_POOL, else CURRENT when equal and NO_POOL when 1 to 20 above.
     * Example: local 5, peer 8, echo 10, newMembers 0 gives NO_POOL.
     */
    public static final Outcome classify(int localIndex, int peerIndex, int echoIndex, int newMembers) {
        int ref = Math.max(localIndex, peerIndex);
        if (echoIndex > ref + 20) {
            return Outcome.TOO_FAR;
        }
        if (echoIndex < ref) {
            return Outcome.STALE;
        }
        return echoIndex == ref ? newMembers > 0 ? Outcome.NEW_POOL : Outcome.CURRENT : newMembers > 0 ? Outcome.NEW_POOL : Outcome.NO_POOL;
    }
}
