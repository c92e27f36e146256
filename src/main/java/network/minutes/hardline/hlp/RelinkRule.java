/*
 * Timestamp rules in seconds, where 0 or less means unset. They decide whether to show a relink
 * prompt and how refusals relate to later responses and confirmations.
 */
package network.minutes.hardline.hlp;

public final class RelinkRule {
    public static final RelinkRule INSTANCE = new RelinkRule();

    private RelinkRule() {
    }

    public static final boolean show(boolean enabled, long refusedAtSec, long respondedAtSec, long confirmedAtSec) {
        if (!enabled) {
            return false;
        }
        // A confirmation hides the prompt unless a response arrived after it.
        if (confirmedAtSec > 0 && (respondedAtSec == 0 || respondedAtSec <= confirmedAtSec)) {
            return false;
        }
        if (refusedAtSec <= 0) {
            return true;
        }
        // With a refusal on record, the prompt shows only if a response came later, e.g. refused
        // 100 and responded 150 gives true.
        return respondedAtSec > 0 && refusedAtSec < respondedAtSec;
    }

    public static final boolean refusalAnswered(long refusedAtSec, long respondedAtSec) {
        return refusedAtSec > 0 && respondedAtSec > refusedAtSec;
    }

    public static final boolean refusedCard(long cardRefusedAtSec, long cardReceivedAtSec, long confirmedAtSec) {
        return cardRefusedAtSec > 0 && cardReceivedAtSec <= cardRefusedAtSec && confirmedAtSec < cardRefusedAtSec;
    }
}
