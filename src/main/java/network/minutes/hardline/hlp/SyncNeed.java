/*
 * Three sync requirement levels, NONE, SEED_ONCE and EVERY_SEND, with getEntries returning the
 * cached list.
 */
package network.minutes.hardline.hlp;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum SyncNeed {
    NONE,
    SEED_ONCE,
    EVERY_SEND;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
