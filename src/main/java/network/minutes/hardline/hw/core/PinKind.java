package network.minutes.hardline.hw.core;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/** Which PIN a PIN prompt asks for, disambiguated for the UI. */
public enum PinKind {
    CURRENT,
    /**
     * NEW_FIRST and NEW_SECOND separate entering a new PIN from confirming it.
     */
    NEW_FIRST,
    NEW_SECOND,
    OTHER;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
