package network.minutes.hardline.hw.core

/**
 * Host-side UI hooks through which a flow asks the user for input
 * (a PIN-matrix position, a passphrase, a pairing confirmation).
 *
 * Every method defaults to a no-op / decline so a partial implementation still works.
 */
interface HwUi {
    /** Ask for the PIN-matrix positions for [kind]. Returns the entered positions (or null to cancel). */
    @Throws(InterruptedException::class)
    fun requestPinMatrix(kind: PinKind): String? = null

    /**
     * Ask for the passphrase. Return [PassphraseAnswer.Typed] to enter the passphrase
     * on the host or [PassphraseAnswer.OnDevice] to enter it on the device. By default the
     * answer is [PassphraseAnswer.OnDevice] when [onDevice] is set, else null.
     */
    @Throws(InterruptedException::class)
    fun requestPassphrase(onDevice: Boolean): PassphraseAnswer? =
        if (onDevice) PassphraseAnswer.OnDevice else null

    /** Prompt the user that an on-device confirmation is required. */
    fun onConfirmOnDevice(what: HwPrompt): Unit = Unit

    /** Ask the user to confirm the pairing code. */
    @Throws(InterruptedException::class)
    fun confirmPairingCode(vendor: HwVendor, code: String): Boolean = false

    /** The card must be held against the phone now. */
    fun onHoldCard(vendor: HwVendor): Unit = Unit

    /** The vendor requires an access code; return the code, "" for empty, or null to cancel. */
    fun requestAccessCode(vendor: HwVendor, retry: Boolean): String? = null
}
