package network.minutes.hardline.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import java.util.WeakHashMap
import network.minutes.hardline.R
import network.minutes.hardline.store.AddressBook
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Tok

/**
 * What the chain send screens (activity_chain_send, activity_btc_send) share beyond their own
 * flow: the summary of the send with the sync note under it, a refused send on the status line
 * (cleared again before the next review), and the sync buttons, which rest while a placed send
 * holds the screen or a full sync by call is on its way.
 */
object ChainSendUi {

    private class State(var holding: Boolean = false, var syncing: Boolean = false, var color: Int? = null)

    private val states = WeakHashMap<Activity, State>()

    private fun st(a: Activity) = states.getOrPut(a) { State() }

    /**
     * Fills the summary, "<amount> <ticker>" over the payee (by its saved name in [family]'s
     * address book when it has one), and the sync note for [networkName]. Called again when the
     * amount changes.
     */
    fun finish(a: Activity, networkName: String, ticker: String, amountText: String, dest: String, own: String, family: String?) {
        // A numeric amount gets its ticker; a label such as "Incoming payments" stands alone.
        val what = if (amountText.firstOrNull()?.isDigit() == true) "$amountText $ticker" else amountText
        val saved = family?.let { f ->
            try { AddressBook.listFor(a, f).firstOrNull { it.address.equals(dest, true) }?.label } catch (_: Exception) { null }
        }?.takeIf { it.isNotBlank() }
        val to = when {
            own.isNotEmpty() && dest.equals(own, true) -> a.getString(R.string.c14_chain_addr)
            saved != null -> "$saved (${Kit.short(dest, 8, 4)})"
            else -> Kit.short(dest, 8, 4)
        }
        a.findViewById<TextView>(R.id.summary)?.apply {
            text = "$what\nto $to"
            contentDescription = "$what on $networkName to $dest"
        }
        a.findViewById<TextView>(R.id.syncNote)?.text = a.getString(R.string.c36_chain_note, networkName)
        paint(a)
    }

    /** Shows why nothing was sent on [status], in the error colour. */
    fun refuse(a: Activity, status: TextView, msg: String) {
        val s = st(a)
        // The status line's own colour is kept once, for clearRefusal.
        if (s.color == null) s.color = status.currentTextColor
        status.visibility = View.VISIBLE
        status.setTextColor(Tok.DANGER_TEXT)
        status.text = msg
        Fx.reject(status)
    }

    /** Clears a refusal shown by [refuse]; a status line that shows none is left alone. */
    fun clearRefusal(a: Activity) {
        val color = st(a).color ?: return
        st(a).color = null
        a.findViewById<TextView>(R.id.status)?.apply { setTextColor(color); text = "" }
    }

    fun isHolding(a: Activity): Boolean = st(a).holding

    /** A placed send holds the screen: no new sync until it settles. */
    fun setHolding(a: Activity, holding: Boolean) { st(a).holding = holding; paint(a) }

    /** A full sync by call is on its way: the sync buttons wait for it. */
    fun setSyncing(a: Activity, syncing: Boolean) { st(a).syncing = syncing; paint(a) }

    private fun paint(a: Activity) {
        val s = st(a)
        val on = !s.holding && !s.syncing
        for (id in listOf(R.id.callSyncBtn, R.id.scanBtn)) a.findViewById<View>(id)?.apply {
            isEnabled = on
            alpha = if (on) 1f else 0.4f
        }
    }
}
