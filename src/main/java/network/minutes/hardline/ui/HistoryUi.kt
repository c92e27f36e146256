/*
 * Turns this wallet's stored activity records into what the Activity screen shows: day-grouped
 * rows, status badges, search matching and a detail sheet per record, plus sheets for editing a
 * note and saving a recipient to the address book. records() reads History, first copies any
 * stored confirm outcome onto its matching send, then drops expired not-sent entries and tags each
 * record with its note and address-book label. The caller passes that newest-first list to
 * grouped(), which builds one section per consecutive day label and one row() per record. Rows and
 * details both derive their badge from statusOf(), and tapping a row opens detail(). The sheets
 * call HistoryActivity.refresh() after a save, when that is the host.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import network.minutes.hardline.R
import network.minutes.hardline.hlp.Explorers
import network.minutes.hardline.hlp.PayeeGuard
import network.minutes.hardline.hlp.PayeeLookup
import network.minutes.hardline.hlp.ReceiveNotes
import network.minutes.hardline.store.AddressBook
import network.minutes.hardline.store.EvmSendBook
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.RbfBook
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.TxNotes
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Qr
import network.minutes.hardline.ui.kit.SelfSend
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok
import org.json.JSONArray
import org.json.JSONObject

// HistoryUi — the shared presentation of the activity history: the rows, the
// grouped list, the search/filter matching, and the transaction detail.
object HistoryUi {

    /**
     * Shown by notSentReason() only for a record whose chain is "Midnight" and whose status is
     * "maintenance"; other chains get the generic maintenance text.
     */
    private const val NIGHT_REFUSED_REASON = "The line could not send on the Midnight network at the time, so it sent nothing and charged nothing. Your NIGHT has not moved. Send it again a little later."

    /** How long a not-sent entry stays visible in Activity. */
    private const val NOT_SENT_SHOWN_MS = 86_400_000L

    /** How long a send may read as in flight before it reads as CHECK. */
    private const val WAIT_MS = 1_800_000L

    /** Statuses of sends that never left the phone. */
    val NEVER_LEFT = setOf("nonce-fixed", "resend-exhausted", "no-credit", "maintenance", "sol-stale", "acct-stale")

    private fun dayFmt() = DateFormat.getDateInstance(DateFormat.MEDIUM)
    private fun timeFmt(c: Context) = android.text.format.DateFormat.getTimeFormat(c) // honours 12/24h
    /**
     * The day label for one record, as grouped() computes it for its section keys.
     */
    fun dayOf(a: Activity, o: JSONObject): String = dayLabel(a, History.timeOf(o))

    /**
     * A record with no readable time falls under the "earlier" label, so timeless records group
     * together.
     */
    private fun dayLabel(a: Activity, d: Date?): String {
        if (d == null) return a.getString(R.string.day_earlier)
        val today = Calendar.getInstance()
        val cal = Calendar.getInstance().apply { time = d }
        // Years are compared as well as day-of-year, because the same day number recurs every
        // year.
        fun sameDay(x: Calendar, y: Calendar) =
            x.get(Calendar.YEAR) == y.get(Calendar.YEAR) &&
            x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR)
        if (sameDay(today, cal)) return a.getString(R.string.day_today)
        // Stepping today back by one day lets Calendar handle the roll across months and years: on
        // 1 January, 31 December of the previous year still reads as yesterday.
        today.add(Calendar.DAY_OF_YEAR, -1)
        if (sameDay(today, cal)) return a.getString(R.string.day_yesterday)
        return dayFmt().format(d)
    }

    /** The badge a send record shows; null for anything that is not a send. */
    fun statusOf(o: JSONObject): Kit.Status? {
        // A record without a "type" counts as a send, so older send records still get a badge.
        if (o.optString("type", "send") != "send") return null
        // Worked case: status "" recorded 40 minutes ago is stale, so it reads CHECK; the same
        // record 10 minutes old reads BROADCAST. Any unlisted status falls to CHECK.
        return when (val s = o.optString("status")) {
            "included", "landed" -> Kit.Status.CONFIRMED
            "resending" -> if (stale(o)) Kit.Status.CHECK else Kit.Status.RESENDING
            in NEVER_LEFT -> Kit.Status.NOT_SENT
            "replaced" -> Kit.Status.REPLACED
            "" -> if (stale(o)) Kit.Status.CHECK else Kit.Status.BROADCAST
            "no-echo" -> Kit.Status.CHECK
            else -> Kit.Status.CHECK
        }
    }

    /** Older than WAIT_MS; a record without a readable time is never stale. */
    private fun stale(o: JSONObject): Boolean {
        // With no readable time there is no age to measure, so the send keeps its in-flight badge.
        val d = History.timeOf(o) ?: return false
        return System.currentTimeMillis() - d.time > WAIT_MS
    }

    /** "2 Jul 2026, 14:32", or the raw timestamp when the time can't be read. */
    fun whenText(c: Context, o: JSONObject): String {
        // Falls back to the stored "ts" text unformatted, which may be empty.
        val d = History.timeOf(o) ?: return o.optString("ts")
        return "${dayFmt().format(d)}, ${timeFmt(c).format(d)}"
    }

    /** The amount rows show: "2.1 ADA" as recorded. Recognised by a leading
     *  digit; an empty or symbol-only value is no amount. */
    private fun amountOf(o: JSONObject): String? =
        o.optString("amount").takeIf { it.isNotBlank() && it[0].isDigit() }

    /**
     * Chooses the Midnight wording in notSentShort() and notSentReason().
     */
    private fun isNight(o: JSONObject): Boolean = o.optString("chain") == "Midnight"

    /** Copies a confirmed send's stored outcome onto its matching history
     *  record when that record has no status yet. */
    private fun adoptOutcome(a: Activity, all: JSONArray) {
        // Nothing is adopted while the stored state is missing or still "resending"; only a
        // settled outcome is copied.
        val state = Prefs.confirmResultState(a)
        if (state == null || state == "resending") return
        val txid = Prefs.confirmResultTxid(a)
        if (txid.isEmpty()) return
        // Walks from the end of the array and stops at the first send whose txid matches, whether
        // or not it was updated.
        for (i in all.length() - 1 downTo 0) {
            val r = all.optJSONObject(i) ?: continue
            if (r.optString("type", "send") != "send") continue
            if (!History.sameTx(r.optString("txid"), txid)) continue
            // A record that already has a status keeps it; the stored outcome never overwrites
            // one.
            if (r.optString("status").isEmpty()) {
                // Without a "ref" the persisted record can't be addressed, so nothing changes, not
                // even in memory.
                if (!r.has("ref")) return
                // Writing to the in-memory object as well as through History means the same
                // records() pass already shows the new badge, because it reads this very array.
                r.put("status", state)
                History.setSendStatus(a, r.optInt("ref"), state)
                EvmSendBook.settle(a, r.optString("txid"), state)
            }
            return
        }
    }

    /** This wallet's records, newest first, without expired not-sent entries,
     *  each tagged with its saved note and address-book label. */
    fun records(a: Activity): List<JSONObject> {
        val all = History.all(a)
        // Must run before the filtering below, so a send that just settled is badged and filtered
        // by its new status.
        adoptOutcome(a, all)
        val mine = History.mine(a)
        // Reading the array from its end yields the newest-first order that grouped() depends on.
        val recs = (all.length() - 1 downTo 0).mapNotNull { all.optJSONObject(it) }
            .filter { mine(it) && !hiddenNotSent(it) }
        // If the address book can't be read, records still load, just without labels.
        val book = try { AddressBook.list(a) } catch (e: Exception) { emptyList() }
        for (r in recs) {
            val note = TxNotes.get(a, r)
            // "_note" and "_label" are display-only keys that row(), matches() and detail() read.
            if (note.isNotBlank()) r.put("_note", note)
            val to = r.optString("to")
            if (to.isNotBlank()) {
                // Addresses are compared ignoring case, with the record's address trimmed first.
                val named = book.firstOrNull { it.address.equals(to.trim(), true) }
                if (named != null) r.put("_label", named.label)
            }
        }
        return recs
    }

    /** Group records by Activity day, in their (already newest-first) order.
     *  Returns the flat view list, one section per day. */
    fun grouped(a: Activity, recs: List<JSONObject>): List<View> {
        val views = ArrayList<View>()
        // key is the label of the section being filled; it stays null until the first record, so
        // the first flush() adds nothing.
        var key: String? = null
        var bucket = ArrayList<View>()
        // Emits the current day's rows as one column: a padded section header over a grouped list.
        fun flush() {
            val k = key ?: return
            views.add(Kit.col(a).apply {
                addView(Kit.section(a, k).apply { setPadding(Tok.dp(a, 20), Tok.dp(a, 16), Tok.dp(a, 20), Tok.dp(a, 8)) })
                Kit.addGroup(this, Kit.groupList(a, bucket))
            })
        }
        for (o in recs) {
            val k = dayLabel(a, History.timeOf(o))
            // A new section starts whenever the label changes. For records labelled today, today,
            // yesterday, the result is two sections of two and one rows. The same label appearing
            // again later, out of order, would start a separate section.
            if (k != key) { flush(); key = k; bucket = ArrayList() }
            bucket.add(row(a, o))
        }
        // The last day's rows are only emitted by this final flush.
        flush()
        return views
    }

    /** A transaction row — sync, balance, swap or direct send. */
    fun row(a: Activity, o: JSONObject): View {
        val t = o.optString("type", "send")
        // Rows show only the time, because the section header already gives the day; without a
        // readable time the raw "ts" text is shown.
        val tm = History.timeOf(o)?.let { timeFmt(a).format(it) } ?: o.optString("ts")
        // Sync and balance rows only join the subtitle and time, skipping blanks, so an empty
        // subtitle leaves just the time without a leading separator.
        if (t == "sync") {
            return Kit.historyRow(a, R.drawable.ic_sync,
                (o.optString("title").ifEmpty { "Synced" }),
                listOf(o.optString("subtitle"), tm).filter { it.isNotBlank() }.joinToString(" · "),
                onTap = { detail(a, o) })
        }
        if (t == "balance") {
            // Old records say "Balance check"; rows always read "Balance read".
            return Kit.historyRow(a, R.drawable.ic_call,
                (o.optString("title").ifEmpty { "Balance check" }).replace("Balance check", "Balance read"),
                listOf(o.optString("subtitle"), tm).filter { it.isNotBlank() }.joinToString(" · "),
                onTap = { detail(a, o) })
        }
        // Swaps are checked before the generic send path and show the swap result, or the chain
        // when there is no result, beside the time.
        if (o.has("swapKind")) {
            val st = statusOf(o)
            return Kit.historyRow(a, R.drawable.ic_swap,
                (o.optString("title").ifEmpty { "Swap" }),
                listOf(o.optString("swapResult").ifBlank { o.optString("chain") }, tm)
                    .filter { it.isNotBlank() }.joinToString(" · "),
                amount = o.optString("amount").ifBlank { null }?.let { "−$it" }, status = st,
                onTap = { detail(a, o) })
        }
        // Worked case: amount "2.1 ADA", CONFIRMED, not to self: coin "ADA", title "Sent ADA",
        // amount shown "−2.1 ADA".
        val amt = amountOf(o)
        val st = statusOf(o)
        // The coin the money moved: the tail of the recorded amount.
        val coin = amt?.substringAfterLast(' ')?.takeIf { it.isNotBlank() } ?: ""
        // A send to an address this wallet holds came back to the same phone.
        val self = amt != null && SelfSend.isSelf(a, o)
        // With no numeric amount the title is the raw amount text, with its first letter in
        // capitals, or "Transaction".
        val title = if (amt == null)
            (o.optString("amount").ifBlank { "Transaction" }).let { it.replaceFirstChar { c -> c.uppercase() } }
        else when {
            // Branch order matters: a not-sent self-send still reads as not sent.
            st == Kit.Status.NOT_SENT -> "$coin not sent"
            self && st == Kit.Status.CONFIRMED -> a.getString(R.string.tx_self_sent)
            self -> a.getString(R.string.tx_self_broadcast)
            else -> "Sent $coin"
        }
        // Falls back to the subtitle when no destination address was recorded.
        val to = o.optString("to").ifEmpty { o.optString("subtitle") }
        val note = o.optString("_note")
        // In order: the not-sent reason, then a note of at most 28 characters, then the self-send
        // text, then the saved label, then the address shortened by Kit.short.
        val recipient = when {
            // A send that never left is not to anyone: say why instead.
            st == Kit.Status.NOT_SENT -> notSentShort(o)
            note.isNotBlank() && note.length <= 28 -> note
            self -> a.getString(R.string.tx_self_to)
            else -> o.optString("_label").let { if (it.isNotBlank()) "To ${o.optString("_label")}" else "To ${Kit.short(to, 6, 4)}" }
        }
        // A self-send shows its amount with no minus sign, since the money came back to this
        // wallet.
        return Kit.historyRow(a, R.drawable.ic_t_send, title, "$recipient · $tm",
            amount = amt?.let { if (self) it else "−${it.trim()}" },
            status = st, logo = if (coin.isNotBlank()) Kit.coinFor(a, coin, null) else null,
            // A send back to this wallet shows its amount muted.
            amountColor = if (self) Tok.MUTED else Tok.TEXT, onTap = { detail(a, o) })
    }

    /** A compact one-liner for why this send never left; the row's subtitle. */
    fun notSentShort(o: JSONObject): String = when (o.optString("status")) {
        "maintenance" -> if (isNight(o)) "Midnight send refused, nothing charged"
                         else "Network down, nothing charged"
        "no-credit" -> "No credit, nothing charged"
        "resend-exhausted" -> "Call not read, nothing charged"
        else -> "Out of date, nothing charged"
    }

    /** Whether a record passes the type filter and contains the search text. */
    fun matches(o: JSONObject, q: String, kind: String): Boolean {
        val t = o.optString("type", "send")
        // kind is compared with the record's type, so "send" matches records with no type, and
        // "all" turns the filter off.
        if (kind != "all" && t != kind) return false
        val n = q.trim()
        // An empty or all-space query matches every record that passes the type filter.
        if (n.isEmpty()) return true
        // One lower-cost haystack of every searchable field, joined by spaces; missing fields
        // contribute empty text.
        val hay = listOf("to", "title", "subtitle", "amount", "chain", "txid", "line", "_note", "_label")
            .joinToString(" ") { o.optString(it) } +
            " HL-${o.optInt("ref", -1)} TR-${o.optInt("ref", -1)}"
        return hay.contains(n, ignoreCase = true)
    }

    /** A sheet to add, edit or remove a transaction's note. */
    fun noteSheet(a: Activity, o: JSONObject) {
        // The note is stored under this id, so saving here updates what records() and detail()
        // read through TxNotes.
        val id = TxNotes.idOf(o)
        val current = TxNotes.get(a, id)
        val sheet = Sheet(a, a.getString(if (current.isBlank()) R.string.note_add else R.string.note_edit))
        sheet.note(a.getString(R.string.note_hint), Tok.Type.BODY_S, Tok.MUTED, 0)
        val f = Kit.field(a, a.getString(R.string.note_title)).apply {
            setText(current); setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // Notes are capped at 140 characters as typed; row() only shows notes of 28 characters
            // or fewer.
            filters = arrayOf(InputFilter.LengthFilter(140))
            contentDescription = a.getString(R.string.note_title)
        }
        sheet.padded(f, 12)
        sheet.foot(Kit.primary(a, a.getString(R.string.save)) {
            val raw = f.text.toString()
            // The raw text is passed as typed; the snack treats a note that cleans to empty as
            // removed.
            TxNotes.set(a, id, raw)
            sheet.dismiss()
            Snack.show(a, a.getString(if (TxNotes.clean(raw).isEmpty()) R.string.note_removed else R.string.note_saved), Snack.Kind.SUCCESS)
            (a as? HistoryActivity)?.refresh()
        }, 16)
        sheet.show()
        // Focus is requested after show() so the field is already attached when it gets the
        // keyboard.
        f.requestFocus()
    }

    /** A sheet to save a recipient address to the address book. */
    fun saveSheet(a: Activity, address: String, family: String, memo: String = "") {
        // The address is judged before any sheet is built; a refusal shows a caution sheet and
        // nothing is saved.
        val (verdict, reason) = PayeeLookup.judge(a, family, address, false)
        val refusal = PayeeGuard.refusal(verdict, reason)
        if (refusal != null) {
            val (title, body) = refusal
            Sheet.info(a, title, body, bannerKind = Banner.Kind.CAUTION)
            return
        }
        val sheet = Sheet(a, a.getString(R.string.book_save_t))
        sheet.note(a.getString(R.string.book_save_b), Tok.Type.BODY_S, Tok.MUTED, 0)
        val addressView = Kit.text(a, "", Tok.Type.MONO_S)
        addressView.gravity = Gravity.CENTER
        Kit.fitAddress(sheet.padded(addressView, 12), address)
        val nameField = Kit.field(a, a.getString(R.string.book_name_hint)).apply {
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            contentDescription = a.getString(R.string.book_name_hint)
        }
        val name = sheet.padded(nameField, 12)
        // Families without a memo get no field; the save handler then uses an empty memo.
        val memoField = RecipientPicker.memoField(a, family, memo)
        if (memoField != null) sheet.padded(memoField, 12)
        val error = sheet.error()
        // A taken name asks once; the second tap saves anyway.
        var confirmed = false
        // lateinit is needed because the click handler relabels the button that foot() has not yet
        // returned.
        lateinit var save: Button
        save = sheet.foot(Kit.primary(a, a.getString(R.string.save)) {
            val label = name.text.toString().trim()
            // cleanMemo returning null marks an unusable memo; the sheet stays open with the error
            // on that field.
            val memoClean = if (memoField == null) "" else AddressBook.cleanMemo(family, memoField.text.toString())
            if (memoClean == null) {
                Kit.fieldError(memoField, error, a.getString(R.string.c21_book_memo_bad))
                return@primary
            }
            // An empty label skips the duplicate check. The first tap on a taken name only warns
            // and sets confirmed; the next tap saves regardless.
            if (label.isNotEmpty() && !confirmed && AddressBook.labelTaken(a, label, address)) {
                Kit.fieldCaution(name, error, a.getString(R.string.book_name_taken))
                confirmed = true
                save.text = "Save anyway"
                return@primary
            }
            // The cleaned memo is stored, not the raw field text.
            AddressBook.add(a, AddressBook.R(label, address, family, memo = memoClean))
            sheet.dismiss()
            Snack.show(a, a.getString(R.string.book_saved), Snack.Kind.SUCCESS)
            (a as? HistoryActivity)?.refresh()
        }, 16)
        sheet.show()
        name.requestFocus()
    }

    /** A not-sent entry older than a day (or with no readable time) is hidden. */
    fun hiddenNotSent(o: JSONObject): Boolean =
        statusOf(o) == Kit.Status.NOT_SENT &&
        System.currentTimeMillis() - (History.timeOf(o)?.time ?: 0L) > NOT_SENT_SHOWN_MS

    /** Whether an incoming record is below the dust threshold (ReceiveNotes.isDust). */
    fun isDust(o: JSONObject): Boolean {
        val t = o.optString("type", "send")
        // Only incoming records can be dust: direction "in", or type "receive" or "balance_up".
        if (o.optString("dir") != "in" && t != "receive" && t != "balance_up") return false
        val amount = o.optString("amount").trim()             // "0.2 tBNB" / "1.00 USDC"
        // An amount with no space has no symbol in it, so the record's "symbol" field is used
        // instead.
        val symbol = amount.substringAfterLast(' ', o.optString("symbol"))
        // Worked case: "1,000.5 USDC" gives value 1000.5 and symbol "USDC"; text that isn't a
        // number gives a null value.
        val value = amount.substringBefore(' ').replace(",", "").toBigDecimalOrNull()
        // Records count as verified unless they are flagged "unverified".
        val verified = !o.optBoolean("unverified", false)
        return ReceiveNotes.isDust(t, true, symbol, value, verified)
    }

    /** The detail sheet for one record. */
    fun detail(a: Activity, o: JSONObject) {
        val t = o.optString("type", "send")
        // Types other than sync and balance, receives and swaps included, are titled
        // "Transaction".
        val sheet = Sheet(a, when (t) { "sync" -> "Sync"; "balance" -> "Balance read"; else -> "Transaction" })

        // The head: the coin tile (or the activity icon), the amount or title, the status.
        val head = Kit.row(a)
        head.setPadding(Tok.dp(a, 20), Tok.dp(a, 4), Tok.dp(a, 20), Tok.dp(a, 8))
        // Only a send with a numeric amount gets a coin tile; everything else gets its activity
        // icon in a rounded frame.
        val coin = if (t == "send") amountOf(o)?.substringAfterLast(' ')?.takeIf { it.isNotBlank() } else null
        if (coin != null) {
            head.addView(Kit.coinFor(a, coin, null, 48))
        } else {
            head.addView(FrameLayout(a).apply {
                background = Kit.rounded(Tok.RAISED, Tok.dpf(a, 12f))
                addView(Kit.icon(a, when (t) { "sync" -> R.drawable.ic_sync; "balance" -> R.drawable.ic_call; else -> R.drawable.ic_t_send }, Tok.TEXT, 24),
                    FrameLayout.LayoutParams(Tok.dp(a, 24), Tok.dp(a, 24), Gravity.CENTER))
            }, LinearLayout.LayoutParams(Tok.dp(a, 48), Tok.dp(a, 48)))
        }
        head.addView(Kit.col(a).apply {
            // For a send the headline is the numeric amount, else the raw amount, else
            // "Transaction"; other types show their title.
            addView(Kit.text(a, if (t == "send") amountOf(o) ?: o.optString("amount").ifBlank { "Transaction" } else o.optString("title"),
                if (t == "send") Tok.Type.DISPLAY else Tok.Type.TITLE, Tok.TEXT, true)
                .apply { if (t == "send") textSize = 28f })
            // A null status, meaning not a send, adds no status line.
            statusOf(o)?.let { addView(Kit.statusLine(a, it).apply { textSize = 15f }, Kit.matchWrap(6, a)) }
        }, Kit.weight().apply { leftMargin = Tok.dp(a, 16) })
        sheet.body.addView(head)

        // Worked out once here and reused by the recipient label and the address-book row below.
        val self = t == "send" && SelfSend.isSelf(a, o)
        if (self) sheet.note(a.getString(R.string.tx_self_note), top = 4)

        // Only NOT_SENT and CHECK add a banner; every other status adds none.
        when (statusOf(o)) {
            Kit.Status.NOT_SENT -> Kit.addGroup(sheet.body, Banner.view(a, Banner.Kind.ERROR, "This was not sent",
                notSentReason(o) + " This entry leaves Activity after a day.", null, null, "Your money has not moved."), 8)
            Kit.Status.CHECK -> {
                val st = o.optString("status")
                // An empty or resending status means no result ever came back; any other unmapped
                // status means one came back but was unclear.
                val body = if (st.isEmpty() || st == "resending")
                    "No result came back from the line for this send. Read your balance to see whether it went through before you send it again."
                else "The result for this send was unclear. Read your balance before you send it again."
                Kit.addGroup(sheet.body, Banner.view(a, Banner.Kind.CAUTION, "Check your balance", body), 8)
            }
            else -> Unit
        }

        // Details: recipient and transaction id with a one-tap copy.
        val rows = ArrayList<View>()
        // Blank values are skipped, so rows appear only for fields the record has.
        fun add(label: String, value: String, mono: Boolean = false, copyValue: Boolean = false) {
            if (value.isBlank()) return
            // Long mono values are shortened for display, but the copy action copies the full
            // value.
            rows.add(Kit.kvRow(a, label,
                if (mono) Kit.short(value, 8, 6) else value, mono,
                trailingIcon = if (copyValue) R.drawable.ic_copy else null,
                onTap = if (copyValue) ({ _: View ->
                    Clip.copy(a, label, value)
                    Snack.show(a, a.getString(R.string.copied_x, label))
                }) else null))
        }
        if (t == "send") {
            // Same destination fallback as row(): the address, or else the subtitle.
            add(a.getString(if (self) R.string.tx_to_self else R.string.tx_to), o.optString("to").ifEmpty { o.optString("subtitle") }, mono = true, copyValue = true)
            add(a.getString(R.string.tx_network), o.optString("chain"), mono = false, copyValue = false)
            if (o.has("swapKind")) add("Result", o.optString("swapResult"), mono = false, copyValue = false)
            add(a.getString(R.string.tx_id), o.optString("txid"), mono = true, copyValue = true)
            // The reference is shown with the TR- prefix that matches() also accepts.
            if (o.has("ref")) add(a.getString(R.string.tx_reference), "TR-" + o.optInt("ref"), mono = false, copyValue = false)
            add(a.getString(R.string.tx_sent_at), whenText(a, o), mono = false, copyValue = false)
        } else {
            add(a.getString(R.string.tx_detail), o.optString("subtitle"), mono = false, copyValue = false)
            add(a.getString(R.string.tx_when), whenText(a, o), mono = false, copyValue = false)
        }
        // The group is added only when at least one detail row survived the blank check.
        if (rows.isNotEmpty()) Kit.addGroup(sheet.body, Kit.groupList(a, rows, 16), 12)

        // The note row, and for a send to someone else the address-book row.
        val actions = ArrayList<View>()
        val note = TxNotes.get(a, o)
        // Either row closes this sheet before opening the note sheet, so only one sheet is showing
        // at a time.
        actions.add(if (note.isBlank())
            Kit.settingsRow(a, R.drawable.ic_pen, a.getString(R.string.note_add), onClick = { sheet.dismiss(); noteSheet(a, o) })
        else
            Kit.kvRow(a, a.getString(R.string.note_label), note, trailingIcon = R.drawable.ic_pen, onTap = { sheet.dismiss(); noteSheet(a, o) }))
        val bare = o.optString("to").trim()
        // Self-sends and sends without a recorded address get no address-book row.
        if (t == "send" && !self && bare.isNotBlank()) {
            // The first family whose validator accepts the address is used; if none does, no save
            // row is offered.
            val family = AddressBook.FAMILIES.firstOrNull { RecipientPicker.validAddress(it, bare) }
            val named = AddressBook.list(a).firstOrNull { it.address.equals(bare, true) }
            // An address already in the book shows its saved label instead of the save action.
            if (named != null) {
                actions.add(Kit.kvRow(a, a.getString(R.string.tx_to), a.getString(R.string.book_saved_as, named.label)))
            } else if (family != null) {
                actions.add(Kit.settingsRow(a, R.drawable.ic_plus, a.getString(R.string.book_save_row), onClick = {
                    sheet.dismiss()
                    saveSheet(a, bare, family, o.optString("dt").ifBlank { o.optString("memo") })
                }))
            }
        }
        Kit.addGroup(sheet.body, Kit.groupList(a, actions, 56), 12)

        // The recorded line text, behind a show/hide toggle.
        val line = o.optString("line")
        if (t == "send" && line.isNotBlank()) {
            // Starts hidden; the toggle swaps its visibility and its own label together.
            val tech = Kit.col(a).apply { visibility = View.GONE }
            val toggle = Kit.textButton(a, a.getString(R.string.c14x_tech_show), Tok.MUTED) {}
            toggle.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            toggle.setOnClickListener { v ->
                Fx.tick(v)
                val show = tech.visibility != View.VISIBLE
                tech.visibility = if (show) View.VISIBLE else View.GONE
                toggle.text = a.getString(if (show) R.string.c14x_tech_hide else R.string.c14x_tech_show)
            }
            sheet.body.addView(toggle, Kit.matchWrap(4, a).apply { leftMargin = Tok.dp(a, 8) })
            Kit.addGroup(tech, Kit.groupList(a, listOf(Kit.kvRow(a, a.getString(R.string.c14x_tx_line), line)), 16), 0)
            sheet.body.addView(tech)
        }

        // Speed up: a replaceable software-wallet send, not yet replaced or
        // refused, at most two weeks old.
        val status = o.optString("status")
        val txid = o.optString("txid")
        val rbfRec: RbfBook.Rec? = if (t == "send" && txid.isNotBlank()) RbfBook.get(a, txid) else null
        // Speed-up needs: a replacement record for this txid, a non-hardware session, no
        // replacement yet, a status outside the excluded list, and an age under 14 days
        // (1,209,600,000 ms).
        val replaceable = rbfRec != null && !Session.isHardware() && rbfRec.replacedBy == null &&
            status !in setOf("nonce-fixed", "resend-exhausted", "no-credit", "maintenance", "replaced", "mismatch") &&
            System.currentTimeMillis() - rbfRec.at < 14 * 24 * 3_600_000L
        if (replaceable) {
            sheet.body.addView(Kit.section(a, a.getString(R.string.tx_advanced)).apply { setPadding(Tok.dp(a, 20), Tok.dp(a, 16), Tok.dp(a, 20), Tok.dp(a, 8)) })
            Kit.addGroup(sheet.body, Kit.groupList(a, listOf(Kit.settingsRow(a, R.drawable.ic_t_send,
                a.getString(R.string.tx_speed_up), a.getString(R.string.tx_speed_up_value), onClick = {
                    sheet.dismiss()
                    a.startActivity(Intent(a, SpeedUpActivity::class.java).putExtra("txid", txid))
                })), 16))
            sheet.note(a.getString(R.string.tx_speed_up_note), top = 6)
        }

        // The EVM speed-up rows, when the helper offers any for this send.
        val evmModels = if (t == "send") EvmSpeedUpActivity.rows(a, txid, status) { sheet.dismiss() } else emptyList()
        // An empty list adds no section, header or note.
        if (evmModels.isNotEmpty()) {
            sheet.body.addView(Kit.section(a, a.getString(R.string.tx_advanced)).apply { setPadding(Tok.dp(a, 20), Tok.dp(a, 16), Tok.dp(a, 20), Tok.dp(a, 8)) })
            Kit.addGroup(sheet.body, Kit.groupList(a, evmModels, 16))
            sheet.note(a.getString(R.string.b20_su_note), top = 6)
        }

        // A send with an explorer link gets a QR of it; otherwise its reference note.
        val url = Explorers.txUrl(o.optString("chain"), o.optString("txid"))
        if (t == "send" && url != null) {
            sheet.body.addView(Kit.section(a, a.getString(R.string.tx_qr_title)).apply { setPadding(Tok.dp(a, 20), Tok.dp(a, 16), Tok.dp(a, 20), Tok.dp(a, 8)) })
            val qrSize = Tok.dp(a, 180)
            val qr = ImageView(a).apply {
                setImageBitmap(Qr.bitmap(url, qrSize))
                setBackgroundResource(R.drawable.qr_card)
                val p = Tok.dp(a, 10); setPadding(p, p, p, p)
                contentDescription = a.getString(R.string.tx_qr_desc)
            }
            // The view is 20dp larger than the bitmap to make room for the 10dp padding on each
            // side.
            sheet.body.addView(qr, LinearLayout.LayoutParams(qrSize + Tok.dp(a, 20), qrSize + Tok.dp(a, 20)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            sheet.note(a.getString(R.string.tx_qr_note), top = 8)
        } else if (t == "send" && o.has("ref")) {
            sheet.note(a.getString(R.string.tx_lookup_ref, o.optInt("ref")), top = 14)
        }

        // The close button is the last thing added, and show() follows only once the sheet body is
        // complete.
        sheet.foot(Kit.secondary(a, a.getString(R.string.close)) { sheet.dismiss() }, 16, -2); sheet.show()
    }

    /** Why a send never left — each reason names what did not happen. */
    fun notSentReason(o: JSONObject): String = when (o.optString("status")) {
        "no-credit" -> "The line found no broadcast credit for this wallet, so it sent nothing and charged nothing. Add credit, then send it again from Send."
        "nonce-fixed" -> "The network had already moved past this payment's place in line, so it could never land. Nothing was sent or charged. Send it again from Send: your phone now has the right number."
        "maintenance" -> if (isNight(o)) NIGHT_REFUSED_REASON
        else "The network was down for maintenance, so the line sent nothing and charged nothing. Send it again from Send a little later."
        "resend-exhausted" -> "The line couldn't read the call clearly, even after your phone called again, so nothing was sent or charged. Tones can get blurred on the way, often on long international routes. Send it again from Send."
        else -> "The details this payment was signed with had changed on the network before it arrived, so it could never land. Nothing was sent or charged. Sync, then send it again."
    }

}
