/*
 * Builds a bottom sheet for picking one wallet asset, with a search field and an "Add a token"
 * entry above a list of matching assets. show assembles the sheet and calls render once with an
 * empty query. Each search edit, and each return from the add-token dialog, calls render again,
 * which rebuilds the whole list. Tapping a row dismisses the sheet first and then hands the chosen
 * SendItem to the caller's callback.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import network.minutes.hardline.R
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

/**
 * Full "choose an asset" picker: every coin and token the wallet supports rendered as a
 * coin row, with search and an entry for adding a custom token. Call as `AssetPicker.show(...)`.
 */
object AssetPicker {

    /**
     * Clears the list and rebuilds it from SendItem.list on every call. The trimmed, lowercased
     * query must appear in the symbol, name or network; a blank query keeps every item. For
     * example, " eth " matches a symbol "ETH" or a network "Ethereum".
     */
    private fun render(
        a: Activity,
        sheet: Sheet,
        list: LinearLayout,
        query: String,
        picked: (SendItem) -> Unit
    ) {
        list.removeAllViews()
        val q = query.trim().lowercase()
        val rows = ArrayList<View>()
        for (item in SendItem.list(a)) {
            if (q.isNotEmpty() &&
                !item.symbol.lowercase().contains(q) &&
                !item.name.lowercase().contains(q) &&
                !item.network.lowercase().contains(q)
            ) {
                continue
            }
            val logo = CoinLogo.forTicker(a, item.symbol, item.logo)
            val badge = CoinLogo.networkBadge(a, item.symbol, item.network)
            // When name and network are equal ignoring case, such as "Bitcoin" and "bitcoin", the
            // name is shown once; otherwise the line reads "name · network".
            val sub = if (item.name.equals(item.network, true)) {
                item.name
            } else {
                "${item.name} · ${item.network}"
            }
            val row = Kit.assetRow(
                a, Kit.coin(a, logo, item.symbol, 36, badge), item.symbol, sub,
                "", Tok.TEXT, "", Tok.MUTED
            ) { sheet.dismiss(); picked(item) }
            row.minimumHeight = Tok.dp(a, 60)
            // Assets that are not live get a receive-only status pill.
            if (!item.live) {
                // The cast expects the row's last child to be a LinearLayout and throws if it is
                // not.
                val status = Kit.Status.RECEIVE_ONLY
                (row.getChildAt(row.childCount - 1) as LinearLayout).addView(
                    Kit.text(a, status.label, Tok.Type.BODY_S, Tok.MUTED),
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                )
                // The status label is added here so screen readers announce it along with the row.
                row.contentDescription = item.symbol + ", " + sub + ", " + status.label
            } else {
                row.contentDescription = item.symbol + ", " + sub
            }
            rows.add(row)
        }
        flush(rows, list, a)
        // The list is empty only when no item matched, because flush adds nothing for an empty row
        // set.
        if (list.childCount == 0) {
            list.addView(
                Kit.text(a, "No asset matches that.", Tok.Type.BODY, Tok.MUTED)
                    .apply { setPadding(Tok.dp(a, 20), Tok.dp(a, 24), Tok.dp(a, 20), 0) }
            )
        }
    }

    /**
     * Wraps all collected rows into a single group and then clears the buffer.
     */
    private fun flush(rows: ArrayList<View>, list: LinearLayout, a: Activity) {
        if (rows.isEmpty()) return
        Kit.addGroup(list, Kit.groupList(a, rows.toList(), 64), 4)
        rows.clear()
    }

    fun show(a: Activity, onPick: (SendItem) -> Unit) {
        val sheet = Sheet(a, "Choose asset", true)
        val list = Kit.col(a)

        val (searchBox, searchInput) = ReceivePicker.searchField(a, "Search coins, tokens and networks")
        // The search box, add row and divider go in at panel indexes 2, 3 and 4, in that order.
        sheet.panel.addView(searchBox, 2, Kit.matchWrap(4, a).apply {
            leftMargin = Tok.dp(a, 20); rightMargin = Tok.dp(a, 20)
        })

        sheet.panel.addView(
            Kit.settingsRow(a, R.drawable.ic_plus, "Add a token", chevron = false, onClick = {
                AddTokenDialog.show(a) { render(a, sheet, list, searchInput.text.toString(), onPick) }
            }),
            3
        )
        sheet.panel.addView(Kit.divider(a), 4)

        sheet.body.addView(list)
        searchInput.addTextChangedListener(ReceivePicker.watch { render(a, sheet, list, it, onPick) })
        render(a, sheet, list, "", onPick)
        sheet.show()
    }
}
