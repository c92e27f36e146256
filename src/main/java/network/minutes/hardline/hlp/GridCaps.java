/*
 * Bit-flag constants, each a distinct power of two, so they can be OR-ed into one capability mask.
 * BASELINE is 7, the union of XRP_STATE_V3, DOGE_PREVTX_V3 and WITHHELD_KEYPAD (1 | 2 | 4).
 */
package network.minutes.hardline.hlp;

public final class GridCaps {
    public static final int ACCT_CHAINS_V1 = 256;
    public static final int BASELINE = 7;
    public static final int BCH_V1 = 1024;
    public static final int DOGE_PREVTX_V3 = 2;
    public static final GridCaps INSTANCE = new GridCaps();
    public static final int LOW_TIERS_V1 = 512;
    public static final int MIDNIGHT_V1 = 8192;
    public static final int NANO_PRIOR_V1 = 16384;
    public static final int NANO_V1 = 2048;
    public static final int REQUEST_AUTH_V1 = 32;
    public static final int SWAP_V1 = 16;
    public static final int UTXO_PREVTX_V3 = 8;
    public static final int WITHHELD_KEYPAD = 4;
    public static final int XRP_DEST_FLAGS = 64;
    public static final int XRP_STATE_V3 = 1;

    private GridCaps() {
    }
}
