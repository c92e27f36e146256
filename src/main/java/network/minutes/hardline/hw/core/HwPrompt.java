package network.minutes.hardline.hw.core;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/** Why the device is asking for interactive input. */
public enum HwPrompt {
    PIN_ON_DEVICE,
    PASSPHRASE_ON_DEVICE,
    ADDRESS,
    TRANSACTION,
    /**
     * Fallback for prompts that none of the specific constants describe.
     */
    OTHER;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
