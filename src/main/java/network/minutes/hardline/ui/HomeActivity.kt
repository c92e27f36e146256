/*
 * Builds and repaints the wallet's Home screen: a holdings header, action tiles, a setup
 * checklist, notices, banners and a filterable asset list. render rebuilds the whole body from
 * stored preferences and holdings on every call. It runs from onCreate, from each resume after the
 * first, when LiveState reports a change, and from almost every dismiss button or sheet callback.
 * Two fields carry state between paints: seenAt holds the read times from the previous paint, so
 * rows read since then can fade in and the header figure can animate, and assetQuery keeps the
 * filter text across paints and saved state. onCreate must assign body before the first render,
 * and live runs only between onResume and onPause.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import network.minutes.hardline.R
import network.minutes.hardline.batch.BatchStore
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.HoldingsPlan
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.AssetPrefs
import network.minutes.hardline.store.InFlight
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.SyncKeys
import network.minutes.hardline.ui.hw.HwNotes
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.ClockCheck
import network.minutes.hardline.ui.kit.ContextHelp
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.UiPrefs

/**
 * Home activity; every visible section under body is thrown away and rebuilt by render, so view
 * references are only valid until the next paint.
 */
class HomeActivity : Activity() {
    /**
     * Container that render fills; lateinit and assigned in onCreate, so nothing may render before
     * that assignment.
     */
    private lateinit var body: LinearLayout
    /**
     * Count line from the latest header build, kept so render can animate it; null when the header
     * was built without holdings.
     */
    private var headerFig: TextView? = null
    /**
     * False until the first onResume, which is skipped because onCreate has already painted.
     */
    private var resumedOnce = false
    /**
     * The isInitialized guard matters because onCreate can return before assigning body (when
     * LockGuard bounces), while onResume still starts live; rendering then would throw
     * UninitializedPropertyAccessException.
     */
    private val live = LiveState(this, onChange = { if (::body.isInitialized) render(false) })

    private fun dp(v: Int) = Tok.dp(this, v)

    /**
     * The holdings summary at the top of Home: asset and network counts, the stacked
     * logos, and when the newest balance was read. Tapping it opens the holdings screen.
     */
    private fun holdingsHeader(
        holdings: List<Holdings.H>,
        unread: List<Holdings.U>,
        hidden: Boolean
    ): View {
        val box = Kit.col(this).apply { setPadding(dp(20), dp(4), dp(8), dp(6)) }

        // The label takes the spare width through its weight, which pushes the eye toggle and the
        // Offline chip to the right edge.
        val top = Kit.row(this)
        top.addView(Kit.text(this, "Holdings", Tok.Type.BODY_S, Tok.MUTED), Kit.weight())
        // The eye toggle appears only when there is a balance to mask; it flips the stored
        // preference and repaints, so the header and every asset row pick up the mask together.
        if (holdings.isNotEmpty()) top.addView(
            Kit.iconButton(this, if (hidden) R.drawable.ic_eye_off else R.drawable.ic_eye,
                if (hidden) "Show balances" else "Hide balances", Tok.MUTED) {
                // Toggles the stored value rather than the hidden argument, so a stale header
                // can't write the wrong state.
                UiPrefs.setHideBalances(this, !UiPrefs.hideBalances(this)); render(false)
            }
        )
        // Tappable Offline chip that opens VerifyActivity; the 48dp minimum height gives it a full
        // touch target despite the small caption.
        val privacy = Kit.row(this).apply {
            setPadding(dp(8), dp(4), dp(12), dp(4))
            addView(Kit.icon(this@HomeActivity, R.drawable.ic_shield, Tok.DIM, 14))
            addView(Kit.text(this@HomeActivity, "Offline", Tok.Type.CAPTION, Tok.DIM),
                LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(5) })
            setBackgroundResource(R.drawable.btn_text); isClickable = true; isFocusable = true
            minimumHeight = dp(48)
            contentDescription = "Offline, no internet permission. Verify this build"
            setOnClickListener { Fx.tick(it); startActivity(Intent(this@HomeActivity, VerifyActivity::class.java)) }
        }
        top.addView(privacy)
        box.addView(top, Kit.matchWrap())

