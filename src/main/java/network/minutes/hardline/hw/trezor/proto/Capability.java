/*
 * Coin and feature capability identifiers as int constants with one shared INSTANCE; the numbering
 * is independent, so PassphraseEntry is 17 here but 19 in ButtonCode.
 */
package network.minutes.hardline.hw.trezor.proto;

public final class Capability {
    public static final Capability INSTANCE = new Capability();
    public static final int Bitcoin = 1;
    public static final int BitcoinLike = 2;
    public static final int PassphraseEntry = 17;
    public static final int Ethereum = 7;
    public static final int Ripple = 11;
    public static final int Stellar = 12;
    public static final int Tezos = 13;
    public static final int Cardano = 4;
    public static final int Solana = 18;
    public static final int Tron = 24;

    private Capability() {
    }
}
