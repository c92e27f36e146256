/*
 * Shows the wallet's records after three filters, search text, a record type and the small-receipt
 * switch, rebuilt from scratch by refresh whenever any of them changes. onCreate builds the header
 * and controls once; refresh then rebuilds the filter row and the list, called from the search
 * field, the filter sheet, the switch, LiveState and onResume. query and kind are the state the
 * controls write and refresh reads. The export leaves through HistoryCsv.offer and returns in
 * onActivityResult under RC_EXPORT.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import network.minutes.hardline.R
import network.minutes.hardline.store.AssetPrefs
import network.minutes.hardline.store.HistoryCsv
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

// Activity, the bottom bar's History tab: this wallet's records grouped by day (HistoryUi),
// a search box, a type filter with the small-receipt switch, and the CSV export.
class HistoryActivity : Activity() {

    private companion object {
        /**
         * Ties the picker opened by HistoryCsv.offer to the result handled in onActivityResult.
         */
        const val RC_EXPORT = 31
        /** The type filter's choices: a record type (HistoryUi.matches) and its label. */
        val KINDS = listOf("all" to R.string.filter_all, "send" to R.string.filter_sends,
            "sync" to R.string.filter_syncs, "balance" to R.string.filter_balance)
    }

    /**
     * Set in onCreate only once the lock guard lets the screen through.
     */
    private lateinit var list: LinearLayout
    private lateinit var filterRow: LinearLayout
    private var query = ""
    /**
     * Must stay one of the KINDS keys, since refresh looks its label up there with first.
     */
    private var kind = "all"
    /**
     * Started in onResume and stopped in onPause, so its refresh callbacks only come while the
     * screen is in front.
     */
    private val live = LiveState(this, history = true) { refresh() }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // A bounced screen returns before any view is set, so list and filterRow stay
        // uninitialised.
        if (LockGuard.bounced(this)) return
        // FLAG_SECURE keeps the records out of screenshots and the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_history)
        Edge.fit(this)
        Nav.bind(this, R.id.t_history)
        list = findViewById(R.id.list)
        findViewById<LinearLayout>(R.id.histHead).apply {
            addView(Kit.text(this@HistoryActivity, getString(R.string.activity_title), Tok.Type.HEADLINE)
                .apply { isAccessibilityHeading = true }, Kit.weight())
            addView(Kit.textButton(this@HistoryActivity, getString(R.string.export_title), Tok.MUTED) {
                HistoryCsv.offer(this@HistoryActivity, RC_EXPORT)
            })
        }
        val controls = findViewById<LinearLayout>(R.id.histControls)
        val (box, field) = ReceivePicker.searchField(this, getString(R.string.activity_search_hint))
        controls.addView(box, Kit.matchWrap(12, this).apply { leftMargin = Tok.dp(this@HistoryActivity, 16); rightMargin = Tok.dp(this@HistoryActivity, 16) })
        field.addTextChangedListener(ReceivePicker.watch { query = it; refresh() })
        filterRow = Kit.col(this)
        controls.addView(filterRow, Kit.matchWrap(8, this))
    }

    override fun onResume() {
        super.onResume()
        // Skips a screen that bounced in onCreate, whose views were never built.
        if (!::list.isInitialized) return
        live.start()
        refresh()
    }

    override fun onPause() { super.onPause(); live.stop() }

    /** Rebuilds the list from the records that pass the search, the type filter and the dust switch. */
    fun refresh() {
        val hideDust = AssetPrefs.hideDust(this)
        // Search and type are applied first and the dust switch last, so the hidden count below
        // covers only dust among records that passed; with 10 passing, 3 of them dust and the
        // switch on, 7 show and the note says 3.
        val passing = HistoryUi.records(this).filter { HistoryUi.matches(it, query, kind) }
        val shown = if (hideDust) passing.filter { !HistoryUi.isDust(it) } else passing
        filterRow.removeAllViews()
        val label = getString(KINDS.first { it.first == kind }.second)
        Kit.addGroup(filterRow, Kit.groupList(this, listOf(Kit.settingsRow(this, R.drawable.ic_dots,
            getString(R.string.filter_title), getString(R.string.filter_showing, label)) { filterSheet() }), 56))
        list.removeAllViews()
        if (shown.isEmpty()) {
            // The empty-wallet message appears only when nothing narrowed the list; if every
            // passing record is dust and hidden, the no-match message shows with the hidden note
            // under it.
            val none = passing.isEmpty() && query.isBlank() && kind == "all"
            list.addView(Kit.empty(this, R.drawable.ic_t_send,
                getString(if (none) R.string.activity_empty_title else R.string.activity_nomatch_title),
                getString(if (none) R.string.activity_empty_body else R.string.activity_nomatch_body), null, null))
        } else for (v in HistoryUi.grouped(this, shown)) list.addView(v)
        val hidden = passing.size - shown.size
        if (hidden > 0) list.addView(Kit.text(this, getString(R.string.filter_dust_hidden, hidden), Tok.Type.BODY_S, Tok.MUTED)
            .apply { setPadding(Tok.dp(this@HistoryActivity, 20), Tok.dp(this@HistoryActivity, 16), Tok.dp(this@HistoryActivity, 20), 0) })
    }

    private fun filterSheet() {
        val sheet = Sheet(this, getString(R.string.filter_title))
        // Each choice carries a tick and the selected state only when it is the current kind.
        val rows = KINDS.map { (k, label) ->
            Kit.settingsRow(this, null, getString(label), if (k == kind) "✓" else null, chevron = false,
                selected = k == kind) { v -> onSheetClick(this, k, sheet, v) }
        }
        Kit.addGroup(sheet.body, Kit.groupList(this, rows, 20), 4)
        // The switch saves the preference and refreshes at once, leaving the sheet open.
        Kit.addGroup(sheet.body, Kit.switchRow(this, null, getString(R.string.filter_hide_dust),
            getString(R.string.filter_hide_dust_sub), AssetPrefs.hideDust(this)) { _, on ->
            AssetPrefs.setHideDust(this, on); refresh()
        }.apply { background = Kit.rounded(Tok.PANEL, Tok.dpf(this@HistoryActivity, 16f)) }, 12)
        sheet.foot(Kit.textButton(this, getString(R.string.close), Tok.MUTED) { sheet.dismiss() }, 12, 48)
        sheet.show()
    }

    /**
     * Sets the type, closes the sheet, then refreshes so the filter row shows the new label.
     */
    private fun onSheetClick(a: HistoryActivity, k: String, sheet: Sheet, v: View) {
        Fx.tick(v)
        a.kind = k
        sheet.dismiss()
        a.refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The save picker hands back where the owner chose to put the file.
        if (requestCode == RC_EXPORT && resultCode == RESULT_OK) data?.data?.let { HistoryCsv.write(this, it) }
    }
}
