package network.minutes.hardline.hw.trezor;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int trezor_usb_filter = 2131755012;

        private xml() {
        }
    }
}
