/*
 * Turns a HwFailure into on-screen wording. kind picks the banner severity, of builds a Line from
 * Android string resources, and splitSafety separates reassurance sentences from a built body. The
 * vendor string is passed to HwVendor to get the label, the secret word and the companion app
 * name. The encrypted flag chooses between the "nothing signed" and "nothing changed" reassurance,
 * and also picks the rejection body. Many bodies end with that reassurance appended after a space.
 * splitSafety finds such sentences only through the fixed English phrases in its regex.
 */
package network.minutes.hardline.hw

import android.content.Context
import network.minutes.hardline.R
import network.minutes.hardline.ui.kit.Banner

/**
 * HwCopy: user-facing copy for hardware-wallet failures. Each HwFailure.Kind gets its own
 * title, body and action, worded for the vendor in use.
 */
object HwCopy {
    /**
     * Title and body are fully resolved text. Action is a button label, either the try-again
     * string or the OK string.
     */
    data class Line(val title: String, val body: String, val action: String)

    /** Rejections, cancellations and refused pairings are shown as info; every other
     *  failure is shown as an error. */
    fun kind(f: HwFailure): Banner.Kind = when (f.kind) {
        /**
         * This only sets severity; of still builds wording for these kinds in the usual way.
         */
        HwFailure.Kind.REJECTED,
        HwFailure.Kind.CANCELLED,
        HwFailure.Kind.PAIRING_REJECTED -> Banner.Kind.INFO
        else -> Banner.Kind.ERROR
    }

