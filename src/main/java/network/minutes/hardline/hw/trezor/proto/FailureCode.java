/*
 * Trezor failure codes as int constants in a class that cannot be created outside itself, apart
 * from its shared INSTANCE. Being plain ints, nothing ties a value to this class, so 2 here means
 * ButtonExpected while MsgType's 2 is Success.
 */
package network.minutes.hardline.hw.trezor.proto;

public final class FailureCode {
    public static final int ActionCancelled = 4;
    public static final int Busy = 15;
    public static final int ButtonExpected = 2;
    public static final int DataError = 3;
    public static final int InProgress = 19;
    public static final int InvalidSignature = 8;
    public static final int ProcessError = 9;
    public static final int NotEnoughFunds = 10;
    public static final int NotInitialized = 11;
    public static final int PinMismatch = 12;
    public static final int InvalidSession = 14;
    /**
     * FirmwareError at 99 sits apart from every other code here, which all fall between 1 and 19.
     */
    public static final int FirmwareError = 99;
    public static final FailureCode INSTANCE = new FailureCode();
    public static final int InvalidProtocol = 17;
    public static final int PinCancelled = 6;
    public static final int PinExpected = 5;
    public static final int PinInvalid = 7;
    public static final int UnexpectedMessage = 1;

    private FailureCode() {
    }
}
