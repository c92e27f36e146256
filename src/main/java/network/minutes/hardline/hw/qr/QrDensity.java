/*
 * Three QR density levels, each holding a fixed multiplier (0.5, 1.0 or 1.5) read through
 * getFactor, with getEntries returning the Kotlin enum entries list.
 */
package network.minutes.hardline.hw.qr;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum QrDensity {
    LOWER(0.5),
    NORMAL(1.0),
    HIGHER(1.5);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final double factor;

    QrDensity(double factor) {
        this.factor = factor;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final double getFactor() {
        return this.factor;
    }
}
