package network.minutes.hardline.hw

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.HashSet
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.hw.core.HwUi

/**
 * The USB side of hardware wallets: recognising vendor devices, the Android
 * USB-host permission handshake, the registry of open signers, and `factory`,
 * which overrides the vendor opener when set.
 *
 * USB permission is asynchronous (a system dialog), so the result arrives in a
 * callback (see `requestPermission`).
 */
object HwLink {

    /**
     * Both bootloader product ids are also accepted by vendorOf, so find lists devices in update
     * mode and openSigner is where they are turned away.
     */
    private const val LEDGER_VID = 0x2C97
    private const val BITBOX_VID = 0x03EB
    private const val BITBOX_PID = 0x2403
    private const val BITBOX_BOOT_PID = 0x2402
    private const val TREZOR_VID = 0x1209
    private const val TREZOR1_VID = 0x534C
    private const val TREZOR_PID = 0x53C1
    private const val TREZOR_BOOT_PID = 0x53C0

    /** Trezor and BitBox devices running their bootloader rather than firmware. */
    fun isBootloader(d: android.hardware.usb.UsbDevice): Boolean =
        (d.vendorId == TREZOR_VID && d.productId == TREZOR_BOOT_PID) ||
            (d.vendorId == BITBOX_VID && d.productId == BITBOX_BOOT_PID)

    /**
     * This delegates to isBootloader, so it is also true for a BitBox02 in its bootloader.
     */
    fun isTrezorBootloader(d: UsbDevice): Boolean = isBootloader(d)

    private const val ACTION_PERMISSION = "network.minutes.hardline.USB_PERMISSION"

    /**
     * Every call on this set locks it. closeAll also holds that lock to copy and clear it in one
     * step.
     */
    private val open: MutableSet<HardwareSigner> =
        Collections.synchronizedSet(HashSet<HardwareSigner>())

    /** When set, used by [openSigner] instead of the vendor's registered opener. */
    @Volatile
    var factory: ((Context, UsbDevice, HwUi) -> HardwareSigner)? = null

    /** Whether the device declares USB host support and has a USB manager. */
    fun usbHostAvailable(ctx: Context): Boolean =
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST) &&
            ctx.getSystemService(UsbManager::class.java) != null


    /**
     * Returns an empty list when there is no USB manager. The list includes devices that are in
     * their bootloader.
     */
    fun find(ctx: Context): List<UsbDevice> {
        val mgr = ctx.getSystemService(UsbManager::class.java) ?: return emptyList()
        return mgr.deviceList.values
            .filter { vendorOf(it) != null }
            // Supported vendors first (sort is stable) — the sheet needs only
            // split headers, not its own ordering logic.
            .sortedBy { if (HwVendors.supported(vendorOf(it)!!)) 0 else 1 }
    }

    /** The normalized vendor of a candidate device (lowercase "ledger" /
     *  "trezor" / "bitbox02"), or null. `find` and `openSigner` both route
     *  through it. */
    fun vendorOf(d: UsbDevice): String? = when {
        // Any Ledger product id is accepted.
        d.vendorId == LEDGER_VID -> "ledger"
        (d.vendorId == TREZOR1_VID && d.productId == 1) ||
            (d.vendorId == TREZOR_VID && (d.productId == TREZOR_PID || d.productId == TREZOR_BOOT_PID)) -> "trezor"
        d.vendorId == BITBOX_VID && (d.productId == BITBOX_PID || d.productId == BITBOX_BOOT_PID) -> "bitbox02"
        else -> null
    }

    /** Opens a signer for [d] and registers it as open. */
    fun openSigner(ctx: Context, d: UsbDevice, ui: HwUi): HardwareSigner {
        // The vendor check comes first, so a device that is not a wallet reports NOT_FOUND rather
        // than UPDATE_MODE.
        val v = vendorOf(d) ?: throw HwFailure(HwFailure.Kind.NOT_FOUND, "not a hardware wallet")
        // A device in its bootloader can't be opened; report update mode instead.
        if (isBootloader(d)) {
            throw HwFailure(HwFailure.Kind.UPDATE_MODE, "bootloader")
        }
        // An injected factory takes precedence over the vendor's registered opener.
        val f = factory
            ?: HwVendors.opener(v)
            ?: throw HwFailure(HwFailure.Kind.VENDOR_NOT_YET, v)
        // A signer joins the open set only after its opener returns. A failed open leaves nothing
        // registered.
        return try {
            f(ctx, d, ui).also { open.add(it) }
        } catch (e: Exception) {
            // Any failure while opening becomes an HwFailure.
            throw HwFailure.from(e, vendor = v)
        }
    }

    /** Unregisters and closes a signer, ignoring close errors. */
    fun release(s: HardwareSigner) {
        // The signer is removed before it is closed, so it leaves the registry even when close
        // throws.
        open.remove(s)
        try {
            s.close()
        } catch (_: Exception) {
        }
    }

    /** Closes every open signer, ignoring close errors. */
    fun closeAll() {
        // Copy and clear under the lock, then close outside it. A slow close then holds no lock,
        // and the set's iteration is never shared with other threads.
        val snapshot = synchronized(open) {
            val s = open.toList()
            open.clear()
            s
        }
        for (s in snapshot) {
            try {
                s.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Requests USB permission for [d]. Calls [done] with whether the app now
     * holds permission.
     */
    fun requestPermission(ctx: Context, d: UsbDevice, done: (Boolean) -> Unit) {
        // The early answers here and on the hasPermission path are delivered on the calling
        // thread. Only the dialog result is posted to the main looper.
        val mgr = ctx.getSystemService(UsbManager::class.java)
        if (mgr == null) {
            done(false)
            return
        }
        if (mgr.hasPermission(d)) {
            done(true)
            return
        }
        // The broadcast always targets our own package via setPackage(), so the
        // receiver is registered as not exported where the platform asks for a flag.
        val app = ctx.applicationContext
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // Any broadcast with this action reaches every pending receiver. Each receiver
                // therefore ignores a broadcast that names a different device.
                if (i.action != ACTION_PERMISSION) return
                val other: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    i.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    i.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                }
                if (other != null && other.deviceName != d.deviceName) return
                // One answer per request: don't leave the receiver registered.
                try {
                    // Unregistering a receiver that is no longer registered throws, which is why
                    // the error is swallowed.
                    app.unregisterReceiver(this)
                } catch (_: Exception) {
                }
                // Granted only if the dialog said yes and the manager agrees.
                val granted = i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && mgr.hasPermission(d)
                // Deliver to the main looper so the caller's state mutates on the UI thread.
                Handler(Looper.getMainLooper()).post { done(granted) }
            }
        }
        val filter = IntentFilter(ACTION_PERMISSION)
        // RECEIVER_NOT_EXPORTED only exists from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(receiver, filter)
        }
        // Mutable: the system fills in the result extras on this intent.
        val pi = PendingIntent.getBroadcast(
            app, 0, Intent(ACTION_PERMISSION).setPackage(app.packageName),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
        )
        // The answer arrives only through the receiver registered above. Until then, done is not
        // called.
        mgr.requestPermission(d, pi)
    }
}
