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
     * Urgent skips the do-not-disturb check, so it only waits or rings. Otherwise, being in a call
     * with dndIgnoreBoth rejects silently.
     */
    public static final Act decide(boolean inCall, boolean dndIgnoreBoth, int activeCount, boolean urgent) {
        int active = activeCount;
        return urgent ? active > 0 ? Act.CALL_WAITING : Act.RING : inCall && dndIgnoreBoth ? Act.REJECT_SILENT : active > 0 ? Act.CALL_WAITING : Act.RING;
    }

    /**
     * Null or blank is never a return.
     */
    public static final boolean isTelrpcReturn(String msg) {
        String t = msg;
        if (t == null || StringsKt.isBlank(t)) {
            return false;
        }
        try {
            // A single non-null parse is enough. An exception from any parser makes the whole
            // answer false.
            return (FlashCliCodec.INSTANCE.parseConfirmation(t) == null && TopUpCall.parse(t) == null && FlashCliCodec.INSTANCE.parseBalance(t) == null && FlashCliCodec.INSTANCE.parseAnySync(t) == null && FlashCliCodec.INSTANCE.parseRequestNotRead(t) == null && FlashCliCodec.INSTANCE.parseSyncHeader(t) == null && FlashCliCodec.INSTANCE.parseSyncData(t) == null && FlashCliCodec.INSTANCE.parseSyncHeaderV2(t) == null && FlashCliCodec.INSTANCE.parseSyncDataV2(t) == null) ? false : true;
        } catch (Exception e) {
            return false;
        }
    }
}
