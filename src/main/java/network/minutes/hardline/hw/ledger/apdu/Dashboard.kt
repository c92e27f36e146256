package network.minutes.hardline.hw.ledger.apdu

import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.ledger.Ledger
import network.minutes.hardline.hw.ledger.Ledger.V
import network.minutes.hardline.hw.ledger.transport.Transport
import network.minutes.hardline.hw.ledger.util.ByteReader

/** Dashboard queries: which app is in the foreground, and opening an app. */
internal object Dashboard {

    data class AppInfo(val name: String, val version: String) {
        /**
         * The name "BOLOS" means the dashboard is showing and no app is open.
         */
        val onDashboard: Boolean get() = name == "BOLOS"
    }

    /** INS 0x01 APP_AND_VERSION: name and version of the foreground app. */
    fun appAndVersion(t: Transport): AppInfo {
        val r = Apdu.send(t, 0xB0, 0x01, 0x00, 0x00)
        // Both of these status words mean locked, and they are checked before generic error
        // mapping.
        if (r.sw == 0x5515 || r.sw == 0x6982) throw HardwareWalletException.DeviceLocked(V)
        if (!r.ok) throw Ledger.error(r.sw, "right")
        val rd = ByteReader(r.data)
        // A first byte other than 0x01 is reported as an unsupported device.
        if (rd.u8() != 0x01) {
            throw HardwareWalletException.UnsupportedDevice(V, "Update your Ledger with Ledger Live.")
        }
        // Name and version each carry a one-byte length prefix, for example 0x05 followed by
        // "BOLOS".
        return AppInfo(
            name = String(rd.take(rd.u8()), Charsets.US_ASCII),
            version = String(rd.take(rd.u8()), Charsets.US_ASCII),
        )
    }

    /** INS 0xD8 OPEN_APPLICATION. Fails with an install hint when the app
     *  isn't installed. */
    fun openApp(t: Transport, appName: String) {
        val r = Apdu.send(t, 0xE0, 0xD8, 0x00, 0x00, appName.toByteArray(Charsets.US_ASCII))
        when (r.sw) {
            // 0x6807 is reported with an install hint instead of the generic app error.
            0x6807 -> throw HardwareWalletException.UnsupportedDevice(V, "Install the $appName app with Ledger Live first.")
            0x9000 -> {}
            else -> throw Ledger.error(r.sw, appName)
        }
    }

    /** Check on the device itself that the right app is foregrounded. */
    fun requireApp(t: Transport, appName: String, aliases: Set<String>): AppInfo {
        val info = appAndVersion(t)
        // The dashboard check comes first, so the user is told to open the app, not that the wrong
        // app is running.
        if (info.onDashboard) throw HardwareWalletException.AppNotOpen(V, appName)
        if (info.name !in aliases) throw HardwareWalletException.WrongApp(V, appName, info.name)
        return info
    }
}
