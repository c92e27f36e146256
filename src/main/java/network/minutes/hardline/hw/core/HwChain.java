/*
 * Lists the chains a device request can target, each fixed to a display label at construction;
 * getEntries gives all fourteen in declaration order.
 */
package network.minutes.hardline.hw.core;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/** A chain a hardware device request can target, with a human-readable label. */
public enum HwChain {
    BITCOIN("Bitcoin"),
    LITECOIN("Litecoin"),
    DOGECOIN("Dogecoin"),
    EVM("Ethereum and EVM networks"),
    CARDANO("Cardano"),
    SOLANA("Solana"),
    XRP("XRP Ledger"),
    STELLAR("Stellar"),
    TEZOS("Tezos"),
    TRON("Tron"),
    COSMOS("Cosmos Hub"),
    TON("TON"),
    NEAR("NEAR"),
    /**
     * BITCOINCASH is declared last, so it follows the other chains in values() and getEntries and
     * has the highest ordinal.
     */
    BITCOINCASH("Bitcoin Cash");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String displayName;

    HwChain(String displayName) {
        this.displayName = displayName;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getDisplayName() {
        return displayName;
    }
}
