package network.minutes.hardline.hw.ledger.transport;

import java.io.Closeable;

/**
 * Raw byte-level channel to a connected Ledger.
 */
public interface Transport extends Closeable {
    /** Send one outbound packet, receive one inbound packet. */
    byte[] exchange(byte[] packet);
}
