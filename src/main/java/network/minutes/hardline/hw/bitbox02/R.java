package network.minutes.hardline.hw.bitbox02;

/**
 * Resource ids for the BitBox02 transport module.
 */
public final class R {
    private R() {
    }

    public static final class xml {
        public static int bitbox02_usb_filter = 2131755009;

        private xml() {
        }
    }
}