    /**
     * vendor goes to HwVendor unchanged, and the APP_TOO_OLD case compares it literally with
     * "ledger". It must match that spelling exactly for the app-specific wording to appear.
     */
    fun of(c: Context, f: HwFailure, vendor: String, encrypted: Boolean): Line {
        val label = HwVendor.label(vendor)
        // A missing app name becomes an empty string, so app-specific bodies still format but
        // leave a gap where the name goes.
        val app = f.app ?: ""
        // The chosen sentence is appended to many of the bodies below.
        val safeNothing = if (encrypted) {
            c.getString(R.string.hw_nothing_signed)
        } else {
            c.getString(R.string.hw_nothing_changed)
        }
        // Both strings are resolved once and reused by every branch. l defaults to tryAgain, and
        // branches that pass ok show an acknowledgement label instead.
        val tryAgain = c.getString(R.string.hw_try_again)
        val ok = c.getString(R.string.hw_ok)

        /** Line whose title is the given resource formatted with the vendor label. */
        fun l(titleId: Int, body: String, action: String = tryAgain): Line =
            Line(c.getString(titleId, label), body, action)

        // The when has no else branch, so adding a new Kind requires adding a branch here before
        // this compiles.
        return when (f.kind) {
            HwFailure.Kind.REJECTED -> l(
                R.string.hw_e_rejected_t,
                c.getString(if (encrypted) R.string.hw_e_rejected_send else R.string.hw_e_rejected_b, label),
                ok
            )
            HwFailure.Kind.CANCELLED -> l(R.string.hw_e_cancel_t, safeNothing)
            HwFailure.Kind.PAIRING_REJECTED -> l(R.string.hw_e_pairing_t, c.getString(R.string.hw_e_pairing_b))
            HwFailure.Kind.NO_USB_HOST -> l(
                R.string.hw_e_nohost_t,
                c.getString(R.string.hw_e_nohost_b, label),
                ok
            )
            HwFailure.Kind.NOT_FOUND -> l(R.string.hw_e_notfound_t, c.getString(R.string.hw_e_notfound_b, label))
            HwFailure.Kind.PERMISSION -> l(R.string.hw_e_perm_t, c.getString(R.string.hw_e_perm_b, label))
            HwFailure.Kind.LOCKED -> l(
                R.string.hw_e_locked_t,
                c.getString(R.string.hw_e_locked_b, label, HwVendor.secretWord(vendor))
            )
            // Built directly rather than through l because the title takes two arguments, the
            // secret word and then the label, while l supplies only the label.
            HwFailure.Kind.PIN_ON_DEVICE -> Line(
                c.getString(R.string.hw_e_pin_t, HwVendor.secretWord(vendor), label),
                c.getString(R.string.hw_e_pin_b, label, HwVendor.secretWord(vendor)),
                tryAgain
            )
            // Device isn't set up yet; setup is finished on the device / companion app.
            HwFailure.Kind.NOT_SET_UP -> l(
                R.string.hw_e_setup_t,
                c.getString(R.string.hw_e_setup_b, label, HwVendor.companionApp(vendor)),
                ok
            )
            // Both kinds share one message that names the app expected to be open.
            HwFailure.Kind.APP_NOT_OPEN,
            HwFailure.Kind.WRONG_APP -> l(
                R.string.hw_e_app_t,
                c.getString(R.string.hw_e_app_b, app, label)
            )
            HwFailure.Kind.APP_TOO_OLD -> l(
                R.string.hw_e_old_t,
                c.getString(
                    R.string.hw_e_old_b,
                    if (vendor == "ledger") c.getString(R.string.hw_the_app, app) else c.getString(R.string.hw_the_firmware),
                    label,
                    HwVendor.companionApp(vendor)
                ) + " " + safeNothing,
                ok
            )
            HwFailure.Kind.NOT_SUPPORTED -> l(
                R.string.hw_e_unsupported_t,
                c.getString(R.string.hw_e_unsupported_b, label) + " " + safeNothing,
                ok
            )
            HwFailure.Kind.BLIND_SIGNING -> l(R.string.hw_e_blind_t, c.getString(R.string.hw_e_blind_b, app, label) + " " + safeNothing, ok)
            HwFailure.Kind.TIMEOUT -> l(R.string.hw_e_timeout_t, c.getString(R.string.hw_e_timeout_b, label) + " " + safeNothing)
            HwFailure.Kind.DISCONNECTED -> l(R.string.hw_e_unplugged_t, c.getString(R.string.hw_e_unplugged_b, label) + " " + safeNothing)
            HwFailure.Kind.BUSY -> l(R.string.hw_e_busy_t, c.getString(R.string.hw_e_busy_b, label))
            HwFailure.Kind.DIFFERENT_DEVICE -> l(R.string.hw_e_other_t, c.getString(R.string.hw_e_other_b, label) + " " + safeNothing)
            HwFailure.Kind.BAD_SIGNATURE -> l(R.string.hw_e_badsig_t, c.getString(R.string.hw_e_badsig_b, label))
            HwFailure.Kind.INVALID_DATA -> l(R.string.hw_e_invalid_t, c.getString(R.string.hw_e_invalid_b, label) + " " + safeNothing, ok)
            HwFailure.Kind.UNKNOWN -> l(R.string.hw_e_unknown_t, c.getString(R.string.hw_e_unknown_b, label) + " " + safeNothing)
            HwFailure.Kind.UPDATE_MODE -> l(
                R.string.hw_e_update_t,
                c.getString(R.string.hw_e_update_b, label, HwVendor.companionApp(vendor))
            )
            // The chosen vendor isn't available yet.
            HwFailure.Kind.VENDOR_NOT_YET -> l(R.string.hw_e_notyet_t, c.getString(R.string.hw_e_notyet_b, label), ok)
            HwFailure.Kind.BTC_ONLY_EDITION -> l(R.string.hw_e_btconly_t, c.getString(R.string.hw_e_btconly_b), ok)
            // Uses the failure's own detail when it has non-whitespace text, otherwise falls back
            // to the generic unsupported body. No reassurance is appended in this case.
            HwFailure.Kind.DEVICE_UNSUPPORTED -> l(
                R.string.hw_e_device_t,
                f.detail.ifBlank { c.getString(R.string.hw_e_unsupported_b, label) },
                ok
            )
        }
    }

    /** Split a failure body into (safetyCallout, remainingExplanation). The safety part is
     *  the sentence(s) saying nothing was signed, changed, moved or added; null when there's none. */
    fun splitSafety(body: String): Pair<String?, String> {
        // Each match runs from after the previous period through the next period, so it captures
        // the whole sentence holding the phrase. A phrase in a final sentence with no closing
        // period is not matched.
        val safetyRegex = Regex("[^.]*(Nothing was signed|Nothing has changed|has not moved|was not added)[^.]*\\.")
        // For example, "Try again. Nothing was signed. Unplug it." gives one match, " Nothing was
        // signed." This leaves safety as "Nothing was signed." and rest as "Try again. Unplug
        // it.".
        val matches = safetyRegex.findAll(body).toList()
        if (matches.isEmpty()) return null to body
        // When there are several matches, each is trimmed and they are joined with single spaces
        // into one callout.
        val safety = matches.joinToString(" ") { it.value.trim() }
        var rest = body
        // replace removes every occurrence of the matched text, not only the position where it was
        // found.
        matches.forEach { rest = rest.replace(it.value, "") }
        // Collapses the runs of whitespace left behind by the removals.
        rest = rest.replace(Regex("\\s+"), " ").trim()
        return safety to rest
    }
}
