package network.minutes.hardline.hw.core;

public final class R {
    private R() {
    }
}