        // Cleared before the early return below, so render never animates a figure left over from
        // an earlier paint.
        headerFig = null
        // With no holdings the header shows only a prompt and a link to the balance reader, and
        // returns without counts, logos or the box's click handler.
        if (holdings.isEmpty()) {
            box.addView(Kit.text(this, getString(R.string.v29_no_balances),
                Tok.Type.TITLE, Tok.TEXT).apply {
                typeface = Tok.display; textSize = 24f
            }, Kit.matchWrap(2, this))
            box.addView(Kit.row(this).apply {
                addView(Kit.text(this@HomeActivity, getString(R.string.v29_read_balance),
                    Tok.Type.CAPTION, Tok.TEXT))
                addView(Kit.icon(this@HomeActivity, R.drawable.ic_chevron, Tok.MUTED, 14),
                    LinearLayout.LayoutParams(dp(14), dp(14)).apply { leftMargin = dp(4) })
                minimumHeight = dp(40); gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.btn_text); isClickable = true; isFocusable = true
                contentDescription = getString(R.string.v29_read_balance)
                setOnClickListener { Fx.tick(it); openBalance(null) }
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(4) })
            return box
        }

        // Asset and network counts over read and unread holdings alike.
        val (a, n) = HoldingsPlan.summary(
            holdings.map { it.network },
            unread.map { it.network }
        )
        // The plural form is chosen from the count and the count is also the format argument, so
        // a=1 uses the singular string and a=3 the plural one.
        val line1 = resources.getQuantityString(R.plurals.v26_holdings_assets, a, a)
        val line2 = resources.getQuantityString(R.plurals.v26_holdings_networks, n, n)
        // Kept in headerFig so render can call LiveState.landed on it after a fresh read of the
        // first holding.
        headerFig = Kit.text(this, line1, Tok.Type.HOLDINGS,
            Tok.TEXT, true).apply { maxLines = 1 }
            .also { box.addView(it, Kit.matchWrap(2, this)) }
        box.addView(Kit.text(this, line2, Tok.Type.BODY, Tok.MUTED).apply { maxLines = 1 },
            Kit.matchWrap(2, this))

        // The logo stack covers unread holdings too; the planner decides which fit.
        val brands = LinkedHashMap<String, Pair<String, String?>>()
        holdings.forEach { brands.getOrPut(it.key) { it.logo to it.badge } }
        // Tickers follow the same first-wins rule; getValue below relies on every planned key
        // having been added here from holdings or unread.
        val tickers = HashMap<String, String>()
        holdings.forEach { tickers.getOrPut(it.key) { it.ticker } }
        unread.forEach { brands.getOrPut(it.key) { it.logo to it.badge }; tickers.getOrPut(it.key) { it.ticker } }
        // The planner returns the keys to draw and the number left over, which is shown as a "+n"
        // label.
        val rowPlan = HoldingsPlan.logoRow(holdings.map { it.key }, unread.map { it.key })
        val stack = rowPlan.first
        val extra = rowPlan.second
        val logos = Kit.row(this).apply { gravity = Gravity.CENTER_VERTICAL }
        // Chips are 36dp wide with a -10dp left margin after the first, so each new chip advances
        // 26dp and overlaps the previous one.
        stack.forEachIndexed { i, key ->
            val (url, badge) = brands.getValue(key)
            val chip = ImageView(this).apply {
                setImageDrawable(CoinLogo.round(this@HomeActivity, url, tickers.getValue(key), dp(32), CoinLogo.chainColor(badge)))
                // An ink disc behind each logo keeps the overlapping circles apart.
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(Tok.INK) }
                setPadding(dp(2), dp(2), dp(2), dp(2))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                // Rising translationZ per index draws each later chip above the one before it
                // where they overlap.
                translationZ = i.toFloat()
            }
            logos.addView(chip, LinearLayout.LayoutParams(dp(36), dp(36)).apply {
                if (i > 0) leftMargin = -dp(10)
            })
        }
        // For example extra = 3 adds the label "+3" after the last chip; nothing is added when
        // every key fits.
        if (extra > 0) logos.addView(Kit.text(this, "+$extra", Tok.Type.BODY_S,
            Tok.MUTED, true), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) })
        box.addView(logos, LinearLayout.LayoutParams(-2, -2).apply {
            topMargin = dp(14); leftMargin = -dp(2)
        })

        // When the newest balance was read, and how.
        val newest = holdings.maxByOrNull { it.newest }
        val survives = newest?.let {
            // Estimated balances use the short estimate wording; every other read becomes "Read
            // <age> <method>".
            if (it.via == "estimate") Holdings.estimateShort(it)
            else "Read ${Holdings.ago(it.at)} ${Holdings.viaWord(it.via)}"
        }.orEmpty()
        val closeRow = Kit.row(this).apply {
            addView(Kit.text(this@HomeActivity, survives, Tok.Type.CAPTION, Tok.MUTED).apply { maxLines = 1 }, Kit.weight())
            addView(Kit.text(this@HomeActivity, getString(R.string.v26_holdings_open), Tok.Type.CAPTION, Tok.TEXT))
            addView(Kit.icon(this@HomeActivity, R.drawable.ic_chevron, Tok.MUTED, 14),
                LinearLayout.LayoutParams(dp(14), dp(14)).apply { leftMargin = dp(4); rightMargin = dp(12) })
        }
        box.addView(closeRow, Kit.matchWrap(14, this))

        box.setBackgroundResource(R.drawable.row_bg); box.isClickable = true; box.isFocusable = true
        // With balances hidden the spoken description replaces the amounts, so a screen reader
        // does not read out masked values.
        val valueDesc = if (hidden) getString(R.string.balance_hidden_desc)
        else holdings.joinToString(", ") { "${it.amount} ${it.ticker} on ${it.network}" }
        box.contentDescription = getString(R.string.v29_holdings_desc,
            "$line1 $line2", valueDesc)
        // The whole header box opens the holdings screen.
        box.setOnClickListener { Fx.tick(it); startActivity(Intent(this, HoldingsActivity::class.java)) }
        return box
    }

    /**
     * Maps a ticker, case-insensitively, to the network whose own coin it is; tickers not listed
     * fall through to EvmChains.homeNetworkOf. subOf compares this with the row's network.
     */
    private fun homeNet(ticker: String) = when (ticker.uppercase()) {
        "BTC" -> "Bitcoin"; "BCH" -> "Bitcoin Cash"; "LTC" -> "Litecoin"; "DOGE" -> "Dogecoin"
        "ETH" -> "Ethereum"; "BNB" -> "BNB Smart Chain"; "POL" -> "Polygon"
        "SOL" -> "Solana"; "TRX" -> "Tron"; "XRP" -> "XRP Ledger"; "XLM" -> "Stellar"
        "ADA" -> "Cardano"; "NEAR" -> "NEAR"; "TON" -> "The Open Network"; "XTZ" -> "Tezos"
        "XNO" -> "Nano"; "ATOM" -> "Cosmos Hub"; "AVAX" -> "Avalanche"
        "WMTX" -> "World Mobile Chain"; "NIGHT" -> "Midnight"
        else -> EvmChains.homeNetworkOf(ticker)
    }

    /**
     * The quiet notice rows: app update, top-up, an estimated balance worth reading,
     * a recent receive not yet read, and a restored account.
     */
    private fun nudges(): List<View> {
        // The list order below is the display order: update, top-up, estimate, recent receive,
        // restored account.
        val p = Prefs
        return buildList {
            UpdateUi.homeRow(this@HomeActivity)?.let { add(it) }
            TopUpByCall.homeRow(this@HomeActivity)?.let { add(it) }

            // Stays dismissed until the estimate changes.
            Holdings.all(this@HomeActivity).firstOrNull { Holdings.offerRead(it) }?.let { h ->
                val sig = "${h.key}@${h.estAt}"
                // Only the first holding that offerRead accepts is considered; the stored
                // signature is its key plus estAt, so a newer estimate gives a different signature
                // and brings the notice back.
                if (p.raw(this@HomeActivity).getString("est_nudge_hidden", null) != sig) add(
                    Kit.settingsRow(this@HomeActivity, R.drawable.ic_call,
                        getString(R.string.b22_est_nudge, h.ticker, h.network),
                        getString(R.string.b22_est_nudge_go)) { openBalance(null, h.key) }
                        .apply {
                            addView(Kit.iconButton(this@HomeActivity, R.drawable.ic_close,
                                getString(R.string.h14_nudge_close), Tok.DIM) {
                                // Saves the signature of the estimate just dismissed, then
                                // repaints so the row disappears.
                                p.raw(this@HomeActivity).edit().putString("est_nudge_hidden", sig).apply()
                                render(false)
                            })
                        }
                )
            }

            // A receive within the last day whose asset has not been read since.
            val rxKey = p.lastReceiveKey(this@HomeActivity)
            // Needs both a key and a positive timestamp; either missing means no receive notice.
            val rxAt = p.lastReceiveAt(this@HomeActivity)
            if (rxKey != null && rxAt > 0L) {
                // Compared in milliseconds against the wall clock; 86,400,000 ms is 24 hours.
                val age = System.currentTimeMillis() - rxAt
                // A negative age, from a clock set back, falls outside the range and hides the
                // notice.
                if (age in 0L until 86_400_000L) {
                    val h = Holdings.all(this@HomeActivity).firstOrNull { it.key == rxKey }
                    // h.at is multiplied by 1000 to compare with the millisecond receive time; the
                    // notice shows when the asset was never read or was last read at or before the
                    // receive.
                    if (h == null || h.at * 1000 <= rxAt) add(
                        Kit.settingsRow(this@HomeActivity, R.drawable.ic_t_receive,
                            getString(R.string.h14_nudge_rx, rxKey.substringBefore('|')),
                            getString(R.string.h14_nudge_rx_go)) { openBalance(null, rxKey) }
                            .apply {
                                addView(Kit.iconButton(this@HomeActivity, R.drawable.ic_close,
                                    getString(R.string.h14_nudge_close), Tok.DIM) {
                                    // Clearing the last receive also removes the default preferKey
                                    // that openBalance falls back to.
                                    p.clearLastReceive(this@HomeActivity); render(false)
                                })
                            })
                }
            }

            // Tapping the row and tapping its close button both clear the hint; only the row tap
            // also opens the account sheet.
            if (p.restoredHint(this@HomeActivity)) add(
                Kit.settingsRow(this@HomeActivity, R.drawable.ic_hash,
                    getString(R.string.h14_restored), null) {
                    p.setRestoredHint(this@HomeActivity, false)
                    AccountSheet.show(this@HomeActivity) { render(false) }
                }.apply {
                    addView(Kit.iconButton(this@HomeActivity, R.drawable.ic_close,
                        getString(R.string.h14_nudge_close), Tok.DIM) {
                        p.setRestoredHint(this@HomeActivity, false); render(false)
                    })
                })
        }
    }

    /**
     * The deployment goes in the coinName extra; read holdings pass null and unread entries pass
     * entry.name.
     */
    private fun openAsset(ticker: String, network: String, deployment: String?) =
        startActivity(Intent(this, AssetActivity::class.java)
            .putExtra("coinTicker", ticker)
            .putExtra("coinNetwork", network)
            .putExtra("coinName", deployment))

    /**
     * Opens the balance reader for [entry], else for the entry matching [preferKey]
     * (the last received asset by default), else Ethereum, else the first entry.
     */
    private fun openBalance(entry: ReceiveCatalog.Entry?, preferKey: String? = null) {
        val list = ReceiveCatalog.entries(this)
        val key = preferKey ?: Prefs.lastReceiveKey(this)
        // Catalog keys are built the same way as stored ones, uppercase ticker plus "|" plus
        // network, so ticker "eth" on "Ethereum" matches "ETH|Ethereum".
        val pick = entry
            ?: key?.let { k -> list.firstOrNull { it.ticker.uppercase() + "|" + it.network == k } }
            ?: list.firstOrNull { it.name == "Ethereum" }
            ?: list.firstOrNull()
        // With an empty catalog pick is null and the reader opens with null extras.
        val intent = Intent(this, BalanceActivity::class.java)
            .putExtra("coinName", pick?.name)
            .putExtra("coinTicker", pick?.ticker)
            .putExtra("coinNetwork", pick?.network)
        // asset_key is added only when an entry was found.
        if (pick != null) intent.putExtra("asset_key", pick.ticker.uppercase() + "|" + pick.network)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for RC_SCAN is used, and only when it carries a "qr" string,
        // which is handed to SyncPicker.
        if (requestCode == RC_SCAN && resultCode == RESULT_OK) data?.getStringExtra("qr")?.let { SyncPicker.handleScan(this, it) }
    }

    // -- credit --
    private fun paintCredit() {
        val v = findViewById<TextView>(R.id.homeCredit)
        // Credit counts as known once it was seen or added; that switches text, colour, icon tint
        // and spoken description together.
        val known = Prefs.creditSeen(this) || Prefs.creditAdded(this)
        v.text = getString(if (known) R.string.h14_credit_known else R.string.h14_credit_add)
        v.setTextColor(if (known) Tok.MUTED else Tok.TEXT)
        v.setCompoundDrawablesRelative(
            getDrawable(R.drawable.ic_credit)!!.mutate().also {
                it.setTint(if (known) Tok.MUTED else Tok.TEXT)
                // Bounds are set by hand because setCompoundDrawablesRelative draws with the
                // drawable's own bounds.
                it.setBounds(0, 0, dp(18), dp(18))
            }, null, null, null
        )
        v.contentDescription = getString(if (known) R.string.h14_credit_known_desc else R.string.h14_credit_add_desc)
    }

    /** The relink or refused-credit banner for the session's address, or null. */
    private fun relinkRow(): View? {
        val sync = SyncKeys
        // Without a session address there is nothing to relink.
        val addr = Session.address ?: return null
        val refused = sync.refusedCardShown(this)
        val vanished = sync.shouldPromptRelink(this, addr)
        if (!refused && !vanished) return null
        // A refused card takes priority: it uses the caution style and refused texts even when a
        // relink is also due.
        return Banner.row(this, if (refused) Banner.Kind.CAUTION else Banner.Kind.INFO,
            getString(if (refused) R.string.a20_refused_title else R.string.a20_relink_title),
            getString(if (refused) R.string.a20_refused_body else R.string.a20_relink_body),
            getString(R.string.a20_relink_go),
            { startActivity(Intent(this, CreditLinkActivity::class.java)) }
        ).apply {
            // Each close does a different job: the relink close records a prompt for this address,
            // while the refused close dismisses the refused card.
            if (!refused)
                addView(Kit.iconButton(this@HomeActivity, R.drawable.ic_close,
                    getString(R.string.a20_relink_later), Tok.DIM) {
                    sync.notePrompted(this@HomeActivity, addr)
                    render(false)
                })
            else addView(Kit.iconButton(this@HomeActivity, R.drawable.ic_close,
                getString(R.string.v27_refused_close), Tok.DIM) {
                sync.dismissRefused(this@HomeActivity); render(false)
            })
        }
    }

    private fun render(initial: Boolean) {
        // Every paint starts from an empty body; nothing from the previous paint survives except
        // the fields.
        body.removeAllViews()
        val holdings = Holdings.all(this)
        // Unread entries exclude keys already among the holdings.
        val unread = Holdings.unread(this, holdings.map { it.key }.toSet())
        val hidden = UiPrefs.hideBalances(this)

        // Keys read again since the previous paint of this screen; none on the first paint.
        val freshKeys: Set<String> = if (seenAt == null) emptySet()
            else holdings.filter { (it.at) > (seenAt!![it.key] ?: 0L) }.map { it.key }.toSet()
        // seenAt is replaced only after freshKeys was computed from the old map; swapping the
        // order would make no key count as fresh. For example, if ETH was painted at 100 and now
        // reads 160, it is fresh, and a key missing from the old map compares against 0.
        run {
            val m = LinkedHashMap<String, Long>(maxOf(16, holdings.size))
            holdings.forEach { m[it.key] = it.at }
            seenAt = m
        }

        findViewById<TextView>(R.id.walletName).text = walletName()
        paintCredit()
        findViewById<View>(R.id.walletPick).contentDescription =
            getString(R.string.acct_pick_desc, walletName())

        val header = holdingsHeader(holdings, unread, hidden)
        body.addView(header)
        // The notice receives the body's current child count, the position just after the header.
        ClockCheck.notice(this, body, body.childCount)

        // A send still waiting for its result can be reopened from here.
        InFlight.resumeIntent(this)?.let { resume ->
            body.addView(Kit.secondary(this, "A send is waiting for its result. Open it") {
                startActivity(resume) }, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = Tok.dp(this@HomeActivity, 16)
                leftMargin = Tok.dp(this@HomeActivity, 16)
                rightMargin = Tok.dp(this@HomeActivity, 16) })
        }

        // The header figure lands when the first holding was read again since the last paint.
        val first = holdings.firstOrNull()
        // The header animates only on a repaint, never on the first paint, and only when the first
        // holding is fresh.
        if (first != null && first.key in freshKeys && !initial) headerFig?.let { LiveState.landed(it) }

        // Any exception from BatchStore is treated as no batch in progress, so Home still renders.
        val sendInProgress = try { BatchStore.inProgress(this) } catch (e: Exception) { false }
        val actions = Kit.actionRow(this, listOf(
            Kit.tile(this, R.drawable.ic_t_send, "Send")
            { startActivity(Intent(this, SendActivity::class.java)) },
            Kit.tile(this, R.drawable.ic_t_receive, "Receive")
            { startActivity(Intent(this, ReceiveActivity::class.java)) },
            Kit.tile(this, R.drawable.ic_call, getString(R.string.h14_tile_balance))
            { openBalance(null) },
            Kit.tile(this, R.drawable.ic_batch, "Send to many")
            // A hardware wallet gets a note instead of the batch screen.
            { val card = Session.hw
                // Session.hw is set for a hardware wallet, which gets a note in place of the batch
                // screen.
                if (card != null) HwNotes.sendToMany(this, card.vendorLabel)
                else startActivity(Intent(this, BatchSendActivity::class.java)) },
        ))
        // Kit.add returns the added view, which gets horizontal padding and is kept for the
        // entrance stagger.
        Kit.add(body, actions, 20).setPadding(dp(8), 0, dp(8), 0)

        // A running batch adds a row that reopens the batch screen.
        if (sendInProgress) {
            Kit.addGroup(body, Kit.groupList(this, listOf(Kit.settingsRow(this,
                R.drawable.ic_batch, "Send to many is placing calls", "Open") {
                startActivity(Intent(this, BatchSendActivity::class.java))
            }), 56), 16)
        }

        val p = Prefs
        // Built once and used twice: it is shown when present, and its absence allows the backup
        // reminder below.
        val startCard = startCard()
        if (startCard != null) Kit.addGroup(body, startCard, 16)

        val nudgeViews = nudges().takeIf { it.isNotEmpty() }
        nudgeViews?.let { Kit.addGroup(body, Kit.groupList(this, it, 56), 12) }

        // Backup reminder for device-key wallets when the start card is gone.
        if (startCard == null && !Session.isHardware() && !p.backupDone(this)
            && (p.backupSkipped(this) || !p.backupReminderHidden(this))) {
            // Shown only when the checklist is gone, the wallet uses a device key and backup is
            // not done; a skipped backup always shows it, otherwise it shows until the reminder is
            // hidden.
            val backupRow = Kit.settingsRow(this, R.drawable.ic_key, getString(R.string.home_backup),
                getString(R.string.home_backup_go)) { startActivity(Intent(this, BackupActivity::class.java)) }
                .also { r ->
                    // Only a reminder that was never skipped can be dismissed.
                    if (!p.backupSkipped(this)) r.addView(Kit.iconButton(this, R.drawable.ic_close,
                        getString(R.string.home_backup_dismiss), Tok.DIM) {
                        // The confirm sheet reuses the backup action text for its cancel label;
                        // only confirming hides the reminder.
                        Sheet.confirm(this, getString(R.string.home_backup_dismiss_q),
                            getString(R.string.home_backup_dismiss_body),
                            getString(R.string.home_backup_dismiss_yes),
                            cancel = getString(R.string.home_backup_go)) {
                            p.setBackupReminderHidden(this, true); render(false)
                        }
                    })
                }
            Kit.addGroup(body, Kit.groupList(this, listOf(backupRow), 56), 16)
        }

        val relinkRow = relinkRow()
        relinkRow?.let { Kit.addGroup(body, Kit.groupList(this, listOf(it), 56), 16) }

        // LinkCheck's card is only considered when there is no relink banner, so at most one of
        // the two shows; its callback skips repainting a finishing activity.
        if (relinkRow == null) LinkCheck.homeCard(this) { if (!isFinishing) render(false) }
            ?.let { Kit.addGroup(body, Kit.groupList(this, listOf(it), 56), 16) }

        // A Nano pending card, when there is one, gets its own group.
        NanoPending.card(this)
            ?.let { Kit.addGroup(body, Kit.groupList(this, listOf(it), 56), 16) }

        // Both text buttons open sheets that repaint Home when they close.
        val assetsHead = Kit.row(this).apply {
            setPadding(dp(20), 0, dp(8), 0)
            addView(Kit.text(this@HomeActivity, getString(R.string.home_assets),
                Tok.Type.BODY_L).apply {
                typeface = Tok.semibold; textSize = 15f
                isAccessibilityHeading = true
            }, Kit.weight())
            addView(Kit.textButton(this@HomeActivity, getString(R.string.home_manage), Tok.MUTED)
            { AssetManager.show(this@HomeActivity) { render(false) } }.apply { textSize = 13f })
            addView(Kit.textButton(this@HomeActivity, getString(R.string.home_add_token), Tok.MUTED)
            { AddTokenDialog.show(this@HomeActivity) { render(false) } }.apply { textSize = 13f })
        }
        Kit.add(body, assetsHead, 20)

        // With nothing read yet, the list starts with a row that opens the balance reader.
        val stack = ArrayList<View>()
        // This row is kept outside the filtered items and is shown only while the filter is blank.
        if (holdings.isEmpty()) stack.add(Kit.row(this).apply {
            minimumHeight = dp(56); setPadding(dp(20), dp(10), dp(12), dp(10))
            addView(FrameLayout(this@HomeActivity).apply {
                addView(Kit.icon(this@HomeActivity, R.drawable.ic_call, Tok.MUTED, 22),
                    FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            }, LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(Kit.col(this@HomeActivity).apply {
                addView(Kit.text(this@HomeActivity, getString(R.string.h14_read_title),
                    Tok.Type.BODY_L))
                addView(Kit.text(this@HomeActivity, getString(R.string.h14_read_sub),
                    Tok.Type.BODY_S, Tok.MUTED), Kit.matchWrap(3, this@HomeActivity))
            }, Kit.weight().apply { leftMargin = dp(12) })
            addView(Kit.icon(this@HomeActivity, R.drawable.ic_chevron, Tok.DIM, 16))
            setBackgroundResource(R.drawable.row_bg); isClickable = true; isFocusable = true
            contentDescription = getString(R.string.h14_read_title) + ", " + getString(R.string.h14_read_sub)
            setOnClickListener { Fx.tick(it); openBalance(null) }
        })

        // A list row the filter can search without building its view.
        data class Item(val key: String, val view: () -> View, val search: String)
        val aP = AssetPrefs
        val hiddenKeys = aP.hidden(this)
        val hideZero = aP.hideZero(this)
        val hideUnverified = aP.hideUnverified(this)
        // Unverified keys are loaded only when that filter is on; otherwise an empty set hides
        // nothing.
        val unverified = if (hideUnverified) aP.unverifiedKeys(this) else emptySet()
        val items = ArrayList<Item>()
        // Keys listed from holdings, so the unread pass below does not list them twice.
        val drawn = HashSet<String>()
        // A balance the last send expects to change reads as in progress for two minutes.
        val echoAgeMs = System.currentTimeMillis() - p.pendingBalanceEchoAt(this)
        // The echo key counts only from 0 up to, but not including, 120,000 ms after the stored
        // time, so a clock set back or an old echo gives null.
        val echoKey = p.pendingBalanceEchoKey(this)?.takeIf { echoAgeMs in 0L until 120_000L }
        // Schedules a repaint 50 ms after the window closes; at age 30,000 that is 90,050 ms, and
        // the next paint sees the age past 120,000 and drops the reading note.
        if (echoKey != null) live.recheckIn(120_050L - echoAgeMs)
        // Held balances hidden by the user, counted for the row below the list.
        var hiddenWithBalance = 0
        // A holding is listed unless it is hidden by the user, zero while hide-zero is on, or
        // unverified while that filter is on.
        holdings.forEach { h ->
            drawn.add(h.key)
            val dust = aP.isZero(h.amount)
            if (h.key !in hiddenKeys && !(hideZero && dust) && h.key !in unverified) {
                // The row reads as in progress when its account key equals the echo key.
                val reading = Accounts.key(this, h.key) == echoKey
                // The view is a lambda, so rows are only built when fill shows them.
                items.add(Item(h.key, {
                    Kit.assetRow(this, Kit.coin(this, h.logo, h.ticker, 40, h.badge),
                        h.name, subOf(h.ticker, h.network),
                        if (hidden) MASK else "${h.amount} ${h.ticker}",
                        Tok.TEXT,
                        if (reading) getString(R.string.home_reading)
                        else if (h.via == "estimate") Holdings.estimateShort(h)
                        else getString(R.string.home_last_read, Holdings.ago(h.at)),
                        if (reading) Tok.MUTED else Holdings.freshColor(h.at)
                    ) {
                        openAsset(h.ticker, h.network, null)
                    }.apply {
                        if (hidden) contentDescription = h.name + ", " + h.network + ", " + getString(R.string.balance_hidden_desc)
                        // Rows read again since the last paint fade in.
                        if (h.key in freshKeys && !initial && Fx.motionOn(this@HomeActivity)) {
                            alpha = 0.3f; animate().alpha(1f).setDuration(450).start()
                        }
                    }
                }, "${h.name} ${h.ticker} ${h.network}"))
            } else if (!dust && h.key in hiddenKeys) {
                // Counts only non-zero holdings the user hid; zero or unverified ones are not
                // counted.
                hiddenWithBalance++
            }
        }

        // Unread assets join the same list; only the first says "tap to read".
        var firstUnread = true
        // Entries with no catalog entry are skipped entirely.
        unread.forEach { u ->
            val entry = u.entry ?: return@forEach
            if (!drawn.contains(u.key) && u.key !in hiddenKeys) {
                val reading = Accounts.key(this, u.key) == echoKey
                // Copied into a val because the lambda runs later, when firstUnread has already
                // turned false.
                val waiting = firstUnread
                items.add(Item(u.key, {
                    // Title and logos are worked out only when the row is built.
                    val (title, logoUrl, badgeUrl) = Holdings.identity(this@HomeActivity, entry)
                    val note = if (reading) getString(R.string.home_reading)
                        else if (waiting) getString(R.string.h14_tap_to_read) else ""
                    Kit.assetRow(this@HomeActivity,
                        Kit.coin(this@HomeActivity, logoUrl, entry.ticker, 40, badgeUrl),
                        title, subOf(entry.ticker, entry.network), note,
                        Tok.DIM, "", Tok.DIM
                    ) {
                        openAsset(entry.ticker, entry.network, entry.name)
                    }
                }, "${entry.name} ${entry.ticker} ${entry.network}"))
                // Flips only after a row was actually added, so skipped entries never take the
                // "tap to read" note.
                firstUnread = false
            }
        }
        // Ordering is delegated to AssetPrefs, keyed by each item's key.
        val sorted = AssetPrefs.sorted(this, items) { it.key }

        // Holds only the asset rows, so fill can clear and refill it without touching the rest of
        // the body.
        val filterList = Kit.col(this)

        // Rebuilds only the asset rows, so typing in the filter leaves the rest of the screen alone.
        fun fill() {
            // Each fill rebuilds its rows from the item lambdas; earlier row views are discarded.
            filterList.removeAllViews()
            val rows = ArrayList<View>(if (assetQuery.isBlank()) stack else emptyList())
            // Matching is a case-insensitive contains on the trimmed query; "eth" matches an item
            // whose search text includes "Ethereum".
            sorted.forEach { if (assetQuery.isBlank() || it.search.contains(assetQuery.trim(), true)) rows.add(it.view.invoke()) }
            // When nothing matches, or every item is filtered out, a single no-match row is shown.
            if (rows.isEmpty()) rows.add(
                Kit.settingsRow(this, R.drawable.ic_search, getString(R.string.home_no_match),
                    chevron = false, onClick = null)
            )
            Kit.addGroup(filterList, Kit.groupList(this, rows), 4)
        }

        // The filter field appears once the list is long.
        if (sorted.size > 10) {
            // The field appears only with more than 10 items; otherwise the query is cleared so an
            // invisible filter can't hide rows.
            val q = Kit.field(this, getString(R.string.home_search_hint))
            q.setText(assetQuery)
            q.contentDescription = getString(R.string.home_search_hint)
            q.addTextChangedListener(ReceivePicker.watch {
                // Refills only when the text really changed, avoiding a rebuild for identical
                // text.
                if (it != assetQuery) { assetQuery = it; fill() }
            })
            Kit.addGroup(body, q, 4)
        } else assetQuery = ""
        fill()
        // The list container is added after its first fill and kept for the entrance stagger.
        val fillView = Kit.add(body, filterList)
        // The hidden-with-balance count is both the plural selector and the format argument.
        if (hiddenWithBalance > 0) {
            val hRow = Kit.settingsRow(this, R.drawable.ic_eye_off,
                resources.getQuantityString(R.plurals.home_hidden_with_balance, hiddenWithBalance,
                    hiddenWithBalance), getString(R.string.home_manage)) {
                AssetManager.show(this) { render(false) }
            }
            Kit.addGroup(body, Kit.groupList(this, listOf(hRow), 56), 12)
        }

        // The staggered entrance runs only on the first paint.
        if (initial) Fx.stagger(header, actions, fillView)
    }

    /** The setup checklist, or null when it is hidden or every step is done. */
    private fun startCard(): View? {
        val p = Prefs
        // A checklist closed by the user stays hidden, whatever remains undone.
        if (p.startListHidden(this)) return null
        val creditDone = p.creditSeen(this) || p.creditAdded(this)

        // enabled is false only for the self-test until credit exists.
        class Step(val done: Boolean, val enabled: Boolean, val title: Int, val sub: Int, val go: () -> Unit)

        // Backup is a step only for a device-key wallet; the self-test waits for credit.
        val steps = arrayOf(
            if (!Session.isHardware()) Step(p.backupDone(this), true,
                R.string.h14_start_backup, R.string.h14_start_backup_sub)
                { startActivity(Intent(this, BackupActivity::class.java)) } else null,
            Step(creditDone, true, R.string.h14_start_credit,
                R.string.h14_start_credit_sub) { startActivity(Intent(this, CreditActivity::class.java)) },
            Step(p.startLinkDone(this), true, R.string.h14_start_link,
                R.string.h14_start_link_sub) {
                // The link step is marked done on the tap itself, before the credit screen opens,
                // so it counts as done even if the user backs out.
                p.setStartLinkDone(this)
                startActivity(Intent(this, CreditActivity::class.java).putExtra("first_link", true))
            },
            Step(p.selfTestResult(this) == 1, creditDone, R.string.h14_start_test,
                if (creditDone) R.string.h14_start_test_sub else R.string.h14_start_test_locked)
                { startActivity(Intent(this, PermissionsActivity::class.java).putExtra("focus", 5)) },
        ).filterNotNull()
        // For example, with 2 of 4 steps done the header passes 2 and 4 to the count string.
        val dn = steps.count { it.done }
        // Returns null when every step is done, which also lets the backup reminder show.
        if (dn == steps.size) return null

        val box = Kit.group(this)
        val hd = Kit.row(this)
        hd.setPadding(dp(20), dp(12), dp(4), dp(4))
        hd.addView(Kit.col(this).apply {
            addView(Kit.text(this@HomeActivity, getString(R.string.h14_start_title),
                Tok.Type.BODY_L).apply { typeface = Tok.semibold })
            addView(Kit.text(this@HomeActivity, getString(R.string.h14_start_count, dn, steps.size),
                Tok.Type.BODY_S, Tok.MUTED),
                Kit.matchWrap(2, this@HomeActivity))
        }, Kit.weight())
        // Closing the checklist saves the hidden flag and repaints without it.
        hd.addView(Kit.iconButton(this, R.drawable.ic_close,
            getString(R.string.h14_start_close), Tok.DIM) {
            p.setStartListHidden(this, true); render(false)
        })
        box.addView(hd)
        steps.forEach { s ->
            val row = Kit.row(this); row.minimumHeight = dp(56)
            row.setPadding(dp(20), dp(8), dp(12), dp(8))
            row.addView(Kit.col(this).apply {
                // Only pending, enabled steps use full text colour; done or locked ones are muted.
                addView(Kit.text(this@HomeActivity, getString(s.title), Tok.Type.BODY_L,
                    if (!s.done && s.enabled) Tok.TEXT else Tok.MUTED))
                if (!s.done) addView(Kit.text(this@HomeActivity, getString(s.sub), Tok.Type.BODY_S, Tok.MUTED),
                    Kit.matchWrap(2, this@HomeActivity))
            }, Kit.weight())
            if (s.done) row.addView(Kit.text(this, getString(R.string.v26_done),
                Tok.Type.BODY_S, Tok.MUTED), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) })
            row.contentDescription = "${getString(s.title)}, ${getString(
                if (s.done) R.string.chk_done else R.string.chk_todo)}"
            // Only pending enabled steps get a chevron and a tap handler; a locked self-test shows
            // its locked subtitle but does nothing.
            if (!s.done && s.enabled) {
                row.addView(Kit.icon(this, R.drawable.ic_chevron, Tok.DIM, 16))
                row.setBackgroundResource(R.drawable.row_bg)
                row.isClickable = true; row.isFocusable = true
                row.setOnClickListener { Fx.tick(it); s.go() }
            }
            box.addView(row)
        }
        // A 6dp spacer closes the group below the last step.
        box.addView(Space(this), LinearLayout.LayoutParams(1, dp(6)))
        return box
    }

    /**
     * The ticker alone when the asset is its network's own coin without a badge,
     * otherwise the ticker followed by the network.
     */
    private fun subOf(ticker: String, network: String): String {
        // "btc" on "Bitcoin" with no badge gives "BTC"; "ETH" on "Polygon" fails the homeNet match
        // and gives "ETH · Polygon".
        val isoNative = CoinLogo.networkBadge(this, ticker, network) == null &&
            homeNet(ticker) == network
        return if (isoNative) ticker.uppercase()
        else "${ticker.uppercase()} · $network"
    }

    private fun walletName() = AccountNames.title(this)

    /**
     * RC_SCAN is the request code matched in onActivityResult, EXTRA_SNACK is read in onCreate,
     * and MASK replaces amounts while balances are hidden.
     */
    companion object {
        private const val RC_SCAN = 21
        const val EXTRA_SNACK = "snack"
        private const val MASK = "••••"
    }

    /**
     * Key to read time from the previous paint; null until the first render, so nothing counts as
     * fresh then.
     */
    private var seenAt: Map<String, Long>? = null
    /**
     * Filter text shared by the field and fill, restored in onCreate and saved in
     * onSaveInstanceState.
     */
    private var assetQuery = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bounced lock check leaves the activity without content and with body unassigned.
        if (LockGuard.bounced(this)) return
        // Keeps the screen out of screenshots and the recents preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_home)
        Edge.fit(this)

        // Marks the home tab in the shared navigation bar.
        Nav.bind(this, R.id.t_home)

        body = findViewById(R.id.homeBody)

        // A one-shot message handed over by the screen that opened this one.
        intent.getStringExtra(EXTRA_SNACK)?.let {
            // Removed from the intent so a later read of it in this activity finds no message.
            intent.removeExtra(EXTRA_SNACK)
            // Posted so the message is shown after the body is laid out.
            body.post { Snack.show(this, it) }
        }

        // Scan results come back through onActivityResult under RC_SCAN; the help button below is
        // inserted at the scan button's index, placing it before the scan button.
        findViewById<ImageButton>(R.id.homeScan).setOnClickListener {
            Fx.tick(it); startActivityForResult(Intent(this, QrScanActivity::class.java), RC_SCAN)
        }
        (findViewById<View>(R.id.homeScan).parent as LinearLayout).addView(
            ContextHelp.button(this, R.string.h14_help_home_title,
                getString(R.string.h14_help_home), "cost"),
            (findViewById<View>(R.id.homeScan).parent as LinearLayout).indexOfChild(findViewById(R.id.homeScan)))
        findViewById<TextView>(R.id.homeCredit).setOnClickListener {
            Fx.tick(it); startActivity(Intent(this, CreditActivity::class.java))
        }
        findViewById<View>(R.id.walletPick).setOnClickListener {
            Fx.tick(it); AccountSheet.show(this) { render(false) }
        }
        // Restored before the first render so the field and list start with the saved filter.
        assetQuery = savedInstanceState?.getString("hl.q") ?: ""
        render(true)
        // Offered only on a fresh start, not on recreation from saved state.
        if (savedInstanceState == null) UpdateUi.whatsNewOnce(this)
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows onCreate, which has already rendered.
        if (resumedOnce) render(initial = false) else resumedOnce = true
        // Live updates start after the paint, and onChange repaints from then on.
        live.start()
        // Skipped for a finishing activity, such as one bounced by the lock check.
        if (!isFinishing) PermissionGate.askEndCallOnce(this)
    }

    /**
     * Live updates stop while paused, so no repaint happens in the background.
     */
    override fun onPause() { super.onPause(); live.stop() }

    override fun onSaveInstanceState(out: Bundle) {
        // Saves the filter text under the key onCreate reads back.
        super.onSaveInstanceState(out); out.putString("hl.q", assetQuery)
    }
}
