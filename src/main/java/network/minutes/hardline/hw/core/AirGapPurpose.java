/*
 * Names the three reasons for a QR or NFC exchange; getEntries returns them as a list built once
 * from values() in declaration order.
 */
package network.minutes.hardline.hw.core;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/** Why an air-gapped (QR/NFC) exchange is happening. */
public enum AirGapPurpose {
    CONNECT,
    SIGN_TRANSACTION,
    SIGN_MESSAGE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
