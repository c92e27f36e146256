/*
 * Numeric registry tags kept as public long constants in a class that cannot be created outside
 * itself, apart from the shared INSTANCE; callers only read the constants.
 */
package network.minutes.hardline.hw.qr.registry;

public final class Tags {
    /**
     * Each sign request is one below its matching signature: BTC 8101 and 8102, Cardano 2202 and
     * 2203 (sign data 2205 and 2206), Solana 1101 and 1102, Tron 5201 and 5202, Ethereum 401 and
     * 402.
     */
    public static final long ACCOUNT = 311L;
    public static final long BTC_SIGNATURE = 8102L;
    public static final long BTC_SIGN_REQUEST = 8101L;
    public static final long CARDANO_CERT_KEY = 2204L;
    public static final long CARDANO_SIGNATURE = 2203L;
    public static final long CARDANO_SIGN_DATA_REQUEST = 2205L;
    public static final long CARDANO_SIGN_DATA_SIGNATURE = 2206L;
    public static final long CARDANO_SIGN_REQUEST = 2202L;
    public static final long CARDANO_UTXO = 2201L;
    public static final long COIN_INFO = 305L;
    /**
     * Each _V2 tag is its base tag plus 40000, e.g. COIN_INFO 305 becomes 40305, and HDKEY 303,
     * KEYPATH 304 and ECKEY 306 follow the same rule.
     */
    public static final long COIN_INFO_V2 = 40305L;
    public static final long COMBO = 405L;
    public static final long ECKEY = 306L;
    public static final long ECKEY_V2 = 40306L;
    public static final long ETH_SIGNATURE = 402L;
    /**
     * ETH_SIGN_REQUEST shares 401 with WSH and ETH_SIGNATURE shares 402 with PK, so a tag number
     * alone does not tell these apart; the surrounding context must decide.
     */
    public static final long ETH_SIGN_REQUEST = 401L;
    public static final long HDKEY = 303L;
    public static final long HDKEY_V2 = 40303L;
    public static final long KEYPATH = 304L;
    public static final long KEYPATH_V2 = 40304L;
    public static final Tags INSTANCE = new Tags();
    public static final long MULTI = 406L;
    public static final long MULTI_ACCOUNTS = 1103L;
    public static final long OUTPUT = 308L;
    public static final long PK = 402L;
    public static final long PKH = 403L;
    public static final long PSBT = 310L;
    public static final long PSBT_EXTEND = 312L;
    /**
     * The script-style tags SH, WSH, PK, PKH, WPKH, COMBO, MULTI, SORTEDMULTI and TR all lie
     * between 400 and 409.
     */
    public static final long SH = 400L;
    public static final long SOL_SIGNATURE = 1102L;
    public static final long SOL_SIGN_REQUEST = 1101L;
    public static final long SORTEDMULTI = 407L;
    public static final long TR = 409L;
    public static final long TRON_SIGNATURE = 5202L;
    public static final long TRON_SIGN_REQUEST = 5201L;
    public static final long UUID = 37L;
    public static final long WPKH = 404L;
    public static final long WSH = 401L;

    private Tags() {
    }
}
