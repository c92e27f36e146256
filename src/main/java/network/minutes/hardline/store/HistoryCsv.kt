package network.minutes.hardline.store

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import network.minutes.hardline.R
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack

/**
 * Activity export to CSV: one row per history entry of this account, with date, type, asset, amount,
 * network, recipient, txid, TR reference, line, outcome and note.
 */
object HistoryCsv {
    private val COLS = listOf("date", "type", "asset", "amount", "network", "to", "txid", "reference", "line", "outcome", "note")

    /** Escape one CSV cell: prefix a leading apostrophe on any value that starts `=`, `+`, `-` or `@`
     *  (keeping a clean number intact), then wrap-and-double when the value holds a comma, a quote,
     *  or a newline. */
    @JvmStatic
    fun quote(v: String): String {
        var s = v
        // A leading '=', '+', '-' or '@' gets an apostrophe so a spreadsheet shows the text
        // instead of reading it as a formula. A value that parses as a number stays as it is:
        // "-0.5" is kept, "-x" becomes "'-x".
        if (s.isNotEmpty() && s[0] in "=+-@" && s.toBigDecimalOrNull() == null) s = "'" + s
        // Cells holding a comma, quote, CR or LF are wrapped in quotes with inner quotes doubled:
        // a"b becomes "a""b". Any other cell is written bare.
        return if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' })
            "\"" + s.replace("\"", "\"\"") + "\"" else s
    }

    /** Offer the export when there is any history, then hand a suggested file name to the system save
     *  picker so the user chooses where it lands. */
    fun offer(a: Activity, requestCode: Int) {
        val rows = History.snapshot(a)
        // With no history there is nothing to export, so the save picker is never opened.
        if (rows.length() == 0) {
            Snack.show(a, a.getString(R.string.export_empty))
            return
        }
        Sheet.confirm(a,
            a.getString(R.string.export_title),
            a.getString(R.string.export_body),
            a.getString(R.string.export_choose)) {
            // The suggested file name carries only the export date.
            val name = "telrpc-activity-" + SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date()) + ".csv"
            // ACTION_CREATE_DOCUMENT lets the user pick where to save, without a storage permission.
            a.startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv")
                .putExtra(Intent.EXTRA_TITLE, name), requestCode)
        }
    }

    /** Write the records (called from onActivityResult once the user picks a destination). */
    fun write(a: Activity, uri: Uri) {
        try {
            // Locale.ROOT and UTC keep the date column the same whatever the device's language or
            // time zone.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
            // CRLF row endings follow the usual CSV convention. The header row is always written,
            // even when no row passes the account filter.
            val sb = StringBuilder(COLS.joinToString(",")).append("\r\n")
            val arr = History.snapshot(a)
            // Export only this account's activity.
            val mine = History.mine(a)
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped instead of failing the export.
                val r = arr.optJSONObject(i) ?: continue
                if (!mine(r)) continue
                val type = r.optString("type", "send")
                val raw = r.optString("amount")
                val isSend = type == "send"
                // A send's amount is stored as "<number> <asset>".
                val asset = if (isSend) raw.trim().substringAfterLast(' ', "") else ""
                // "0.5 XNO" gives amount "0.5". With no space, the whole stored value is kept as
                // the amount.
                val amount = if (isSend) raw.trim().substringBeforeLast(' ', raw) else ""
                // When no time can be read from the entry, its stored "ts" string is exported as
                // it is.
                val iso = History.timeOf(r)?.let { fmt.format(it) } ?: r.optString("ts")
                // Non-send rows without a chain use their subtitle in the network column.
                val chain = r.optString("chain").ifEmpty { if (isSend) "" else r.optString("subtitle") }
                val to = if (isSend) r.optString("to").ifEmpty { r.optString("subtitle") } else ""
                val txid = r.optString("txid")
                // A stored ref of 42 is exported as "TR-42". Rows without "ref" leave the cell
                // empty.
                val ref = if (r.has("ref")) "TR-" + r.optInt("ref") else ""
                val line = r.optString("line")
                val outcome = r.optString("status")
                val note = TxNotes.get(a, r)
                val cells = listOf(iso, type, asset, amount, chain, to, txid, ref, line, outcome, note)
                sb.append(cells.joinToString(",") { quote(it) }).append("\r\n")
            }
            // "wt" truncates the chosen file, so exporting over a longer file leaves none of its
            // old tail behind.
            a.contentResolver.openOutputStream(uri, "wt")?.use {
                it.write(sb.toString().toByteArray(Charsets.UTF_8))
            }
            Snack.show(a, a.getString(R.string.export_done))
        } catch (_: Exception) {
            Snack.show(a, a.getString(R.string.export_failed))
        }
    }
}
