package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.ui.kit.Tok

/** The bottom bar (layout bottombar): five tabs, the current one lit, each opening its screen. */
object Nav {
    private val TABS = listOf(
        Triple(R.id.t_home, R.id.t_home_icon, R.id.t_home_label) to "HomeActivity",
        Triple(R.id.t_send, R.id.t_send_icon, R.id.t_send_label) to "SendActivity",
        Triple(R.id.t_swap, R.id.t_swap_icon, R.id.t_swap_label) to "SwapActivity",
        Triple(R.id.t_history, R.id.t_history_icon, R.id.t_history_label) to "HistoryActivity",
        Triple(R.id.t_more, R.id.t_more_icon, R.id.t_more_label) to "SettingsActivity",
    )

    fun bind(a: Activity, tabId: Int) {
        for ((ids, screen) in TABS) {
            val tab = a.findViewById<android.view.View>(ids.first) ?: continue
            val on = ids.first == tabId
            val color = if (on) Tok.TEXT else Tok.MUTED
            a.findViewById<ImageView>(ids.second)?.setColorFilter(color)
            a.findViewById<TextView>(ids.third)?.setTextColor(color)
            tab.isSelected = on
            // The screens are named, not linked, so the bar stays apart from the screens it opens.
            if (!on) tab.setOnClickListener {
                Fx.tick(it)
                a.startActivity(Intent().setClassName(a, "network.minutes.hardline.ui.$screen")
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                a.overridePendingTransition(0, 0)
            }
        }
    }
}
