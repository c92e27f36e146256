package network.minutes.hardline.hw

import network.minutes.hardline.hw.core.AirGapBadAnswer
import network.minutes.hardline.hw.core.AirGapCancelled
import network.minutes.hardline.hw.core.HardwareWalletException

/** A translated, resolution-specific hardware-wallet problem for the UI to show and the caller to branch on. */
class HwFailure(
    val kind: Kind,
    /** A technical detail shown alongside the kind. */
    val detail: String = "",
    /** The on-device app involved, as the user should see it. */
    val app: String? = null,
    cause: Throwable? = null,
) : Exception("$kind $detail", cause) {

    /** The resolution the user can take. */
    enum class Kind {
        NO_USB_HOST, NOT_FOUND, PERMISSION, LOCKED, PIN_ON_DEVICE, NOT_SET_UP, APP_NOT_OPEN, WRONG_APP,
        APP_TOO_OLD, NOT_SUPPORTED, BLIND_SIGNING, REJECTED, TIMEOUT, DISCONNECTED, BUSY, DIFFERENT_DEVICE,
        BAD_SIGNATURE, INVALID_DATA, UNKNOWN,
        /** The device reports that it is in update mode. */
        UPDATE_MODE,
        /** Hardware signing for this vendor and chain is not available yet. */
        VENDOR_NOT_YET,
        /** A BitBox02 BTC-only edition was connected; only the Multi edition is accepted. */
        BTC_ONLY_EDITION,
        /** An unsupported or unrecognized device model. */
        DEVICE_UNSUPPORTED,
        /** The BitBox02 user rejected the pairing on the device. */
        PAIRING_REJECTED,
        /** The user cancelled the operation (for example the QR air-gap flow). */
        CANCELLED,
    }

    companion object {
        /** Translate any [Throwable] into an [HwFailure]; an [HwFailure] is returned as is. */
        fun from(e: Throwable, chain: HwChain? = null, vendor: String? = null): HwFailure {
            (e as? HwFailure)?.let { return it }
            // Branches are tried from top to bottom, and the first matching type decides the kind.
            return when (val err = e) {
                is HardwareWalletException.NoDevice -> HwFailure(Kind.NOT_FOUND, cause = err)
                is HardwareWalletException.PermissionDenied -> HwFailure(Kind.PERMISSION, cause = err)
                is HardwareWalletException.UsbHostUnsupported -> HwFailure(Kind.NO_USB_HOST, cause = err)
                is HardwareWalletException.Unplugged -> HwFailure(Kind.DISCONNECTED, cause = err)
                is HardwareWalletException.DeviceLocked -> HwFailure(Kind.LOCKED, cause = err)
                is HardwareWalletException.PinRequired, is HardwareWalletException.PassphraseRequired ->
                    HwFailure(Kind.PIN_ON_DEVICE, cause = err)
                is HardwareWalletException.UserRejected -> HwFailure(Kind.REJECTED, cause = err)
                is HardwareWalletException.UnsupportedChain -> {
                    // On a Ledger, name the chain's app so the user can open it; elsewhere the chain is not supported.
                    if (vendor == "ledger" && chain != null)
                        // The detail is left empty here; the UI is given the name of the Ledger
                        // app to open for this chain.
                        HwFailure(Kind.APP_NOT_OPEN, app = HwVendor.ledgerApp(chain), cause = err)
                    else HwFailure(Kind.NOT_SUPPORTED, err.technical, cause = err)
                }
                is HardwareWalletException.AppNotOpen -> HwFailure(Kind.APP_NOT_OPEN, app = err.appName, cause = err)
                is HardwareWalletException.WrongApp -> HwFailure(Kind.WRONG_APP, app = err.appName, cause = err)
                is HardwareWalletException.AppTooOld -> HwFailure(Kind.APP_TOO_OLD, app = err.appName, cause = err)
                is HardwareWalletException.BlindSigningRequired -> HwFailure(Kind.BLIND_SIGNING, app = err.appName, cause = err)
                is HardwareWalletException.PairingRejected -> HwFailure(Kind.PAIRING_REJECTED, cause = err)
                is AirGapCancelled -> HwFailure(Kind.CANCELLED, cause = err)
                is AirGapBadAnswer -> HwFailure(Kind.BAD_SIGNATURE, err.technical, cause = err)
                is HardwareWalletException.UnsupportedDevice -> when (vendor) {
                    // Ledger: the running app is too old; name the app to update.
                    "ledger" -> HwFailure(Kind.APP_TOO_OLD, err.technical, app = chain?.let { HwVendor.ledgerApp(it) }, cause = err)
                    else ->
                        // A device reporting update mode gets its own kind.
                        if (err.technical.contains("update mode"))
                            // This is a case-sensitive substring check on the technical text. A
                            // Ledger never reaches it, because the Ledger branch above always
                            // comes first.
                            HwFailure(Kind.UPDATE_MODE, err.technical, cause = err)
                        else
                            HwFailure(Kind.DEVICE_UNSUPPORTED, err.userMessage, cause = err)
                }
                is HardwareWalletException.NotInitialized -> HwFailure(Kind.NOT_SET_UP, cause = err)
                is HardwareWalletException.Busy -> HwFailure(Kind.BUSY, cause = err)
                is HardwareWalletException.Timeout -> HwFailure(Kind.TIMEOUT, cause = err)
                is HardwareWalletException.InvalidData -> HwFailure(Kind.INVALID_DATA, err.technical, cause = err)
                // A returned signature does not match the transaction or the expected signer.
                is HardwareWalletException.SignatureMismatch -> HwFailure(Kind.BAD_SIGNATURE, err.technical, cause = err)
                is HardwareWalletException.DeviceError -> HwFailure(Kind.UNKNOWN, err.technical, cause = err)
                else -> HwFailure(Kind.UNKNOWN, err.javaClass.simpleName, cause = err)
            }
        }
    }
}
