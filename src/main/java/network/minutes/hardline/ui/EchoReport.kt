package network.minutes.hardline.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import network.minutes.hardline.hlp.EchoReportFrame
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/**
 * Reports call-backs that do not arrive, with one free call to the line. The frame says what was
 * waited for (probe 0 help, 1 balance, 2 EVM sync, 3 full sync, 5 send, 6 lines), how many parts
 * of how many came, for which chain, and how many calls reached this phone since the wait began.
 * One report a day at most.
 */
object EchoReport {

    private const val CC = "86"
    private const val DAY_MS = 24 * 3600 * 1000L

    fun canOffer(c: Context): Boolean =
        EchoReportFrame.enabled && System.currentTimeMillis() - Prefs.raw(c).getLong("rep_sent_at", 0L) >= DAY_MS

    /** A wait begins: count the calls that reach the phone from now on. */
    fun arm(c: Context) {
        Prefs.raw(c).edit().putInt("rep_ours", 0).putInt("rep_other", 0).apply()
    }

    /** A call reached the screening: [ours] when it was an echo. */
    fun noteCall(c: Context, number: String?, ours: Boolean) {
        val k = if (ours) "rep_ours" else "rep_other"
        Prefs.raw(c).edit().putInt(k, Prefs.raw(c).getInt(k, 0) + 1).apply()
    }

    /** The "report it" link under a failed wait, or null when no report can be made. */
    fun link(a: Activity, kind: Int, total: Int, got: Int, chainCode: String,
             allHeard: Boolean = false, heard: Boolean = false): View? {
        if (!canOffer(a)) return null
        return Kit.textButton(a, "Report this (free call)", Tok.MUTED) {
            show(a, kind, total, got, chainCode, if (allHeard) 2 else if (heard) 1 else 0)
        }
    }

    fun show(a: Activity, kind: Int, total: Int, got: Int, code: String) = show(a, kind, total, got, code, 0)

    private fun show(a: Activity, kind: Int, total: Int, got: Int, code: String, heard: Int) {
        Sheet.confirm(a, "Report missing call-backs?",
            "One free call tells the line that its call-backs are not reaching this phone, so it can try another route for your country and network.",
            "Report (free call)") {
            val line = DialPlan.requestLine(a)
            val f = frame(a, kind, total, got, code, heard)
            CallGate.check(a) {
                Prefs.raw(a).edit().putLong("rep_sent_at", System.currentTimeMillis()).apply()
                CallGate.dial(a, Uri.parse("tel:" + Uri.encode("$line,,$f", ",*+")))
                Snack.show(a, "Thanks. The report is on its way.")
            }
        }
    }

    /** `*86` + probe + total(2) + got(2) + chain(2) + heard(1) + echoes(1) + other calls(1) + CRC + `#`. */
    fun frame(c: Context, kind: Int, total: Int, got: Int, code: String, heard: Int): String {
        val p = Prefs.raw(c)
        val body = "$kind" + "%02d".format(total.coerceIn(0, 99)) + "%02d".format(got.coerceIn(0, 99)) +
            code.filter { it.isDigit() }.padStart(2, '0').take(2) + heard +
            p.getInt("rep_ours", 0).coerceAtMost(9) + p.getInt("rep_other", 0).coerceAtMost(9)
        return "*$CC" + body + "%05d".format(Hlp.crc16(CC + body)) + "#"
    }
}
