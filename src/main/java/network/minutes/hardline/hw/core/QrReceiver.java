package network.minutes.hardline.hw.core;

/**
 * Incoming animated-QR reassembly: feed each scanned frame's payload text and
 * learn when the whole payload has arrived.
 */
public interface QrReceiver {
    /** Feed one scanned QR payload; returns reception progress. */
    QrProgress receive(String scanned);
}
