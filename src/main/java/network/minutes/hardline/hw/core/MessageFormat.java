package network.minutes.hardline.hw.core;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/** How the device must encode the message bytes before signing. */
public enum MessageFormat {
    EIP191,
    BIP137,
    TIP191,
    SOLANA_OFFCHAIN_V0,
    /**
     * No constant is a default, so callers must pick the encoding explicitly.
     */
    CIP8;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
