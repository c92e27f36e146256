package network.minutes.hardline.ui.kit

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout

import network.minutes.hardline.R
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.ui.Fx

/**
 * Help for phones with two SIMs: Android picks the SIM for TELRPC calls, so the app can only
 * point the owner to the system SIM settings.
 */
object SimChoice {
    const val TITLE = "Two SIMs"
    const val BODY = "Android chooses the SIM for TELRPC calls: your default calling SIM, or it asks each time. Pick the SIM that can call international numbers."
    const val HINT = "Android picks the SIM for each TELRPC call, or asks."

    /**
     * A single tappable row for the failure card that opens SIM settings. Shown only when the
     * phone has at least two ready SIMs; null otherwise.
     */
    fun failureRow(a: Activity): View? {
        // Callers get null rather than a view when fewer than two SIMs are ready, so they add
        // nothing to the card.
        if (DialPlan.readySimCount() < 2) return null
        val wrap = Kit.group(a)
        val row = Kit.row(a).apply {
            minimumHeight = Tok.dp(a, Tok.ROW_HISTORY)
            setPadding(Tok.dp(a, 16), Tok.dp(a, 12), Tok.dp(a, 12), Tok.dp(a, 12))
            addView(Kit.icon(a, R.drawable.ic_sim, Tok.MUTED, 22),
                LinearLayout.LayoutParams(Tok.dp(a, 22), Tok.dp(a, 22)).apply {
                    rightMargin = Tok.dp(a, 14)
                })
            addView(Kit.col(a).apply {
                addView(Kit.text(a, "This phone has two SIMs", Tok.Type.BODY_L).apply { typeface = Tok.regular })
                addView(Kit.text(a, "Android picks the SIM for TELRPC calls. Make sure it is one that can call international numbers.",
                    Tok.Type.BODY_S, Tok.MUTED),
                    Kit.matchWrap(2, a))
            }, Kit.weight())
            addView(Kit.icon(a, R.drawable.ic_chevron, Tok.DIM, 16),
                LinearLayout.LayoutParams(Tok.dp(a, 16), Tok.dp(a, 16)).apply {
                    leftMargin = Tok.dp(a, 8)
                })
            // Screen readers speak this single description for the whole row, so it has to stay in
            // step with the two visible lines above.
            contentDescription = "This phone has two SIMs. Android picks the SIM for TELRPC calls. Make sure it is one that can call international numbers.. Opens SIM settings"
            setBackgroundResource(R.drawable.row_bg)
            isClickable = true
            isFocusable = true
            setOnClickListener { Fx.tick(it); openSettings(a) }
        }
        wrap.addView(row, Kit.matchWrap())
        return wrap
    }

    /** Opens the SIM profile settings, falling back to wireless settings; actions the device
     * rejects are skipped. */
    fun openSettings(a: Activity) {
        // Order matters: the first action whose startActivity does not throw wins, and wireless
        // settings are tried only if the SIM profile screen fails. If both fail, nothing opens and
        // the tap shows no feedback.
        for (action in listOf("android.settings.MANAGE_ALL_SIM_PROFILES_SETTINGS",
                "android.settings.WIRELESS_SETTINGS")) {
            try { a.startActivity(Intent(action)); return } catch (e: Exception) { /* try the next action */ }
        }
    }
}
