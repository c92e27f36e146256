package network.minutes.hardline.hw.qr;

public final class R {
    private R() {
    }
}
