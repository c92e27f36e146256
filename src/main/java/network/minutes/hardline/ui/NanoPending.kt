package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import network.minutes.hardline.R
import network.minutes.hardline.hlp.Nano
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

/**
 * Nano money sent to you waits until your own account receives it. This card (Home, the Nano
 * page) opens NanoSendActivity's two account modes that nothing else reaches: receiving the
 * waiting payments, and changing the representative.
 */
object NanoPending {

    /** The card's row, or null when Nano isn't on this line or the wallet can't sign it here. */
    fun card(a: Activity): View? {
        if (!SendItem.nanoLive(a) || !Session.isOpen() || Session.isHardware()) return null
        return Kit.settingsRow(a, R.drawable.ic_t_receive, a.getString(R.string.b24_pending_t),
            a.getString(R.string.b24_pending_go)) { sheet(a) }
    }

    private fun sheet(a: Activity) {
        val s = Sheet(a, a.getString(R.string.b24_pending_more_t))
        s.note(a.getString(R.string.b24_pending_b), Tok.Type.BODY, Tok.MUTED, 0)
        s.padded(Kit.primary(a, a.getString(R.string.b24_pending_go)) {
            s.dismiss()
            open(a, NanoSendActivity.MODE_RECEIVE, null)
        }, 16)
        s.body.addView(Kit.section(a, a.getString(R.string.b24_nano_title_rep)).apply {
            setPadding(Tok.dp(a, 20), Tok.dp(a, 24), Tok.dp(a, 20), Tok.dp(a, 4))
        })
        val rep = s.padded(Kit.field(a, "Representative's nano_ address", mono = true).apply { isSingleLine = true }, 4)
        val err = s.error()
        s.padded(Kit.secondary(a, a.getString(R.string.b24_nano_title_rep)) { v -> onTextEntryClick(rep, err, a, s, v) }, 8)
        s.show()
    }

    /** The representative's address is checked here, so the signing screen opens only for a real one. */
    private fun onTextEntryClick(rep: android.widget.EditText, err: android.widget.TextView, a: Activity, s: Sheet, v: View) {
        val pub = Nano.pubOf(rep.text.toString().trim())
        if (pub == null || Nano.isBurn(pub)) {
            Kit.fieldError(rep, err, a.getString(if (pub == null) R.string.b24_nano_rep_bad else R.string.b24_nano_burn))
            Fx.reject(v); return
        }
        s.dismiss()
        open(a, NanoSendActivity.MODE_REP, rep.text.toString().trim())
    }

    private fun open(a: Activity, mode: String, rep: String?) =
        a.startActivity(Intent(a, NanoSendActivity::class.java).putExtra(NanoSendActivity.EXTRA_MODE, mode)
            .apply { if (rep != null) putExtra(NanoSendActivity.EXTRA_REP, rep) })
}
