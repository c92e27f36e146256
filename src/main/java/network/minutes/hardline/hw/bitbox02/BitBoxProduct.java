/*
 * Maps each kind of connected BitBox02 to a display label and a flag for multi-coin support; each
 * constant fixes both values at construction, and the getters only read them.
 */
package network.minutes.hardline.hw.bitbox02;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/**
 * Which BitBox02 product a connected device is.
 *
 * `multi` is true only for the multi-coin variants.
 */
public enum BitBoxProduct {
    MULTI("BitBox02", true),
    BTC_ONLY("BitBox02 Bitcoin-only", false),
    NOVA_MULTI("BitBox02 Nova", true),
    NOVA_BTC_ONLY("BitBox02 Nova Bitcoin-only", false),
    /**
     * UNKNOWN reuses the MULTI label but reports multi as false, so the label alone cannot tell
     * these two apart.
     */
    UNKNOWN("BitBox02", false);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String displayName;
    private final boolean multi;

    BitBoxProduct(String displayName, boolean multi) {
        this.displayName = displayName;
        this.multi = multi;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final boolean getMulti() {
        return multi;
    }
}
