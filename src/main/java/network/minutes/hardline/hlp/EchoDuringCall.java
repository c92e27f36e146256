/*
 * Makes two stateless checks for an incoming echo. decide chooses ring, call-waiting or a silent
 * reject. isTelrpcReturn tests whether a message parses as any of several FlashCliCodec or
 * TopUpCall formats.
 */
package network.minutes.hardline.hlp;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;
import kotlin.text.StringsKt;

public final class EchoDuringCall {
    public static final EchoDuringCall INSTANCE = new EchoDuringCall();

    public enum Act {
        RING,
        CALL_WAITING,
        REJECT_SILENT;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    private EchoDuringCall() {
    }

    /**
     * urgent skips the do-not-disturb check, so urgent with activeCount 2 gives CALL_WAITING. A
     * non-urgent echo is rejected silently only when both inCall and dndIgnoreBoth hold. Otherwise
     * any activeCount above zero gives CALL_WAITING and zero gives RING.
     */
    public static final Act decide(boolean inCall, boolean dndIgnoreBoth, int activeCount, boolean urgent) {
        return urgent ? activeCount > 0 ? Act.CALL_WAITING : Act.RING : inCall && dndIgnoreBoth ? Act.REJECT_SILENT : activeCount > 0 ? Act.CALL_WAITING : Act.RING;
    }

    public static final boolean isTelrpcReturn(String msg) {
        if (msg == null || StringsKt.isBlank(msg)) {
            return false;
        }
        try {
            // Parsers run in order and stop at the first non-null result. If any parser throws
            // before a match, the catch returns false.
            return (FlashCliCodec.INSTANCE.parseConfirmation(msg) == null && TopUpCall.parse(msg) == null && FlashCliCodec.INSTANCE.parseBalance(msg) == null && FlashCliCodec.INSTANCE.parseAnySync(msg) == null && FlashCliCodec.INSTANCE.parseRequestNotRead(msg) == null && FlashCliCodec.INSTANCE.parseSyncHeader(msg) == null && FlashCliCodec.INSTANCE.parseSyncData(msg) == null && FlashCliCodec.INSTANCE.parseSyncHeaderV2(msg) == null && FlashCliCodec.INSTANCE.parseSyncDataV2(msg) == null) ? false : true;
        } catch (Exception e) {
            return false;
        }
    }
}
