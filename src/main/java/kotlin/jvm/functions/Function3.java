/*
 * Single-method factory contract that turns an Android context, a USB device and a UI handle into
 * a HardwareSigner. Its throws clause lists the failures a caller must handle: I/O, interruption,
 * key and algorithm errors, and device states such as locked, busy, unplugged, uninitialized,
 * timed out or a rejected pairing.
 */
package kotlin.jvm.functions;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import network.minutes.hardline.hw.HwFailure;
import network.minutes.hardline.hw.core.HardwareSigner;
import network.minutes.hardline.hw.core.HardwareWalletException;
import network.minutes.hardline.hw.core.HwUi;

public interface Function3 {
    HardwareSigner invoke(Context context, UsbDevice usbDevice, HwUi hwUi) throws IOException, InterruptedException, InvalidKeyException, NoSuchAlgorithmException, HwFailure, HardwareWalletException.Busy, HardwareWalletException.DeviceError, HardwareWalletException.DeviceLocked, HardwareWalletException.NotInitialized, HardwareWalletException.PairingRejected, HardwareWalletException.PassphraseRequired, HardwareWalletException.PermissionDenied, HardwareWalletException.Timeout, HardwareWalletException.Unplugged, HardwareWalletException.UnsupportedDevice;
}
