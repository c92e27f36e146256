/*
 * Enumerates ten hardware wallet vendors, each with a fixed display label that getDisplayName
 * returns; getEntries exposes them in declaration order through a list built once when the class
 * loads.
 */
package network.minutes.hardline.hw.core;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/** Hardware wallet vendor, with a human-readable label. */
public enum HwVendor {
    LEDGER("Ledger"),
    TREZOR("Trezor"),
    TANGEM("Tangem"),
    BITBOX("BitBox"),
    ONEKEY("OneKey"),
    KEYSTONE("Keystone"),
    NGRAVE("NGRAVE"),
    SAFEPAL("SafePal"),
    PASSPORT("Passport"),
    JADE("Jade");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String displayName;

    HwVendor(String displayName) {
        this.displayName = displayName;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getDisplayName() {
        return displayName;
    }
}
