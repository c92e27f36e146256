/*
 * Lists send paths by asset and transaction model: native coins, tokens, UTXO chains, ACCT, NANO,
 * MIDNIGHT and SOON; getEntries returns the cached entry list.
 */
package network.minutes.hardline.hlp;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum SendKind {
    NATIVE,
    ERC20,
    USDC_COMPACT,
    BTC_UTXO,
    ADA_UTXO,
    LTC_UTXO,
    DOGE_UTXO,
    SOL_NATIVE,
    XRP_NATIVE,
    TRX_NATIVE,
    SOL_USDC,
    TRX_USDT,
    ACCT,
    BCH_UTXO,
    NANO,
    MIDNIGHT,
    SOON;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
