package network.minutes.hardline.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.widget.LinearLayout
import android.widget.Switch
import network.minutes.hardline.R
import network.minutes.hardline.store.AssetPrefs
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

/** Asset manager sheet: reorder (up/down buttons) and toggle visibility of every asset. */
internal object AssetManager {
    /** One asset row; a holding also carries its amount, printed as the subline's tail. */
    private data class E(
        val key: String, val name: String, val net: String, val logo: String,
        val ticker: String, val badge: String?, val amount: String?,
    )

    /** Rebuild the list in place. Cached holdings come first; a featured entry is added
     *  under the key ticker|network only when no entry with that key exists yet, so hidden
     *  coins stay listed with their switch off. Called after every swap: the container is
     *  reused, so its views are purged before re-adding. */
    private fun render(layout: LinearLayout, a: Activity) {
        layout.removeAllViews()
        /**
         * A LinkedHashMap keeps insertion order, so holdings stay ahead of featured entries.
         * Re-assigning a key replaces the value but keeps its first position.
         */
        val entries = linkedMapOf<String, E>()
        Holdings.all(a).forEach { h ->
            entries[h.key] = E(
                h.key, h.name, h.network, h.logo, h.ticker, h.badge, h.amount)
        }
        Holdings.featured(a).forEach { it ->
            val dedupKey = "${it.ticker.uppercase()}|${it.network}"
            if (entries.containsKey(dedupKey)) return@forEach
            // identity yields (name, logo, badge)
            val ic = Holdings.identity(a, it)
            entries[dedupKey] = E(
                dedupKey, ic.first, it.network, ic.second,
                it.ticker, ic.third, null)
        }
        val ordered = AssetPrefs.sorted(a, entries.values.toList()) { e -> e.key }
        val hidden = AssetPrefs.hidden(a)
        /**
         * Each button captures this render's ordered list and index i. That stays correct because
         * every move persists the order and rebuilds all rows.
         */
        val externalRows = ordered.mapIndexed { i, e ->
            Kit.row(a).apply {
                minimumHeight = Tok.dp(a, 56)
                setPadding(Tok.dp(a, 20), Tok.dp(a, 6),
                    Tok.dp(a, 8), Tok.dp(a, 6))
                addView(Kit.coin(a, e.logo, e.ticker, 32, network = e.badge))
                addView(Kit.col(a).apply {
                    addView(Kit.text(a, e.name, Tok.Type.BODY_L))
                    addView(Kit.text(
                        a, e.net + (e.amount?.let { " · $it ${e.ticker}" }.orEmpty()),
                        Tok.Type.BODY_S, Tok.MUTED))
                }, Kit.weight().apply { leftMargin = Tok.dp(a, 12) })
                // The up button is the down chevron turned over.
                val up = Kit.iconButton(a, R.drawable.ic_chevron_down,
                    a.getString(R.string.manage_up, e.name), Tok.MUTED) { move(ordered, i, a, layout, -1) }
                up.rotation = 180f
                up.isEnabled = i > 0
                up.alpha = if (i > 0) 1f else 0.3f
                addView(up)
                val down = Kit.iconButton(a, R.drawable.ic_chevron_down,
                    a.getString(R.string.manage_down, e.name), Tok.MUTED) { move(ordered, i, a, layout, 1) }
                down.isEnabled = i < ordered.size - 1
                down.alpha = if (i < ordered.size - 1) 1f else 0.3f
                addView(down)
                val sw = Switch(a)
                // A row is shown unless its key is in the hidden set, so "on" means visible and
                // setHidden receives !on.
                sw.isChecked = !hidden.contains(e.key)
                sw.contentDescription = a.getString(R.string.manage_show, e.name)
                // The first matching state wins; the empty state array is the fallback for
                // unchecked.
                sw.thumbTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(Tok.TEXT, Tok.MUTED))
                sw.trackTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(Tok.STROKE, Tok.RAISED2))
                sw.setOnCheckedChangeListener { button, on ->
                    Fx.tick(button)
                    AssetPrefs.setHidden(a, e.key, !on)
                }
                addView(sw)
            }
        }
        Kit.addGroup(layout, Kit.groupList(a, externalRows, 60), 12)
    }

    /** Swap the row at [i] with its neighbour in direction [dir], persist the order and re-render. */
    private fun move(ordered: List<E>, i: Int, a: Activity, layout: LinearLayout, dir: Int) {
        val j = i + dir
        // The end buttons are already disabled, but an out-of-range swap is still ignored here.
        if (j < 0 || j >= ordered.size) return
        val newKeys = ordered.map { it.key }.toMutableList()
            .also { it[i] = it[j].also { _ -> it[j] = it[i] } }
        AssetPrefs.setOrder(a, newKeys)
        render(layout, a)
    }

    /** Open the manager. [onChange] fires once when the sheet closes, not on every toggle. */
    fun show(a: Activity, onChange: () -> Unit) {
        val sheet = Sheet(a, a.getString(R.string.manage_title), true)
        sheet.onDismiss(onChange)
        // The two hide toggles: zero balances and unverified contracts.
        Kit.addGroup(sheet.body, Kit.groupList(a, listOf(
            Kit.switchRow(a, R.drawable.ic_eye_off, a.getString(R.string.manage_hide_zero),
                a.getString(R.string.manage_hide_zero_sub), AssetPrefs.hideZero(a)) { sw, on ->
                AssetPrefs.setHideZero(a, on); Fx.tick(sw)
            },
            Kit.switchRow(a, R.drawable.ic_eye_off, a.getString(R.string.manage_hide_unverified),
                a.getString(R.string.manage_hide_unverified_sub), AssetPrefs.hideUnverified(a)) { sw, on ->
                AssetPrefs.setHideUnverified(a, on); Fx.tick(sw)
            }), 56), topDp = 4)
        // This column sits below the toggle group and is the only part that render clears and
        // refills.
        val layout = Kit.col(a).also { sheet.body.addView(it) }
        render(layout, a)
        sheet.show()
    }
}
