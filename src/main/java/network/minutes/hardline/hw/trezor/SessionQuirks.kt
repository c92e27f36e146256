package network.minutes.hardline.hw.trezor

/** Where a Trezor model departs from the usual PIN and passphrase exchange; the defaults are the usual one. */
class SessionQuirks(
    /** When set, a PIN request is answered with this message type (the PIN is entered on the device), not a matrix. */
    val pinOnDeviceMessage: Int? = null,
    /** Whether the passphrase is always entered on the device. */
    val passphraseAlwaysOnDevice: Boolean = false,
)
