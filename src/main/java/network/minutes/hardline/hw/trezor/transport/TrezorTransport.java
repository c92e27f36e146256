/*
 * Contract for a Trezor byte channel: callers write whole reports, read reports of a requested
 * length, and close it when done, as Closeable requires.
 */
package network.minutes.hardline.hw.trezor.transport;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketException;

import network.minutes.hardline.hw.core.HardwareWalletException;

/**
 * Report-level channel to a connected Trezor.
 */
public interface TrezorTransport extends Closeable {
    void writeReport(byte[] report) throws IOException, HardwareWalletException.Timeout, HardwareWalletException.Unplugged;

    byte[] readReport(int length) throws SocketException, HardwareWalletException.Unplugged;
}
