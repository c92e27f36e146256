package network.minutes.hardline.hw.core;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/** A UTXO coin the cross-family transport broker may route to a hardware device. */
public enum UtxoCoin {
    /**
     * Each coin maps to the HwChain of the same name; getChain gives callers its label.
     */
    BITCOIN(HwChain.BITCOIN),
    LITECOIN(HwChain.LITECOIN),
    DOGECOIN(HwChain.DOGECOIN),
    /**
     * Maps to HwChain.BITCOINCASH, labelled "Bitcoin Cash".
     */
    BITCOINCASH(HwChain.BITCOINCASH);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final HwChain chain;

    UtxoCoin(HwChain chain) {
        this.chain = chain;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final HwChain getChain() {
        return chain;
    }
}
