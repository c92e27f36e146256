package network.minutes.hardline.ui

import android.app.Activity
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.hw.HwVendor
import network.minutes.hardline.store.AddressBook
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.TxNotes
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.EchoWait
import network.minutes.hardline.ui.kit.HoldButton
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.PinCheck
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

object ConfirmSend {

    /** Shown when the info button next to the call line is tapped. */
    private const val CREDIT_NOTE = "When you place the call, the line reads your transaction in as tones and then tells you the result out loud, so stay on the line until you hear it. Each send costs 10 cents from prepaid credit you add at toneline.example/topup, never taken from the amount you send. If your credit runs out, the line declines the send and nothing is sent, and your money stays where it is."

    /** Row labels (upper-cased) that become the headline of the review sheet. */
    private val HERO = setOf("SENDING", "PAYMENTS", "AMOUNT", "SEND")

    /**
     * The confirmation sheet used before a send: review the rows, then hold the button (or, with a
     * hardware wallet connected, confirm on the device). Confirming saves the optional note,
     * closes the sheet and runs [onConfirm] behind the call gate.
     */
    fun show(
        a: Activity,
        rows: List<Pair<String, String>>,
        confirmLabel: String,
        notes: List<Note> = emptyList(),
        info: List<String> = emptyList(),
        onConfirm: () -> Unit
    ) {
        val s = Sheet(a, "Review")
        // The first row whose label is in HERO is shown large at the top instead of in the list.
        val hero = rows.firstOrNull { it.first.uppercase() in HERO }
        val chain = rows.firstOrNull { it.first.equals("network", true) }?.second
        if (hero != null) {
            val v = hero.second
            // The last word of the value is taken as the asset when it has a letter in it; a
            // "payments" headline never gets a coin.
            val snd = v.trim().substringAfterLast(' ', v.trim()).takeIf { t -> t.any { it.isLetter() } && !hero.first.equals("payments", true) }
            if (snd != null) {
                // Coin, then "Send <value>" with the network underneath.
                val hwrap = Kit.row(a)
                hwrap.addView(Kit.coinFor(a, snd, chain, 48))
                val hcol = Kit.col(a)
                hcol.addView(Kit.text(a, "Send $v", Tok.Type.DISPLAY, Tok.TEXT, bold = true).apply { textSize = 28f; maxLines = 2 })
                if (!chain.isNullOrBlank()) hcol.addView(Kit.text(a, "on $chain", Tok.Type.BODY_S, Tok.MUTED), Kit.matchWrap(2, a))
                hwrap.addView(hcol, Kit.weight().apply { leftMargin = Tok.dp(a, 14) })
                s.padded(hwrap, 4)
            } else s.padded(Kit.text(a, v, Tok.Type.DISPLAY, Tok.TEXT, bold = true).apply { textSize = 32f }, 4)
        }
        // The FROM row: which account is spending.
        s.padded(fromRow(a), if (hero != null) 12 else 0)
        val signVendor = Session.hw?.let { HwVendor.label(it.vendor) }
        s.note(if (signVendor == null)
            "Check every line. Holding the button signs this on the phone and places the call that broadcasts it."
        else
            "Check every line. Your $signVendor shows the same recipient and amount. Approve it there, and Toneline places the call that broadcasts it.",
            top = 10)
        val nat = PayeeUi.reviewNote(a, rows)
        for (n in listOfNotNull(nat) + notes) {
            // A note with its own body keeps its text whole as the title; otherwise the text is
            // split at its first sentence end.
            val (t, d) = n.body?.let { Pair(n.text, it) } ?: split(n.text)
            // The sheet closes before the note's action runs.
            Kit.addGroup(s.body, Banner.view(a, n.kind, t, d, n.action, n.onAction?.let { f -> { _: View -> s.dismiss(); f() } }), 12)
        }
        // The first time a send is confirmed, say what it costs - once.
        if (!Prefs.firstSendNoteShown(a)) {
            s.padded(Kit.text(a, "Each send uses 10 cents of your prepaid credit. It is never taken from " +
                "the amount you send.", Tok.Type.BODY_S, Tok.TEXT), 12)
            // The flag is set when the sheet is built, so closing with Edit still counts as having
            // shown the cost note.
            Prefs.setFirstSendNoteShown(a)
        }
        val rowsList = ArrayList<View>()
        // A recipient found in the address book gets a 'Saved as' row under it.
        val tn = rows.firstOrNull { it.first.equals("to", true) }?.second
        // If the address book fails to load, no 'Saved as' row is added and the sheet still shows.
        val toName = tn?.let { try { AddressBook.nameFor(AddressBook.list(a), it) } catch (_: Exception) { null } }
        for ((k, v) in rows) {
            // Matching is by exact label, so any other row sharing the headline's label is skipped
            // too.
            if (hero != null && k == hero.first) continue
            rowsList += reviewRow(a, k.sentence(), v)
            if (toName != null && k.equals("to", true)) rowsList += Kit.kvRow(a, "Saved as", toName)
        }
        if (rowsList.isNotEmpty()) Kit.addGroup(s.body, Kit.groupList(a, rowsList, 16), 14)
        for (f in info) {
            val line = Kit.row(a).apply { gravity = Gravity.TOP }
            line.addView(Kit.icon(a, R.drawable.ic_info, Tok.MUTED, 18), LinearLayout.LayoutParams(Tok.dp(a, 18), Tok.dp(a, 18)).apply { topMargin = Tok.dp(a, 1) })
            line.addView(Kit.text(a, f, Tok.Type.BODY_S, Tok.MUTED), Kit.weight().apply { leftMargin = Tok.dp(a, 10) })
            s.padded(line, 12)
        }
        // Optional note for the transaction, hidden until 'add note' is tapped.
        val noteField = Kit.field(a, a.getString(R.string.c21_note_hint)).apply {
            setSingleLine(true)
            // Notes are capped at 140 characters.
            filters = arrayOf(InputFilter.LengthFilter(140))
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            contentDescription = a.getString(R.string.c21_note_hint)
            visibility = View.GONE
        }
        // Hint under the note field, shown together with it.
        val taxHint = Kit.text(a, a.getString(R.string.note_hint), Tok.Type.BODY_S, Tok.MUTED).apply { visibility = View.GONE }
        // lateinit lets the button's own click handler hide the button.
        lateinit var noteBtn: Button
        noteBtn = Kit.textButton(a, a.getString(R.string.note_add), Tok.TEXT) { _ ->
            noteBtn.visibility = View.GONE; noteField.visibility = View.VISIBLE; taxHint.visibility = View.VISIBLE; noteField.requestFocus()
        }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }
        s.padded(noteBtn, 8, 48)
        s.padded(noteField, 4)
        s.padded(taxHint, 6)
        val saveNote = { TxNotes.setReviewNote(a, noteField.text.toString()) }
        // The call line with an info button; the button reveals the credit note and the top-up link.
        val creditLine = Kit.text(a, CREDIT_NOTE, Tok.Type.BODY_S, Tok.MUTED).apply { visibility = View.GONE }
        val feesRow = Kit.row(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Tok.dp(a, 20), Tok.dp(a, 12), Tok.dp(a, 20), Tok.dp(a, 4))
            addView(Kit.text(a, "Stay on the call until you hear the result.", Tok.Type.BODY_S, Tok.MUTED), Kit.weight())
            addView(Kit.iconButton(a, R.drawable.ic_info, "How broadcasts are paid for", Tok.MUTED) { _: View ->
                creditLine.visibility = if (creditLine.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            })
        }
        s.body.addView(feesRow)
        s.padded(creditLine, 0)
        val topUpLine = Kit.textButton(a, "Add credit", Tok.TEXT) { _ -> s.dismiss(); EchoWait.openTopUp(a) }.apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL; visibility = View.GONE
        }
        s.padded(topUpLine, 0, 48)
        // Child 1 is the info button added after the text. This listener keeps the top-up line's
        // visibility equal to the credit note's, so both open and close together.
        feesRow.getChildAt(1).setOnClickListener { v ->
            Fx.tick(v)
            creditLine.visibility = if (creditLine.visibility != View.VISIBLE) View.VISIBLE else View.GONE
            topUpLine.visibility = creditLine.visibility
        }
        if (signVendor != null) {
            // With a hardware wallet the signing happens on the device, so a plain tap confirms.
            s.foot(Kit.primary(a, "Confirm on your $signVendor") { _ ->
                saveNote(); s.dismiss(); CallGate.check(a) { onConfirm() }
            }, 16)
        } else s.foot(HoldButton(a, holdLabel(confirmLabel)) {
            // The note is read before dismissal. When 'add note' was never tapped, the empty field
            // text is still passed on.
            saveNote()
            s.dismiss()
            // Without a hardware wallet the PIN check runs inside the call gate, and onConfirm
            // runs only after both pass. The hardware path skips the PIN check.
            CallGate.check(a) { PinCheck.beforeSend(a) { onConfirm() } }
        }, 16)
        s.foot(Kit.textButton(a, "Edit", Tok.TEXT) { _ -> s.dismiss() }, 4, 48)
        s.show()
    }

    /** The same sheet with plain-text notes, each shown as a caution. */
    @JvmName("showTexts")
    fun show(
        a: Activity, rows: List<Pair<String, String>>, confirmLabel: String, notes: List<String>,
        info: List<String> = emptyList(), onConfirm: () -> Unit
    ) = show(a, rows, confirmLabel, notes.map { Note(it) }, info, onConfirm)

    /** The label of the hold button, made from the confirm label ('Confirm X' -> 'Hold to confirm X'). */
    fun holdLabel(l: String): String {
        // This is checked first, so "Confirm and place call" becomes "Hold to place call".
        if (l.contains("place call", true)) return "Hold to place call"
        // 8 is the length of "Confirm ", matched ignoring case, so "Confirm send" becomes "Hold to
        // confirm send".
        if (l.startsWith("Confirm ", true)) return "Hold to confirm " + l.substring(8)
        return "Hold to " + l.replaceFirstChar { it.lowercase() }
    }

    /** A sheet explaining why a send was refused, with a single 'Got it'. */
    fun refusal(a: Activity, title: String, body: String) {
        val s = refusalSheet(a, title, body)
        s.foot(Kit.primary(a, "Got it") { _ -> s.dismiss() }, 20)
        s.show()
    }

    /** Like [refusal], but with an action button that runs [onOffer] and a 'Not now'. */
    fun refusalWithOffer(a: Activity, title: String, body: String, offer: String, onOffer: () -> Unit) {
        val s = refusalSheet(a, title, body)
        s.foot(Kit.primary(a, offer) { _ -> s.dismiss(); onOffer() }, 20)
        s.foot(Kit.textButton(a, "Not now", Tok.TEXT) { _ -> s.dismiss() }, 4, 48)
        s.show()
    }

    /** The 'Nothing was signed/sent ...' sentence of [body] becomes the card's lead, the rest its text. */
    private fun refusalSheet(a: Activity, title: String, body: String): Sheet {
        val s = Sheet(a, null)
        val lead = Regex("(Nothing was (signed|sent)[^.]*\\.)").find(body)?.value
        // For "Low credit. Nothing was sent. Try later." the lead is "Nothing was sent." and the
        // rest is "Low credit. Try later.". The removal leaves a double space, which is collapsed
        // here.
        val rest = (if (lead != null) body.replace(lead, "") else body).replace("  ", " ").trim()
        val card = Banner.Card(a, true)
        // A body without that sentence still gets "Nothing was signed." as its lead.
        card.set(Banner.Kind.ERROR, title, lead ?: "Nothing was signed.", rest)
        s.padded(card, 0)
        return s
    }

    /** The row naming the account that is spending. */
    private fun fromRow(a: Activity): View {
        val idx = Prefs.accountIndex(a)
        val title = AccountNames.title(a)
        val row = Kit.row(a)
        row.background = Kit.rounded(Tok.PANEL, Tok.dpf(a, 16f))
        row.setPadding(Tok.dp(a, 12), Tok.dp(a, 10), Tok.dp(a, 14), Tok.dp(a, 10))
        row.addView(Kit.monogram(a, AccountNames.label(a, idx), 28))
        val from = Kit.text(a, "From ", Tok.Type.BODY, Tok.MUTED).apply { textSize = 14f }
        row.addView(from, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = Tok.dp(a, 12) })
        val name = Kit.text(a, title, Tok.Type.BODY, Tok.TEXT).apply {
            textSize = 14f
            typeface = Tok.medium
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        row.addView(name, Kit.weight())
        row.contentDescription = "From $title"
        return row
    }

    /** Shortened long values so a recipient or tx hash never blows the review card apart.
     *  Returns a row that toggles between a shortened value and the full value in place. */
    private fun reviewRow(a: Activity, k: String, v: String): View {
        // A long value without spaces or line breaks is shortened in the row and can be tapped to
        // reveal the full value. Other values render whole.
        val isId = v.length > 22 && !v.contains(' ') && !v.contains('\n')
        if (!isId) return Kit.kvRow(a, k, v)
        var shown = false
        lateinit var row: View
        row = Kit.kvRow(a, k, Kit.short(v, 8, 6), true, trailingIcon = R.drawable.ic_chevron_down) { _: View ->
            shown = !shown
            // This relies on kvRow returning a LinearLayout whose value TextView is child 1. Any
            // other shape makes this cast throw.
            val tv = (row as LinearLayout).getChildAt(1) as TextView
            if (shown) Kit.fitAddress(tv, v) else {
                Kit.clearFit(tv)
                tv.maxLines = 1
                tv.text = Kit.short(v, 8, 6)
            }
        }
        row.contentDescription = "$k, $v. Tap to show in full"
        return row as LinearLayout
    }

    /** An all-caps label in sentence case; other labels unchanged. */
    private fun String.sentence(): String =
        if (this == uppercase()) lowercase().replaceFirstChar { it.uppercase() } else this

    /** Splits a note at its first sentence end into a title and the rest (null when nothing follows). */
    internal fun split(t: String): Pair<String, String?> {
        // "Low credit. Top up first." splits into "Low credit" and "Top up first.". The mark and
        // one whitespace character after it are dropped.
        val range = Regex("[.!?]\\s").find(t)?.range
        if (range != null) {
            val first = range.first
            val head = t.substring(0, first)
            val rest = t.substring(first + 2).trim()
            // "Done. " matches but leaves nothing after it, so the body is null.
            return Pair(head, rest.ifEmpty { null })
        }
        // With no sentence break, "Heads up." becomes the title "Heads up" with no body.
        return Pair(t.trimEnd('.'), null)
    }

    /** A note shown on the review sheet as a banner. */
    class Note(val text: String, val color: Int = Tok.WARN, val action: String? = null,
               val body: CharSequence? = null, val onAction: (() -> Unit)? = null) {
        /** Map the tint to the banner kind. */
        val kind: Banner.Kind get() = when (color) {
            // Any other tint, including the default WARN, maps to CAUTION.
            Tok.DANGER -> Banner.Kind.ERROR
            Tok.MUTED -> Banner.Kind.INFO
            else -> Banner.Kind.CAUTION
        }
    }
}
