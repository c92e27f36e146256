package network.minutes.hardline.hw.core

/** Progress of a multi-part QR scan, for the scan UI. */
sealed class QrProgress {
    class Partial(val fraction: Double, val partsReceived: Int, val partsExpected: Int) : QrProgress()
    object Complete : QrProgress()
    class Refused(val userMessage: String) : QrProgress()
    /**
     * Unlike Refused, this carries no message to show the user.
     */
    object Ignored : QrProgress()
}
