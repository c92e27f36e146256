/*
 * Builds and shows a sheet that starts a sync either by scanning a code or by choosing an EVM
 * network. The scan row launches a scanner for a result tagged RC_SCAN, and the scanned text is
 * later routed by handleScan. Network rows come from the wallet's native send items, keyed by
 * chain id. Popular chains get direct rows, and an "All networks" row opens a separate picker over
 * every chain that has an item. Every network choice closes this sheet and opens SyncActivity
 * through openSync.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import network.minutes.hardline.R
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.EvmSyncState
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.hlp.SyncPayload
import network.minutes.hardline.store.History
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/** The sync chooser sheet: scan a code or pick an EVM network. Network rows open
 *  [SyncActivity]; a scan is started with request code [RC_SCAN] and its raw text
 *  comes back through [handleScan]. */
object SyncPicker {
    /**
     * A result handler that compares against this value can tell scans started here apart from
     * other activity results.
     */
    const val RC_SCAN = 21

    fun show(activity: Activity) {
        fun dp(context: Activity, value: Int): Int = Tok.dp(context, value)

        val sheet = Sheet(activity, activity.getString(R.string.s14_sync))
        sheet.note(activity.getString(R.string.h14_sync_story))
        val rows = listOf(
            Kit.settingsRow(activity, R.drawable.ic_scan, activity.getString(R.string.h14_sync_scan)) {
                // The sheet is closed before the scanner starts, and the "kind" extra asks the
                // scanner for a code.
                sheet.dismiss()
                @Suppress("DEPRECATION")
                activity.startActivityForResult(
                    Intent(activity, QrScanActivity::class.java).putExtra("kind", "code"), RC_SCAN
                )
            }
        )
        Kit.addGroup(sheet.body, Kit.groupList(activity, rows, 56), 8)

        // Or pick an EVM network directly.
        sheet.body.addView(
            Kit.section(activity, activity.getString(R.string.h14_sync_networks)).apply {
                setPadding(dp(activity, 20), dp(activity, 16), 0, 0)
            }
        )
        // First native item per chain wins.
        val byChain = SendItem.list(activity)
            .filter { it.kind == SendKind.NATIVE }
            .distinctBy { it.chainId }
            .associateBy { it.chainId }

        // Popular networks get their own rows; everything else is one tap away under "All".
        val nets = mutableListOf<LinearLayout>()
        // Rows follow pickerOrder, limited to popular chains. A popular chain with no native send
        // item is skipped and never gets a row.
        for (chain in EvmChains.pickerOrder().filter { it.popular }) {
            val item = byChain[chain.chainId] ?: continue
            // The network badge is tried first. When it returns null, the coin's own ticker logo
            // is used instead.
            val logo = CoinLogo.networkBadge(activity, "", item.network)
                ?: CoinLogo.forTicker(activity, item.symbol, item.logo)
            val row = Kit.row(activity)
            row.minimumHeight = dp(activity, 56)
            row.setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 12), dp(activity, 8))
            row.addView(Kit.coin(activity, logo, item.symbol, 28))
            val name = Kit.text(activity, item.network, Tok.Type.BODY_L)
            name.typeface = Tok.regular
            val params = Kit.weight()
            params.leftMargin = dp(activity, 14)
            row.addView(name, params)
            row.addView(Kit.icon(activity, R.drawable.ic_chevron, Tok.DIM, 16))
            row.setBackgroundResource(R.drawable.row_bg)
            row.contentDescription = activity.getString(R.string.h14_sync_desc, item.network)
            row.setOnClickListener {
                Fx.tick(it)
                openSync(sheet, activity, item)
            }
            nets += row
        }
        // This list keeps EvmChains.ALL order and also includes the popular chains. With native
        // items on five chains, three of them popular, the sheet shows three direct rows and the
        // All row reads 5.
        val everything = EvmChains.ALL.filter { byChain.containsKey(it.chainId) }
        val allRow = Kit.row(activity)
        allRow.minimumHeight = dp(activity, 56)
        allRow.setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 12), dp(activity, 8))
        val globe = Kit.icon(activity, R.drawable.ic_globe, Tok.MUTED, 22)
        globe.setPadding(dp(activity, 3), 0, dp(activity, 3), 0)
        allRow.addView(globe)
        val allTitle = Kit.text(activity, "All networks", Tok.Type.BODY_L)
        allTitle.typeface = Tok.regular
        val allParams = Kit.weight()
        allParams.leftMargin = dp(activity, 14)
        allRow.addView(allTitle, allParams)
        val count = Kit.text(activity, everything.size.toString(), Tok.Type.BODY_S, Tok.MUTED, true)
        count.setPadding(0, 0, dp(activity, 8), 0)
        allRow.addView(count)
        allRow.addView(Kit.icon(activity, R.drawable.ic_chevron, Tok.DIM, 16))
        allRow.setBackgroundResource(R.drawable.row_bg)
        allRow.contentDescription = "All networks, ${everything.size}"
        allRow.setOnClickListener {
            Fx.tick(it)
            // The chosen chain is looked up again in byChain. The list passed in holds only chains
            // present there, so each choice reaches openSync; a chain without an entry would do
            // nothing.
            NetworkPicker.show(activity, activity.getString(R.string.h14_sync_networks), everything) { c ->
                byChain[c.chainId]?.let { item -> openSync(sheet, activity, item) }
            }
        }
        nets += allRow
        Kit.addGroup(sheet.body, Kit.groupList(activity, nets, 58))
        sheet.show()
    }

    /**
     * Closes the sheet and passes SyncActivity only the chain id, network name and symbol of the
     * chosen native item.
     */
    private fun openSync(sheet: Sheet, activity: Activity, item: SendItem) {
        sheet.dismiss()
        activity.startActivity(
            Intent(activity, SyncActivity::class.java)
                .putExtra("chainId", item.chainId)
                .putExtra("network", item.network)
                .putExtra("symbol", item.symbol)
        )
    }

    /** Routes a scanned sync code: a balance payload first, then an EVM sync state,
     *  otherwise it is reported as not ours. */
    fun handleScan(activity: Activity, raw: String) {
        // The payload check has three outcomes. True and false settle the scan, and only a null
        // result falls through to the EVM sync-state check, which has the same three outcomes.
        when (SyncPayload.apply(activity, raw)) {
            true -> {
                // The history entry uses fixed network and source labels, whatever the payload
                // held.
                History.addBalanceCheck(activity, "Base", "website")
                Snack.show(activity, activity.getString(R.string.h14_scan_balance))
            }
            false -> Snack.show(activity, activity.getString(R.string.h14_scan_other_wallet))
            else -> when (EvmSyncState.apply(activity, raw)) {
                true -> Snack.show(activity, activity.getString(R.string.h14_scan_synced))
                false -> Snack.show(activity, activity.getString(R.string.h14_scan_other_wallet))
                else -> Snack.show(activity, activity.getString(R.string.h14_scan_not_ours))
            }
        }
    }
}
