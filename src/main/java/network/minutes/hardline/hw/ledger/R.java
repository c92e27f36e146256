package network.minutes.hardline.hw.ledger;

public final class R {
    private R() {
    }
}
