package network.minutes.hardline.hw.bitbox02.transport;

import java.io.Closeable;

import network.minutes.hardline.hw.core.HardwareWalletException;

/**
 * Raw byte exchange with a BitBox02, one USB HID report at a time.
 */
public interface BitBoxTransport extends Closeable {
    /** Writes one report. */
    void writeReport(byte[] report) throws HardwareWalletException.Timeout, HardwareWalletException.Unplugged;

    /**
     * Reads one report, waiting up to [timeoutMillis].
     */
    byte[] readReport(int timeoutMillis) throws HardwareWalletException.Unplugged;
}
