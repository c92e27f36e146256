/*
 * Locates a Trezor among attached USB devices by vendor/product ID pair, gets the user's USB
 * permission, and builds a UsbTrezorTransport for it. open runs the steps in order: it checks the
 * USB host feature, takes the first device from find, and then blocks in requestPermission before
 * building the transport. It calls bootloaderAttached only to choose which error to throw when
 * nothing matches. requestPermission pairs a one-shot broadcast receiver with a latch, so the
 * calling thread waits for the consent result.
 */
package network.minutes.hardline.hw.trezor.transport

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwVendor

/** Finds an attached Trezor, requests USB permission, and opens a [UsbTrezorTransport]. */
object TrezorUsb {
    /**
     * Vendor/product ID pairs accepted as a normal-mode device. The bootloader pair sits in
     * BOOTLOADER_IDS, so find never returns a device in that mode.
     */
    val IDS = setOf(0x1209 to 0x53c1, 0x534c to 0x0001)

    fun find(ctx: Context): List<UsbDevice> {
        val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        return usb.deviceList.values.filter { (it.vendorId to it.productId) in IDS }
    }

    fun hostSupported(ctx: Context): Boolean =
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)

    fun open(ctx: Context): UsbTrezorTransport {
        if (!hostSupported(ctx)) throw HardwareWalletException.UsbHostUnsupported()
        // When several devices match, only the first in deviceList order is used. When none match,
        // an attached bootloader-mode device replaces the generic NoDevice with a guidance
        // message.
        val dev = find(ctx).firstOrNull()
            ?: throw if (bootloaderAttached(ctx))
                HardwareWalletException.UnsupportedDevice(
                    HwVendor.TREZOR,
                    "It is in update mode. Unplug it and plug it back in without touching the screen.",
                )
            else HardwareWalletException.NoDevice(HwVendor.TREZOR)
        if (!requestPermission(ctx, dev)) throw HardwareWalletException.PermissionDenied(HwVendor.TREZOR)
        val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        return UsbTrezorTransport(usb, dev)
    }

    /**
     * Shows the Android USB consent prompt and waits up to [timeoutMs] for the user's answer
     * (true = allowed). Returns immediately if permission was already granted.
     */
    fun requestPermission(ctx: Context, dev: UsbDevice, timeoutMs: Long = 120_000): Boolean {
        val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        if (usb.hasPermission(dev)) return true

        val latch = CountDownLatch(1)
        // Written on the receiver's thread and read after await; the latch countdown makes the
        // write visible to the waiting thread. onReceive runs on the main thread by default, so
        // calling this from the main thread leaves the latch unreleased until the timeout.
        var granted = false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action != ACTION) return
                granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                latch.countDown()
            }
        }
        val filter = IntentFilter(ACTION)
        // The result arrives through our own package-scoped PendingIntent, so the receiver stays unexported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.registerReceiver(receiver, filter)
        }
        try {
            // The system adds EXTRA_PERMISSION_GRANTED to this intent when it fires, and from
            // Android 12 on that requires a mutable PendingIntent.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val broadcast = PendingIntent.getBroadcast(ctx, 0, Intent(ACTION).setPackage(ctx.packageName), flags)
            usb.requestPermission(dev, broadcast)
            // A timeout is not treated as an error: granted stays false and the method returns
            // false.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            // Swallowing a failed unregister keeps it from replacing an exception thrown inside
            // the try block.
            try {
                ctx.unregisterReceiver(receiver)
            } catch (_: Exception) {
            }
        }
        // Both checks must agree, so a positive broadcast without an actual grant still returns
        // false.
        return granted && usb.hasPermission(dev)
    }

    /** True if a device in *bootloader* mode is attached (vid 0x1209, pid 0x53c0), so the caller
     *  can give better guidance than a generic "no device found". */
    fun bootloaderAttached(ctx: Context): Boolean {
        val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        return usb.deviceList.values.any { (it.vendorId to it.productId) in BOOTLOADER_IDS }
    }

    val BOOTLOADER_IDS = setOf(0x1209 to 0x53c0)
    private const val ACTION = "network.minutes.hardline.hw.trezor.USB_PERMISSION"
}
