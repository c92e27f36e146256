/*
 * Finds a BitBox02 attached over USB, gets the user's permission to use it, and returns a
 * UsbBitBoxTransport for it. open runs the steps in order: it checks that the phone can act as a
 * USB host, takes the first device from find, asks for permission, and turns each failure into a
 * specific HardwareWalletException. bootloaderAttached is consulted only to tell update mode apart
 * from no device at all. requestPermission blocks the caller until the system's reply arrives or
 * the timeout passes, so open blocks too.
 */
package network.minutes.hardline.hw.bitbox02.transport

import android.annotation.SuppressLint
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

/**
 * Enumeration / permission plumbing for a BitBox02.
 *
 * Devices are matched by VID/PID and, when the product string is available, by one of
 * [PRODUCT_STRINGS].
 */
object BitBoxUsb {
    /**
     * Normal mode and update mode share this vendor id but use different product ids, so find and
     * bootloaderAttached never match the same device.
     */
    const val VENDOR_ID = 0x03EB
    const val PRODUCT_ID = 0x2403
    val PRODUCT_STRINGS = setOf("BitBox02", "BitBox02BTC", "BitBox02 Nova Multi", "BitBox02 Nova BTC-only")
    const val BOOTLOADER_PRODUCT_ID = 0x2402

    /**
     * The receiver's filter and the PendingIntent both use this action; if the two differ, the
     * reply is never seen.
     */
    private const val ACTION = "network.minutes.hardline.hw.bitbox02.USB_PERMISSION"

    /** True if a BitBox02 is currently in bootloader/update mode (detectable only, not usable). */
    fun bootloaderAttached(ctx: Context): Boolean {
        val list = (ctx.getSystemService(Context.USB_SERVICE) as UsbManager).deviceList.values
        return list.any { it.vendorId == VENDOR_ID && it.productId == BOOTLOADER_PRODUCT_ID }
    }

    fun find(ctx: Context): List<UsbDevice> {
        val list = (ctx.getSystemService(Context.USB_SERVICE) as UsbManager).deviceList.values
        return list.filter {
            // A device with a null product name is still kept on VID/PID alone.
            it.vendorId == VENDOR_ID && it.productId == PRODUCT_ID &&
                (it.productName == null || it.productName in PRODUCT_STRINGS)
        }
    }

    fun hostSupported(ctx: Context) =
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)

    /** Connect to the first attached BitBox02, requesting USB permission if needed. */
    fun open(ctx: Context): UsbBitBoxTransport {
        if (!hostSupported(ctx)) throw HardwareWalletException.UsbHostUnsupported()
        // If several are attached, only the first in the device map's iteration order is used.
        val device = find(ctx).firstOrNull()
            ?: if (bootloaderAttached(ctx)) throw HardwareWalletException.UnsupportedDevice(
                HwVendor.BITBOX, "It is in update mode. Unplug it and plug it back in.",
            ) else throw HardwareWalletException.NoDevice(HwVendor.BITBOX)
        if (!requestPermission(ctx, device)) throw HardwareWalletException.PermissionDenied(HwVendor.BITBOX)
        return UsbBitBoxTransport(ctx.getSystemService(Context.USB_SERVICE) as UsbManager, device)
    }

    /** Synchronously (well — blocking on a broadcast) request USB permission for [device]. */
    @SuppressLint("UnspecifiedRegisterReceiverFlag", "WrongConstant")
    fun requestPermission(ctx: Context, device: UsbDevice, timeoutMs: Long = 120_000): Boolean {
        val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        if (usb.hasPermission(device)) return true
        val latch = CountDownLatch(1); var granted = false
        val receiver = object : BroadcastReceiver() {
            // No handler is passed when registering, so onReceive runs on the main thread; calling
            // this method from the main thread would leave the latch waiting out the full timeout.
            override fun onReceive(c: Context, i: Intent) {
                if (i.action != ACTION) return
                granted = i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false); latch.countDown()
            }
        }
        val f = IntentFilter(ACTION)
        if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED)
        else ctx.registerReceiver(receiver, f)
        try {
            // The system adds the device and granted extras when the intent fires, which needs a
            // mutable PendingIntent on API 31 and up; setPackage limits the broadcast to this app.
            val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            usb.requestPermission(device, PendingIntent.getBroadcast(
                ctx, 0, Intent(ACTION).setPackage(ctx.packageName), flags,
            ))
            // The await result is ignored: on timeout granted stays false, so the method returns
            // false.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } finally { try { ctx.unregisterReceiver(receiver) } catch (e: Exception) {} }
        return granted && usb.hasPermission(device)
    }
}
