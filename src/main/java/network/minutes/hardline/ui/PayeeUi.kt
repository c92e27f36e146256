package network.minutes.hardline.ui

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan

import network.minutes.hardline.hlp.PayeeCheck
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.store.AddressBook
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

/**
 * The Android-bound half of recipient checking: the look-alike warning, the
 * paste check, plugging the first-time note into the review sheet, and the
 * `known` list they all compare a recipient against. These read the address
 * book, walk history, check the receive catalog, and draw.
 */
internal object PayeeUi {

    /** What we expect the sheet to be about to send: family, network, recipient. */
    @Volatile
    var expected: Triple<String, String, String>? = null

    /** The wallet's own address on a family (and network, for the receive ones),
     *  when one of ours exists there.
     */
    private fun own(context: Context, family: String, network: String?): String? =
        when (family) {
            "evm" -> Session.address
            "ada" -> null
            else -> ReceiveCatalog.entries(context).firstOrNull { it.network == network }
                ?.let { it.addr(context).takeIf { a -> a.isNotBlank() && a != "-" } }
                ?.takeIf { RecipientPicker.validAddress(family, it) }
        }

    /** Our own address first, then saved labelled recipients, then the
     *  addresses we have sent to before, newest first.
     */
    fun known(ctx: Context, family: String, network: String?): List<PayeeCheck.Known> {
        // The order is deliberate: own address, then saved recipients, then past sends. Each
        // source has its own try, so one failing source leaves the others' entries in place.
        val out = ArrayList<PayeeCheck.Known>()
        try {
            own(ctx, family, network)?.let {
                out.add(PayeeCheck.Known(it, "your own address", PayeeCheck.Source.OWN))
            }
        } catch (e: Exception) {
        }
        try {
            for (r in AddressBook.listFor(ctx, family)) {
                out.add(PayeeCheck.Known(r.address, r.label.ifBlank { "Unnamed" }, PayeeCheck.Source.SAVED))
            }
        } catch (e: Exception) {
        }
        try {
            val a = History.snapshot(ctx)
            val mine = History.mine(ctx)
            val seen = HashSet<String>()
            // Newest first; each address only once, case-insensitively.
            for (i in a.length() - 1 downTo 0) {
                val o = a.optJSONObject(i) ?: continue
                // Only plain sends count. Entries carrying "swapKind" are skipped even when their
                // type is "send".
                if (o.optString("type") != "send" || o.has("swapKind")) continue
                if (!mine(o)) continue
                val to = o.optString("to").trim()
                if (to.isEmpty() || !RecipientPicker.validAddress(family, to)) continue
                // The lowercased key dedupes. The walk runs newest first, so the first spelling
                // seen is the one kept.
                if (!seen.add(to.lowercase())) continue
                out.add(PayeeCheck.Known(to, "an address you sent to before", PayeeCheck.Source.PAST))
            }
        } catch (e: Exception) {
        }
        return out
    }

