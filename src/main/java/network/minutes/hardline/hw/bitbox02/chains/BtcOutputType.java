/*
 * Holds the numeric output-script kinds as int constants numbered 1 through 5; INSTANCE is the
 * single object of an otherwise stateless holder.
 */
package network.minutes.hardline.hw.bitbox02.chains;

/** BtcOutput.simple_type. */
public final class BtcOutputType {
    public static final int P2PKH = 1;
    public static final int P2SH = 2;
    public static final int P2WPKH = 3;
    public static final int P2WSH = 4;
    public static final int P2TR = 5;
    public static final BtcOutputType INSTANCE = new BtcOutputType();

    private BtcOutputType() {
    }
}
