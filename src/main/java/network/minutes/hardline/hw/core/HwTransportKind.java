/*
 * Three transport families, USB, NFC and QR; getEntries returns the list built once at class load,
 * in that order.
 */
package network.minutes.hardline.hw.core;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/** Which I/O family a connection uses. */
public enum HwTransportKind {
    USB,
    NFC,
    QR;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
