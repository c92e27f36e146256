/*
 * Gathers the numeric tags of BitBox02 requests, responses and sub-messages into nested holder
 * classes, one per message family, each with int constants and a single INSTANCE. Nothing here has
 * state or behaviour beyond Resp.getALL, which hands back the ALL array. The same number means
 * different things in different holders, so a tag is only meaningful together with its holder; for
 * example 4 is DEVICE_INFO in Req and Resp but PREVTX_INPUT in BtcReq and NextType.
 */
package network.minutes.hardline.hw.bitbox02.proto;

/**
 * BitBox02 API message constants: request/response type tags and the
 * per-domain enums, recast as holder classes with `int` constants.
 */
public final class BitBoxMsg {
    public static final BitBoxMsg INSTANCE = new BitBoxMsg();

    private BitBoxMsg() {
    }

    /**
     * Error codes run consecutively from 101 to 109; as compile-time constants they are copied
     * into code that reads them, so changing one requires rebuilding those callers.
     */
    public static final class ErrorCode {
        public static final int INVALID_INPUT = 101;
        public static final int MEMORY = 102;
        public static final int GENERIC = 103;
        public static final int USER_ABORT = 104;
        public static final int INVALID_STATE = 105;
        public static final int DISABLED = 106;
        public static final int DUPLICATE = 107;
        public static final int NOISE_ENCRYPT = 108;
        public static final int NOISE_DECRYPT = 109;
        public static final ErrorCode INSTANCE = new ErrorCode();

        private ErrorCode() {
        }
    }

    /** Request type tags. */
    public static final class Req {
        /**
         * Request tags are listed out of numeric order, so a new tag must be checked against all
         * of them for clashes; for instance 24 and 25 are already taken by FINGERPRINT and BTC.
         */
        public static final int DEVICE_INFO = 4;
        public static final int BTC = 25;
        public static final int FINGERPRINT = 24;
        public static final int BTC_PUB = 8;
        public static final int BTC_SIGN_INIT = 9;
        public static final int RESTORE_FROM_MNEMONIC = 22;
        public static final int BTC_SIGN_INPUT = 10;
        public static final int BTC_SIGN_OUTPUT = 11;
        public static final int ETH = 20;
        public static final int UNLOCK = 32;
        public static final int UNLOCK_CONTINUE = 33;
        public static final Req INSTANCE = new Req();

        private Req() {
        }
    }

    /** Response type tags. */
    public static final class Resp {
        public static final int SUCCESS = 1;
        public static final int ERROR = 2;
        public static final int DEVICE_INFO = 4;
        public static final int PUB = 5;
        public static final int BTC_SIGN_NEXT = 6;
        public static final int FINGERPRINT = 12;
        public static final int BTC = 13;
        public static final int ETH = 11;
        public static final int UNLOCK = 19;
        public static final Resp INSTANCE = new Resp();

        /** All response type tags. */
        public static final int[] ALL = {
                1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19
        };

        private Resp() {
        }

        /**
         * Returns the ALL array object itself, not a copy, so any write through the result changes
         * it for every reader; ALL holds each value from 1 to 19 except 3, a wider set than the
         * named tags above.
         */
        public final int[] getALL() {
            return ALL;
        }
    }

    public static final class BtcReq {
        public static final int PREVTX_INIT = 3;
        public static final int PREVTX_INPUT = 4;
        public static final int PREVTX_OUTPUT = 5;
        public static final int SIGN_MESSAGE = 6;
        public static final int ANTIKLEPTO_SIGNATURE = 7;
        public static final BtcReq INSTANCE = new BtcReq();

        private BtcReq() {
        }
    }

    public static final class BtcResp {
        public static final int SUCCESS = 1;
        public static final int SIGN_NEXT = 3;
        public static final int SIGN_MESSAGE = 4;
        public static final int ANTIKLEPTO_SIGNER_COMMITMENT = 5;
        public static final BtcResp INSTANCE = new BtcResp();

        private BtcResp() {
        }
    }

    /** Xpub output type of a pub request. */
    public static final class XPubType {
        public static final int XPUB = 1;
        public static final XPubType INSTANCE = new XPubType();

        private XPubType() {
        }
    }

    /** What the device asks for next while signing a BTC transaction. */
    public static final class NextType {
        /**
         * INPUT through PAYMENT_REQUEST run from 0 to 7 with no gaps; the PREVTX values 3 to 5
         * match the BtcReq constants of the same names.
         */
        public static final int INPUT = 0;
        public static final int OUTPUT = 1;
        public static final int DONE = 2;
        public static final int PREVTX_INIT = 3;
        public static final int PREVTX_INPUT = 4;
        public static final int PREVTX_OUTPUT = 5;
        public static final int HOST_NONCE = 6;
        public static final int PAYMENT_REQUEST = 7;
        public static final NextType INSTANCE = new NextType();

        private NextType() {
        }
    }

    /** State of an unlock response. */
    public static final class UnlockState {
        /**
         * Numbering starts at 0 rather than 1, unlike the Req and Resp tags, so 0 is a named state
         * here, PASSPHRASE_PENDING.
         */
        public static final int PASSPHRASE_PENDING = 0;
        public static final int HOST_ENTRY_READY = 1;
        public static final int PASSPHRASE_ENTERED = 2;
        public static final int DONE = 3;
        public static final UnlockState INSTANCE = new UnlockState();

        private UnlockState() {
        }
    }

    /** Simple BTC script config types. */
    public static final class SimpleType {
        /**
         * Numbered from 0 and separate from BtcOutputType, where P2WPKH is 3 and P2TR is 5; here
         * they are 1 and 2.
         */
        public static final int P2WPKH_P2SH = 0;
        public static final int P2WPKH = 1;
        public static final int P2TR = 2;
        public static final SimpleType INSTANCE = new SimpleType();

        private SimpleType() {
        }
    }

    // ---------------------------------------------------------------- Eth

    public static final class EthOutput {
        public static final int ADDRESS = 0;
        public static final int XPUB = 1;
        public static final EthOutput INSTANCE = new EthOutput();

        private EthOutput() {
        }
    }

    public static final class EthReq {
        public static final int PUB = 1;
        public static final int SIGN = 2;
        public static final int SIGN_MSG = 3;
        public static final int ANTIKLEPTO_SIGNATURE = 4;
        /**
         * EthReq numbers skip 5 and 6 between ANTIKLEPTO_SIGNATURE and SIGN_EIP1559, so those
         * values have no name here.
         */
        public static final int SIGN_EIP1559 = 7;
        public static final int DATA_RESPONSE_CHUNK = 8;
        public static final EthReq INSTANCE = new EthReq();

        private EthReq() {
        }
    }

    public static final class EthResp {
        public static final int PUB = 1;
        public static final int SIGN = 2;
        public static final int ANTIKLEPTO_SIGNER_COMMITMENT = 3;
        /**
         * EthResp skips 4; DATA_REQUEST_CHUNK is 5, while EthReq's DATA_RESPONSE_CHUNK is 8.
         */
        public static final int DATA_REQUEST_CHUNK = 5;
        public static final EthResp INSTANCE = new EthResp();

        private EthResp() {
        }
    }
}
