package network.minutes.hardline.ui

import android.app.Activity
import android.telephony.TelephonyManager
import android.text.InputFilter
import android.text.InputType
import network.minutes.hardline.R
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/**
 * The "flash number": the number of THIS phone that the other side of a
 * flash call dials back.
 *
 * A number belongs to a SIM. So a fingerprint of the SIM the number was
 * saved against is remembered, and a mismatch is warned about before the
 * number is used.
 */

object MyNumber {

    /** SIM fingerprint: carrier id, operator and the ready-SIM count,
     *  joined with `|`. Any failure while reading gives an empty print,
     *  which never triggers a warning. */
    fun simPrint(a: Activity): String =
        try {
            @Suppress("DEPRECATION")
            val tm = a.getSystemService(TelephonyManager::class.java)
            val carrier = (tm?.simCarrierId ?: -1).toString()
            val op = tm?.simOperator ?: ""
            listOf(carrier, op, DialPlan.readySimCount().toString()).joinToString("|")
        } catch (_: Exception) { "" }

    /** Warns only when a number is saved AND both fingerprints are
     *  known AND they disagree, i.e. the SIM was swapped. */
    fun confirmIfSimChanged(a: Activity, then: () -> Unit) {
        if (Prefs.flashCallbackNumber(a).isEmpty()) return then()
        val now = simPrint(a)
        val then0 = Prefs.numberSimPrint(a)
        // The first check after a number exists never warns and only records the current SIM.
        if (then0.isEmpty()) {          // no fingerprint stored yet — adopt the current one
            Prefs.setNumberSimPrint(a, now); return then()
        }
        // A failed read (empty print) never warns.
        if (now.isEmpty() || now == then0) return then()
        // "Change" opens the editor and continues only after a save, because Cancel there never
        // calls onDone. "Keep" accepts the new SIM as the baseline for this number.
        Sheet.confirm(a,
            a.getString(R.string.mynum_still_t),
            a.getString(R.string.mynum_still_b, label(a)),
            a.getString(R.string.mynum_still_yes),
            cancel = a.getString(R.string.mynum_still_change),
            onYes = { Prefs.setNumberSimPrint(a, now); then() },
            onCancel = { edit(a) { then() } })
    }

    /** The edit sheet. Keeps the digits only, drops one leading `00`,
     *  then requires 7–15 digits; an empty field clears the number. */
    fun edit(a: Activity, onDone: () -> Unit) {
        val d = Sheet(a, a.getString(R.string.mynum_title))
        d.note(a.getString(R.string.mynum_body), Tok.Type.BODY, Tok.MUTED)
        val f = Kit.field(a, a.getString(R.string.mynum_hint), inputType = InputType.TYPE_CLASS_PHONE)
        // The 18-character cap counts the "+" and any separators, so the real digit-count rule is
        // enforced on save.
        f.filters = arrayOf(android.text.InputFilter.LengthFilter(18))
        val cur = Prefs.savedCallbackNumber(a)
        f.setText(if (cur.isEmpty()) "" else "+$cur")
        f.contentDescription = a.getString(R.string.mynum_title)
        d.padded(f, 14)
        val errText = d.error(8)
        f.addTextChangedListener(ReceivePicker.watch { Kit.fieldError(f, errText, null) })

        var hold = Prefs.callerIdWithheld(a)
        Kit.addGroup(d.body, Kit.switchRow(a, null, a.getString(R.string.mynum_hidden),
            a.getString(R.string.mynum_hidden_sub), hold) { _, v -> hold = v }
            .also {
                it.background = Kit.rounded(Tok.PANEL, Tok.dpf(a, 16f))
            }, 14)

        d.foot(Kit.primary(a, a.getString(R.string.save)) {
            // The "+" shown in the field is dropped along with spaces and dashes, then one leading
            // 00 is removed, so "0044 20 7946 0000" becomes "442079460000" (12 digits).
            val digits0 = f.text.toString().filter { it.isDigit() }.removePrefix("00")
            // An empty result skips this check and clears the saved number. A bad length returns
            // without saving or closing the sheet.
            if (digits0.isNotEmpty() && digits0.length !in 7..15) {
                Kit.fieldError(f, errText, a.getString(R.string.mynum_bad)); Fx.reject(errText); return@primary
            }
            Prefs.setFlashCallbackNumber(a, digits0)
            Prefs.setCallerIdWithheld(a, hold)
            // Re-baseline against the current SIM — saving is accepting it.
            Prefs.setNumberSimPrint(a, simPrint(a))
            d.dismiss()
            Snack.show(a, a.getString(if (digits0.isEmpty()) R.string.mynum_cleared else R.string.mynum_saved),
                Snack.Kind.SUCCESS)
            onDone()
        }, top = 16)
        d.foot(Kit.textButton(a, a.getString(R.string.cancel), Tok.TEXT) { d.dismiss() }, top = 4, bottomPad = 48)
        d.show()
    }

    /** The saved number for in-app display: `+`, every digit but the
     *  last four masked with `•`, then the last four. */
    fun label(a: Activity): String {
        val n = Prefs.savedCallbackNumber(a)
        return if (n.isEmpty()) a.getString(R.string.mynum_unset)
        else "+" + n.dropLast(4).replace(Regex("."), "•") + n.takeLast(4)
    }
}
