/*
 * Trezor button-request codes as int constants; this numbering is separate, so Address is 10 here
 * but 30 in MsgType.
 */
package network.minutes.hardline.hw.trezor.proto;

public final class ButtonCode {
    public static final int Address = 10;
    public static final int ConfirmOutput = 3;
    public static final int FeeOverThreshold = 2;
    public static final ButtonCode INSTANCE = new ButtonCode();
    public static final int PassphraseEntry = 19;
    public static final int PinEntry = 20;
    public static final int PublicKey = 11;
    public static final int SignTx = 8;

    private ButtonCode() {
    }
}
