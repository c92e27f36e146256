package network.minutes.hardline.hw.qr

import network.minutes.hardline.hw.core.QrProgress
import network.minutes.hardline.hw.core.QrReceiver
import network.minutes.hardline.hw.qr.ur.Ur
import network.minutes.hardline.hw.qr.ur.UrDecoder

/**
 * A [QrReceiver] that takes either a `ur:` part or plain text, feeds `ur:` parts into a
 * `UrDecoder`, parses whatever finishes with the supplied [parse], and reports the result as a
 * [QrProgress]. The parse function decides what the reply is and whether it is the one asked for.
 *
 * [plainText] is for devices that answer with the bare string rather than a UR envelope. It is
 * tried only on text that is *not* a `ur:` part; returning null means that text is not this reply
 * and it is ignored.
 */
class UrReceiver<T>(
    private val types: Set<String>,
    private val parse: (Ur) -> Outcome<T>,
    private val plainText: ((String) -> Outcome<T>?)? = null,
) : QrReceiver {

    /** Outcome of parsing a decoded reply. */
    sealed class Outcome<out T> {
        /** The reply is right, and this is it. */
        class Ok<T>(val value: T) : Outcome<T>()

        /** Not the reply that was asked for; [userMessage] is shown to the user. */
        class Wrong(val userMessage: String) : Outcome<Nothing>()
    }

    /**
     * This is a var because it is replaced after each completed reply.
     */
    private var decoder = UrDecoder(types)

    @Volatile
    var result: T? = null
        private set

    /** The message of the most recently refused reply. */
    @Volatile
    var lastRefusal: String? = null
        private set

    /**
     * The lock keeps the decoder swap and the result write from interleaving. The volatile fields
     * let other threads read result and lastRefusal without taking the lock.
     */
    @Synchronized
    override fun receive(text: String): QrProgress {
        // Once a reply has been accepted, every later scan reports Complete without decoding. The
        // shown code never resets result, so each request needs its own receiver.
        if (result != null) return QrProgress.Complete
        val trimmed = text.trim()
        // The check ignores case, so both `ur:` and `UR:` go to the decoder.
        if (!trimmed.startsWith("ur:", ignoreCase = true)) {
            // Plain text is a whole reply on its own; null means it is not this reply.
            plainText?.invoke(trimmed)?.let { return settle(it) }
            return QrProgress.Ignored
        }
        // Parse the reply as soon as the decoder has all of it.
        return when (decoder.receivePart(trimmed)) {
            UrDecoder.Outcome.IGNORED -> QrProgress.Ignored
            UrDecoder.Outcome.ACCEPTED -> QrProgress.Partial(
                decoder.estimatedPercentComplete,
                decoder.receivedPartCount,
                decoder.expectedPartCount,
            )
            UrDecoder.Outcome.COMPLETE -> {
                val ur = decoder.result!!
                // A fresh decoder keeps the receiver usable for a corrected re-scan after Refused.
                decoder = UrDecoder(types)
                // A reply that fails to parse counts as the wrong reply.
                settle(try { parse(ur) } catch (e: Exception) { Outcome.Wrong(WRONG_CODE) })
            }
        }
    }

    private fun settle(outcome: Outcome<T>): QrProgress = when (outcome) {
        is Outcome.Ok -> {
            result = outcome.value
            QrProgress.Complete
        }
        is Outcome.Wrong -> {
            // This is not cleared when a later reply succeeds.
            lastRefusal = outcome.userMessage
            QrProgress.Refused(outcome.userMessage)
        }
    }

    companion object {
        /**
         * This is used when parse throws, so a malformed reply is refused rather than propagated.
         */
        const val WRONG_CODE =
            "That code couldn't be read as an answer. Show the code your device made for this request."
    }
}
