/*
 * Trezor message-type numbers, held as public int constants in a class that cannot be created
 * outside itself, apart from the shared INSTANCE. The values form their own numbering, distinct
 * from ButtonCode, FailureCode and Capability, so a number must be read together with the class it
 * came from. Many request names sit one below their matching reply, and each coin family keeps its
 * own block of numbers.
 */
package network.minutes.hardline.hw.trezor.proto;

public final class MsgType {
    public static final int Address = 30;
    public static final int ButtonAck = 27;
    public static final int Cancel = 20;
    /**
     * ButtonRequest 26 pairs with ButtonAck 27, one above it.
     */
    public static final int ButtonRequest = 26;
    /**
     * GetPublicKey 11 pairs with PublicKey 12, as GetAddress 29 does with Address 30.
     */
    public static final int GetPublicKey = 11;
    /**
     * Cardano messages span 305 to 322, and declaration order says nothing about numeric order,
     * e.g. CardanoSignTxInit is 320 while CardanoSignTxFinished is 319.
     */
    public static final int CardanoAddress = 308;
    public static final int CardanoGetAddress = 307;
    public static final int CardanoGetPublicKey = 305;
    public static final int CardanoPublicKey = 306;
    public static final int CardanoSignTxFinished = 319;
    public static final int CardanoSignTxInit = 320;
    public static final int CardanoTxBodyHash = 318;
    public static final int CardanoTxHostAck = 317;
    public static final int CardanoTxInput = 321;
    public static final int CardanoTxItemAck = 313;
    public static final int CardanoTxWitnessRequest = 315;
    public static final int CardanoTxWitnessResponse = 316;
    public static final int CardanoTxOutput = 322;
    public static final int LoadDevice = 13;
    /**
     * DebugLink messages take 100 to 102, a block of their own.
     */
    public static final int DebugLinkDecision = 100;
    public static final int DebugLinkGetState = 101;
    public static final int DebugLinkState = 102;
    public static final int EthereumTxAck = 60;
    public static final int EndSession = 83;
    public static final int EthereumAddress = 57;
    public static final int EthereumGetAddress = 56;
    /**
     * EthereumGetPublicKey 450, EthereumPublicKey 451 and EthereumSignTxEIP1559 452 lie far above
     * the other Ethereum numbers, which run from 56 to 66.
     */
    public static final int EthereumGetPublicKey = 450;
    public static final int EthereumPublicKey = 451;
    public static final int EthereumMessageSignature = 66;
    public static final int EthereumSignMessage = 64;
    public static final int EthereumSignTx = 58;
    public static final int EthereumSignTxEIP1559 = 452;
    public static final int EthereumTxRequest = 59;
    public static final int Failure = 3;
    public static final int Features = 17;
    public static final int GetAddress = 29;
    public static final int GetFeatures = 55;
    public static final int Initialize = 0;
    public static final MsgType INSTANCE = new MsgType();
    public static final int LockDevice = 24;
    public static final int PassphraseAck = 42;
    /**
     * PinMatrixRequest 18 pairs with PinMatrixAck 19, just as PassphraseRequest 41 pairs with
     * PassphraseAck 42.
     */
    public static final int PinMatrixRequest = 18;
    public static final int PublicKey = 12;
    public static final int RippleAddress = 401;
    public static final int RippleGetAddress = 400;
    public static final int RippleSignTx = 402;
    public static final int RippleSignedTx = 403;
    public static final int SignMessage = 38;
    public static final int Success = 2;
    public static final int PinMatrixAck = 19;
    public static final int PassphraseRequest = 41;
    /**
     * SignTx 15 sits apart from TxRequest 21 and TxAck 22, which are adjacent to each other.
     */
    public static final int SignTx = 15;
    public static final int MessageSignature = 40;
    /**
     * Solana uses 900 to 905, Tron 2200 to 2206, Tezos 150 to 155 and Ripple 400 to 403.
     */
    public static final int SolanaAddress = 903;
    public static final int SolanaGetAddress = 902;
    public static final int SolanaGetPublicKey = 900;
    public static final int SolanaPublicKey = 901;
    public static final int SolanaSignTx = 904;
    public static final int SolanaTxSignature = 905;
    /**
     * Stellar values are scattered between 202 and 230 rather than forming a run.
     */
    public static final int StellarAddress = 208;
    public static final int StellarGetAddress = 207;
    public static final int StellarSignTx = 202;
    public static final int StellarSignedTx = 230;
    public static final int StellarTxOpRequest = 203;
    public static final int StellarCreateAccountOp = 210;
    public static final int StellarPaymentOp = 211;
    public static final int TezosAddress = 151;
    public static final int TezosGetAddress = 150;
    public static final int TezosSignTx = 152;
    public static final int TezosSignedTx = 153;
    public static final int TezosGetPublicKey = 154;
    public static final int TezosPublicKey = 155;
    public static final int TronAddress = 2201;
    public static final int TronContractRequest = 2204;
    public static final int TronGetAddress = 2200;
    public static final int TronSignTx = 2202;
    public static final int TronSignature = 2203;
    public static final int TronTransferContract = 2205;
    public static final int TronTriggerSmartContract = 2206;
    public static final int TxAck = 22;
    public static final int TxRequest = 21;

    private MsgType() {
    }
}
