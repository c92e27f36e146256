package network.minutes.hardline.store

import android.content.Context
import org.json.JSONObject

/**
 * The user's own notes on History rows, and the note typed on the review sheet that the next
 * recorded send takes. Keys start "txnote", so they live in the hidden store while it is open.
 */
object TxNotes {
    private const val MAX = 140
    private const val REVIEW = "txnote_review"
    private const val REVIEW_AT = "txnote_review_at"
    /** How long a review note waits for its send to be recorded. */
    private const val REVIEW_MS = 30 * 60 * 1000L

    private fun prefs(ctx: Context) = HiddenStore.prefs(ctx)

    /** A row's id: its wallet, sender and txid, or its time when it has no txid. */
    fun idOf(o: JSONObject): String =
        "${o.optInt("wid", 1)}_${o.optString("from").lowercase()}_" +
            o.optString("txid").removePrefix("0x").lowercase().ifBlank { "t" + o.optLong("t") }

    fun get(ctx: Context, o: JSONObject): String = get(ctx, idOf(o))

    fun get(ctx: Context, id: String): String = prefs(ctx).getString("txnote_$id", null) ?: ""

    /** Saves the cleaned note; one that cleans to nothing removes it. */
    fun set(ctx: Context, id: String, raw: String) {
        val s = clean(raw)
        prefs(ctx).edit().apply { if (s.isEmpty()) remove("txnote_$id") else putString("txnote_$id", s) }.apply()
    }

    /** One line, trimmed, at most 140 characters. */
    fun clean(s: String): String =
        s.replace(Regex("[\\s\\p{Cntrl}]+"), " ").trim().take(MAX).trim()

    fun setReviewNote(ctx: Context, s: String) {
        prefs(ctx).edit().putString(REVIEW, clean(s)).putLong(REVIEW_AT, System.currentTimeMillis()).apply()
    }

    /** The pending review note, once: null when none, empty, or older than 30 minutes. */
    fun takeReviewNote(ctx: Context, nowMs: Long): String? {
        val p = prefs(ctx)
        val s = p.getString(REVIEW, null)
        val at = p.getLong(REVIEW_AT, 0L)
        if (s != null) p.edit().remove(REVIEW).remove(REVIEW_AT).apply()
        return s?.takeIf { it.isNotEmpty() && nowMs - at in 0..REVIEW_MS }
    }
}
