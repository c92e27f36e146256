/*
 * Defines the closed set of failures that hardware wallet adapters report, each pairing a sentence
 * for the user with a short technical string for logs. Every subclass builds both strings from its
 * arguments, mostly the vendor's display name, and the base class joins them into the standard
 * exception message as "technical: userMessage", keeping any cause. Because the class is sealed, a
 * `when` over these types can be checked as exhaustive. Some subclasses also keep fields such as
 * the wrong-PIN flag, the app name or the chain, so callers can branch on them without parsing
 * text.
 */
package network.minutes.hardline.hw.core

/**
 * The failure classes every hardware wallet adapter maps its errors into. Each carries a
 * message for the user and a technical detail for logs.
 */
sealed class HardwareWalletException(
    val userMessage: String,
    /** Technical detail for logs. */
    val technical: String,
    cause: Throwable? = null,
) : Exception("$technical: $userMessage", cause) {

    /**
     * Takes no vendor, unlike every other subclass here, because the check is about the phone's
     * USB host support rather than a device; the technical text is the Android feature name for
     * USB host.
     */
    class UsbHostUnsupported : HardwareWalletException(
        "This phone can't connect to a USB device. Try another phone or a USB OTG adapter.",
        "no android.hardware.usb.host",
    )

    /**
     * The vendor's display name goes into both strings, so the log line alone shows which wallet
     * type was missing.
     */
    class NoDevice(vendor: HwVendor) : HardwareWalletException(
        "No ${vendor.displayName} found. Plug it in with a USB cable and unlock it.",
        "no ${vendor.displayName} on USB",
    )

    class PermissionDenied(vendor: HwVendor) : HardwareWalletException(
        "TELRPC needs permission to use the ${vendor.displayName}. Plug it in again and tap Allow.",
        "USB permission denied",
    )

    /**
     * One of only two subclasses that pass a cause to the base class, so the underlying transport
     * error stays in the stack trace.
     */
    class Unplugged(vendor: HwVendor, cause: Throwable? = null) : HardwareWalletException(
        "The ${vendor.displayName} was unplugged. Nothing was signed or sent. Plug it back in and try again.",
        "transport closed",
        cause,
    )

    /**
     * One flag picks both strings. With wrongPin true, the exception message reads "PIN invalid:
     * That PIN wasn't right...", and callers can read wrongPin directly.
     */
    class PinRequired(vendor: HwVendor, val wrongPin: Boolean = false) : HardwareWalletException(
        if (wrongPin)
            "That PIN wasn't right. Nothing was signed. Try again, carefully: the ${vendor.displayName} wipes itself after too many wrong PINs."
        else
            "The ${vendor.displayName} needs its PIN. Nothing was signed. Try again and enter the PIN.",
        if (wrongPin) "PIN invalid" else "PIN not entered",
    )

    /**
     * Its user text notes that an empty passphrase means the standard wallet.
     */
    class PassphraseRequired(vendor: HwVendor) : HardwareWalletException(
        "The ${vendor.displayName} asked for a passphrase. Nothing was signed. " +
            "Try again and enter it, or leave it empty for the standard wallet.",
        "passphrase not entered",
    )

    /**
     * Built like PinRequired, but the wrong-code text leaves out the vendor name, while the
     * not-entered text includes it.
     */
    class AccessCodeRequired(vendor: HwVendor, val wrongCode: Boolean = false) :
        HardwareWalletException(
            if (wrongCode)
                "That access code wasn't right. Nothing was signed. Try again, carefully."
            else
                "The ${vendor.displayName} needs its access code. Nothing was signed. Try again and enter it.",
            if (wrongCode) "access code invalid" else "access code not entered",
        )

    /**
     * Its user text tells the user to reconnect, so the pairing starts over.
     */
    class PairingRejected(vendor: HwVendor) : HardwareWalletException(
        "The ${vendor.displayName} was not paired, because the pairing code was not confirmed on both screens. " +
            "Nothing was signed. Unplug it, plug it back in and try again.",
        "pairing code not confirmed",
    )

    /**
     * This covers a device that exists but is locked. NotInitialized below covers a device with no
     * wallet set up.
     */
    class DeviceLocked(vendor: HwVendor) : HardwareWalletException(
        "Your ${vendor.displayName} is locked. Unlock it with your PIN, then try again.",
        "device locked",
    )

    class NotInitialized(vendor: HwVendor) : HardwareWalletException(
        "This ${vendor.displayName} has no wallet on it yet. Set it up with the ${vendor.displayName} app first.",
        "device not initialized",
    )

    /** The wrong app is open. */
    class WrongApp(
        vendor: HwVendor,
        val appName: String,
        val openApp: String?,
    ) : HardwareWalletException(
        "Open the $appName app on your ${vendor.displayName}" +
            (if (openApp != null) " (the $openApp app is open)" else "") + ", then try again.",
        "wrong app: want $appName, open ${openApp ?: "unknown"}",
    )

    /**
     * Unlike WrongApp, this has no field for the app that is open, only the app that is wanted.
     */
    class AppNotOpen(vendor: HwVendor, val appName: String) : HardwareWalletException(
        "Open the $appName app on your ${vendor.displayName}, then try again.",
        "no app open (want $appName)",
    )

    /**
     * The user text points to updating the app from a computer, not from the phone.
     */
    class AppTooOld(vendor: HwVendor, val appName: String) : HardwareWalletException(
        "Update the $appName app on your ${vendor.displayName} with the ${vendor.displayName} app on a computer, then try again.",
        "app $appName too old",
    )

    /**
     * The app name is stored and also named in the text, so the user knows which app's settings to
     * change.
     */
    class BlindSigningRequired(vendor: HwVendor, val appName: String) : HardwareWalletException(
        "Your ${vendor.displayName} can't show the details of this transaction. " +
            "To sign it anyway, turn on Blind signing in the $appName app settings, then try again.",
        "blind signing disabled in $appName",
    )

    /**
     * Its text states that nothing was signed or sent, as with Unplugged.
     */
    class UserRejected(vendor: HwVendor) : HardwareWalletException(
        "You declined on the ${vendor.displayName}. Nothing was signed or sent.",
        "user rejected on device",
    )

    /**
     * The detail string goes only into the technical text, so the user never sees which field was
     * rejected.
     */
    class InvalidData(vendor: HwVendor, detail: String) : HardwareWalletException(
        // Deliberately not naming the field. That is for the technical log.
        "The ${vendor.displayName} couldn't accept this transaction. Nothing was signed.",
        "invalid data: $detail",
    )

    /**
     * Timeout asks the user to check the device screen. Busy below asks them to finish or cancel
     * the other request first.
     */
    class Timeout(vendor: HwVendor) : HardwareWalletException(
        "The ${vendor.displayName} didn't respond. Check its screen, then try again.",
        "timeout",
    )

    class Busy(vendor: HwVendor) : HardwareWalletException(
        "The ${vendor.displayName} is busy with another request. Finish or cancel it on the device, then try again.",
        "device busy",
    )

    /** The signature we got back failed its check. */
    class SignatureMismatch(vendor: HwVendor, detail: String) : HardwareWalletException(
        "The ${vendor.displayName}'s signature didn't check out, so it wasn't used. Nothing was sent.",
        "signature check failed: $detail",
    )

    /**
     * The detail defaults to empty and is added after the chain in the technical text. The
     * interface's default signMessage passes "message signing" here, and its default signTypedData
     * passes "typed data" with the EVM chain.
     */
    class UnsupportedChain(vendor: HwVendor, val chain: HwChain, detail: String = "") :
        HardwareWalletException(
            "${chain.displayName} can't be signed on this ${vendor.displayName}. " +
                "Your funds are safe; use another wallet for ${chain.displayName}.",
            "unsupported chain $chain $detail",
        )

    /**
     * The trim matters when detail is empty: the user text would otherwise end with a space after
     * "Your funds are safe." The technical text keeps the raw detail.
     */
    class UnsupportedDevice(vendor: HwVendor, detail: String) : HardwareWalletException(
        "This ${vendor.displayName} can't be used with TELRPC yet. Your funds are safe. $detail".trim(),
        "unsupported device: $detail",
    )

    /** The device is there but cannot do it (error status, malformed reply). */
    class DeviceError(vendor: HwVendor, detail: String) : HardwareWalletException(
        "The ${vendor.displayName} reported an error. Nothing was sent. " +
            "Unplug it, plug it back in and try again.",
        "device error: $detail",
    )

    // --- NFC-specific failures ---

    /** Phone has no NFC hardware at all. [systemOff] means NFC exists but is switched off in Android. */
    class NfcUnavailable(vendor: HwVendor, val systemOff: Boolean) : HardwareWalletException(
        if (systemOff)
            "NFC is switched off on this phone. Turn it on in Android settings to use your ${vendor.displayName}."
        else
            "This phone has no NFC, so it can't talk to a ${vendor.displayName} card.",
        if (systemOff) "NFC switched off in Android" else "no NFC hardware",
    )

    /** NFC is switched off **in TELRPC** (the opt-in toggle). */
    class NfcDisabledInApp(vendor: HwVendor) : HardwareWalletException(
        "Turn on \"Use NFC for ${vendor.displayName} cards\" in Settings, then try again.",
        "NFC disabled in TELRPC settings",
    )

    /** The tag left the field mid-session. */
    class TagLost(vendor: HwVendor, cause: Throwable? = null) : HardwareWalletException(
        "The ${vendor.displayName} card moved away before it finished. Nothing was signed. " +
            "Hold it still to the back of the phone and try again.",
        "NFC tag lost",
        cause,
    )
}
