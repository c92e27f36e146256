/*
 * Network choosing works in two stages. show builds the sheet and an empty column, adds a search
 * box when needed, and fills the column through render. render runs again with the box's text
 * after every edit. Each pass discards every row and rebuilds from the full chain list, so the
 * current mark and the order always come from the latest query. A tap closes the sheet before the
 * chosen chain goes to the caller.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.widget.LinearLayout
import network.minutes.hardline.R
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

/** A sheet that picks one EVM network: popular ones first, a search box, the current one marked. */
object NetworkPicker {

    fun show(
        a: Activity, title: String, chains: List<EvmChains.Chain>, selectedChainId: Long? = null,
        onPick: (EvmChains.Chain) -> Unit,
    ) {
        val sheet = Sheet(a, title, true)
        val list = Kit.col(a)
        // The search box only earns its place on a long list.
        if (chains.size > 8) {
            // The box goes in at index 2 of the sheet's panel, so the panel must already hold at
            // least two children here. Lists of eight or fewer chains get no box.
            val (box, field) = ReceivePicker.searchField(a, "Search networks")
            sheet.panel.addView(box, 2, Kit.matchWrap(4, a).apply {
                leftMargin = Tok.dp(a, 20); rightMargin = Tok.dp(a, 20)
            })
            field.addTextChangedListener(ReceivePicker.watch { render(a, sheet, list, chains, selectedChainId, it, onPick) })
        }
        sheet.body.addView(list)
        render(a, sheet, list, chains, selectedChainId, "", onPick)
        sheet.show()
    }

    private fun render(
        a: Activity, sheet: Sheet, list: LinearLayout, chains: List<EvmChains.Chain>,
        selectedChainId: Long?, query: String, onPick: (EvmChains.Chain) -> Unit,
    ) {
        list.removeAllViews()
        // pickerOrder runs before matches, so a filtered list keeps the picker's order. The first
        // pass uses an empty query.
        val rows = EvmChains.pickerOrder(chains).filter { EvmChains.matches(it, query) }.map { c ->
            Kit.row(a).apply {
                minimumHeight = Tok.dp(a, 56)
                setPadding(Tok.dp(a, 20), Tok.dp(a, 8), Tok.dp(a, 20), Tok.dp(a, 8))
                addView(Kit.coin(a, c.logo, c.symbol, 32))
                addView(Kit.text(a, c.name, Tok.Type.BODY_L), Kit.weight().apply { leftMargin = Tok.dp(a, 12) })
                if (c.chainId == selectedChainId) addView(Kit.text(a, "Current", Tok.Type.BODY_S, Tok.MUTED))
                isSelected = c.chainId == selectedChainId
                contentDescription = c.name + if (isSelected) ", current" else ""
                setBackgroundResource(R.drawable.row_bg)
                // The sheet is dismissed before onPick is called, so the callback runs with this
                // sheet already closing.
                setOnClickListener { v -> Fx.tick(v); sheet.dismiss(); onPick(c) }
            }
        }
        // When no chain passes the filter, one muted message replaces the group.
        if (rows.isEmpty()) list.addView(Kit.text(a, "No network matches that.", Tok.Type.BODY, Tok.MUTED)
            .apply { setPadding(Tok.dp(a, 20), Tok.dp(a, 24), Tok.dp(a, 20), 0) })
        else Kit.addGroup(list, Kit.groupList(a, rows, 64), 8)
    }
}
