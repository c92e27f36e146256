package network.minutes.hardline.hw.core;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

/** Which I/O family a connection uses. */
public enum HwTransportKind {
    USB,
    /**
     * NFC and QR are the air-gapped paths that AirGapPurpose describes.
     */
    NFC,
    QR;

    private static final EnumEntries $ENTRIES = ResultKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
