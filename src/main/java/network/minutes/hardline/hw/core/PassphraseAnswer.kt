package network.minutes.hardline.hw.core

/** Where the passphrase will be entered. */
sealed class PassphraseAnswer {
    /**
     * Carries no text because the passphrase is entered on the device.
     */
    object OnDevice : PassphraseAnswer()
    class Typed(val passphrase: String) : PassphraseAnswer() {
        // Guard the secret against accidental logging.
        override fun toString() = "Typed(****)"
    }
}
