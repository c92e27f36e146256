package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import network.minutes.hardline.R
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Tok

/** Entry points to top-up by call: a banner on the Credit screen and a row on Home. */
object TopUpByCall {

    /** Opens the top-up flow. */
    fun open(activity: Activity) {
        activity.startActivity(Intent(activity, TopUpActivity::class.java))
    }

    /** True when the top-up capability bit is set and an open, non-hardware session exists.
     *  Both entry points are gated by this. */
    fun offered(activity: Activity): Boolean =
        Prefs.gridCaps(activity) and 0x80 != 0 && Session.isOpen() && !Session.isHardware()

    /** Banner for the Credit screen, or null when top-up isn't offered. */
    fun creditBanner(activity: Activity): View? {
        // Returns no banner when the capability bit is clear, no session is open, or the session
        // is a hardware one.
        if (!offered(activity)) return null
        return Banner.view(
            activity, Banner.Kind.INFO, "Top up from this wallet",
            "Pay at least \$5 of USDC or ETH by call. No other device needed.",
            "Top up by call", { open(activity) },
        )
    }

    /**
     * Preference key for the Home row's close button. Once set, this file never clears it.
     */
    private const val K_HOME_CLOSED = "tu_home_closed"

    /** The Home row; null when top-up isn't offered, credit was already seen or added,
     *  or the row was closed. */
    fun homeRow(activity: Activity): View? {
        if (!offered(activity)) return null
        // After credit has been seen or added, the row stays hidden for good.
        if (Prefs.creditSeen(activity) || Prefs.creditAdded(activity)) return null
        if (Prefs.raw(activity).getBoolean(K_HOME_CLOSED, false)) return null
        val row = Kit.settingsRow(
            activity, R.drawable.ic_credit, "No credit yet? Top up from this wallet", "Open",
        ) { open(activity) }
        row.addView(Kit.iconButton(
            activity, R.drawable.ic_close, "Close", Tok.DIM,
        ) {
            // apply() updates the in-memory preferences at once, so the recreated screen already
            // reads true and homeRow returns null.
            Prefs.raw(activity).edit().putBoolean(K_HOME_CLOSED, true).apply()
            activity.recreate()
        })
        return row
    }
}