    /** An address that reads like one already known: show where it differs and
     *  let them choose before going on. Returns whether it warned.
     */
    fun checkLookalike(
        a: Activity,
        family: String,
        network: String?,
        to: String,
        /** They chose the address they already know, replacing this one. */
        onUseKnown: (String) -> Unit,
        /** They chose to continue with this address. */
        onKeep: () -> Unit,
    ): Boolean {
        // With no look-alike, nothing is shown and neither callback runs.
        val hit = PayeeCheck.lookalike(family, to, known(a, family, network)) ?: return false
        val body = SpannableStringBuilder(to).also { s ->
            for (i in PayeeCheck.diffPositions(to, hit.address)) {
                s.setSpan(ForegroundColorSpan(Tok.DANGER), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                s.setSpan(StyleSpan(Typeface.BOLD), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                s.setSpan(UnderlineSpan(), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        val which = when (hit.source) {
            PayeeCheck.Source.OWN -> "your own address"
            PayeeCheck.Source.SAVED -> "your saved recipient \"${hit.label}\""
            PayeeCheck.Source.PAST -> "an address you sent to before"
        }
        val msg = SpannableStringBuilder(
            "This address starts and ends like $which, but it is a different address. " +
                "Scammers send tiny amounts from addresses like this so you copy the wrong one. " +
                "The underlined characters differ.\n\n"
        ).append(body).append("\n\nThe address you know:\n").append(hit.address)
        // For our own address there is nothing to swap in; otherwise offer the known one.
        val swapOffer = if (hit.source != PayeeCheck.Source.OWN)
            "Use the address I know" to { onUseKnown(hit.address) }
        else null
        // Only saved and past hits get the swap button. For our own address the confirm action
        // does nothing, and only onKeep is wired.
        if (swapOffer != null) {
            Sheet.confirm(a, "Check this address", msg, swapOffer.first, onYes = swapOffer.second,
            cancel = "Continue with this one", onCancel = onKeep)
        } else {
            Sheet.confirm(a, "Check this address", msg, "Change address", onYes = { },
            cancel = "Continue with this one", onCancel = onKeep)
        }
        // True means the sheet was requested. The user's choice arrives later through the
        // callbacks.
        return true
    }

    /** A pasted address is read back in full, character by character, until
     *  they say it matches or clear it.
     */
    fun confirmPaste(
        a: Activity,
        addr: String,
        onOk: () -> Unit,
        onClear: () -> Unit,
    ) {
        val msg = SpannableStringBuilder(
            "Pasted ${PayeeCheck.shortForm(addr)}. Check it matches where you copied it from, " +
                "character by character.\n\n"
        ).append(marked(addr))
        Sheet.confirm(a, "Check the pasted address", msg, "It matches",
            onYes = { onOk() }, cancel = "Clear it", onCancel = onClear)
    }

    /** The mild one: a real address, just not among the known ones. */
    fun firstTimeNote(ctx: Context, family: String, network: String?, to: String): ConfirmSend.Note? {
        val firstTime = PayeeCheck.firstTime(family, to, known(ctx, family, network))
        if (!firstTime) return null
        val sig = SpannableStringBuilder(
            "Check every character against where you got it, the first and last 6 most of all.\n\n"
        ).append(marked(to))
        return ConfirmSend.Note("First time sending to this address", Tok.WARN, null, sig)
    }

    /** The address in groups of four, with the first and last 6 characters
     *  emphasised and the middle muted.
     */
    fun marked(addr: String): CharSequence {
        val head = 6; val tail = 6
        val s = SpannableStringBuilder()
        for ((i, ch) in addr.withIndex()) {
            // A space goes before every fourth character. For example, "ABCDEFGHIJ" becomes "ABCD
            // EFGH IJ".
            if (i > 0 && i % 4 == 0) s.append(' ')
            // Read after the space is appended, so each span covers the one character and never
            // the separator.
            val at = s.length
            s.append(ch)
            // Head and tail overlap for addresses of 12 characters or fewer, making every
            // character bold. For a 20-character address, indices 0–5 and 14–19 are bold and 6–13
            // are muted.
            val ends = i < head || i >= addr.length - tail
            val color = if (ends) Tok.TEXT else Tok.MUTED
            s.setSpan(ForegroundColorSpan(color), at, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (ends) s.setSpan(StyleSpan(Typeface.BOLD), at, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return s
    }

    /** The first-time note for the review sheet, when its recipient row is the
     *  expected recipient.
     */
    fun reviewNote(ctx: Context, rows: List<Pair<*, *>>): ConfirmSend.Note? {
        // With nothing expected, no note is produced.
        val exp = expected ?: return null
        val (family, network, recipient) = exp
        // The row label matches "to" case-insensitively. A missing row or a null value gives no
        // note.
        val to = rows.firstOrNull { (it.first as String?).equals("to", true) }
            ?.second as String? ?: return null
        // Compare the trimmed recipient row with the expected one.
        if (!PayeeCheck.same(family, to.trim(), recipient)) {
            return null
        }
        // A failure while reading stores drops the note instead of breaking the review sheet.
        return try {
            firstTimeNote(ctx, family, network, recipient)
        } catch (e: Exception) {
            null
        }
    }
}
