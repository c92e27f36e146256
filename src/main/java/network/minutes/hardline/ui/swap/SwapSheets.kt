/*
 * Builds the bottom sheets of the swap flow: a token picker, a review sheet that plans and signs
 * the swap, a settings editor and a help sheet. The picker and settings sheets keep their working
 * state in local variables that view listeners capture, and hand results back through callbacks
 * (onPick, onChanged) or SwapStore. The object itself holds nothing between calls. review asks
 * SwapPlanner for a plan, lays out its rows and notes, and picks one hold button. Holding can lead
 * through secondHold to signAndCall, which signs with the session key and starts SwapCallActivity
 * with the framed transaction.
 */
package network.minutes.hardline.ui.swap

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.abi.AbiInput
import network.minutes.hardline.abi.Hex
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.SwapStore
import network.minutes.hardline.swap.QuoteReply
import network.minutes.hardline.swap.SwapChains
import network.minutes.hardline.swap.SwapFee
import network.minutes.hardline.swap.SwapIntent
import network.minutes.hardline.swap.SwapMath
import network.minutes.hardline.swap.SwapPlanner
import network.minutes.hardline.swap.TokenRef
import network.minutes.hardline.swap.TxFees
import network.minutes.hardline.swap.UniswapList
import network.minutes.hardline.ui.AddTokenDialog
import network.minutes.hardline.ui.CoinLogo
import network.minutes.hardline.ui.Fx
import network.minutes.hardline.ui.NetworkPicker
import network.minutes.hardline.ui.PermissionsActivity
import network.minutes.hardline.ui.ReceivePicker
import network.minutes.hardline.ui.RecipientPicker
import network.minutes.hardline.ui.SwapCallActivity
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.CallOverlay
import network.minutes.hardline.ui.kit.HoldButton
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok
import org.json.JSONObject
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext

/** All the swap sheets (token picker, review, settings, help). Stateless plumbing around the screen. */
object SwapSheets {
    private fun Activity.dp(v: Int): Int = Tok.dp(this, v)

    private fun head(a: Activity, text: String): TextView =
        Kit.section(a, text).apply { setPadding(a.dp(20), a.dp(14), a.dp(20), a.dp(8)) }

    private fun sectionOn(a: Activity, text: String): TextView =
        Kit
            .section(a, text)
            .apply { setPadding(a.dp(20), a.dp(18), a.dp(20), a.dp(4)) }
            .apply { layoutParams = Kit.matchWrap() }

    /**
     * Opens a searchable token list for one side of the swap. ref starts as the screen's chain and
     * can be switched from inside the sheet. onPick gets the new chain only when it differs from
     * chain, else null, together with the chosen token. current is the token already chosen for
     * this side and is shown dimmed.
     */
    fun pickToken(
        a: Activity,
        chain: SwapChains.Chain,
        forPaying: Boolean,
        current: SwapUi.Side,
        other: SwapUi.Side,
        onPick: (SwapChains.Chain?, SwapUi.Side) -> Unit,
    ) {
        var ref = chain
        val sheet = Sheet(a, if (forPaying) "Swap from" else "Swap to", true)
        val nets = Kit.col(a)
        // The network card goes in at panel position 2 and the search box at position 3, so the
        // card comes before the search box and both come before the list in body.
        sheet.panel.addView(
            nets,
            2,
            Kit.matchWrap(4, a).apply { leftMargin = a.dp(16); rightMargin = a.dp(16) },
        )
        // Search box shared with the receive picker.
        val (sq, search) = ReceivePicker.searchField(a, "Search name or paste an address")
        sheet.panel.addView(sq, 3, Kit.matchWrap(10, a).apply { leftMargin = a.dp(20); rightMargin = a.dp(20) })
        val host = Kit.col(a)
        sheet.body.addView(host)
        // paint clears and rebuilds the network card and every token group for query q on the
        // current ref. It can therefore run again after a network change or on each keystroke
        // without leaving stale rows behind.
        fun paint(q: String) {
            nets.removeAllViews()
            val net = Kit.row(a)
            net.minimumHeight = a.dp(60)
            net.setPadding(a.dp(16), a.dp(8), a.dp(8), a.dp(8))
            net.background = Kit.rounded(Tok.RAISED, Tok.dpf(a, 16f))
            // Falls back to the lowercase native symbol as the logo key when CoinLogo has no image
            // for the chain's own logo.
            val logo = if (CoinLogo.has(a, ref.logo)) ref.logo else ref.nativeSymbol.lowercase()
            net.addView(Kit.coin(a, logo, ref.nativeSymbol, 32))
            val names = Kit.col(a)
            names.addView(Kit.text(a, ref.name, Tok.Type.BODY_L))
            names.addView(Kit.text(a, "Network", Tok.Type.BODY_S, Tok.MUTED), Kit.matchWrap(2, a))
            net.addView(names, Kit.weight().apply { leftMargin = a.dp(12) })
            net.addView(
                Kit.textButton(a, "Change") {
                    // Only chains known to both SwapChains and EvmChains are offered, matched by
                    // chainId.
                    val ids = SwapChains.ALL.map { it.chainId }.toSet()
                    NetworkPicker.show(a, "Swap on", EvmChains.ALL.filter { ids.contains(it.chainId) }, ref.chainId) { ec ->
                        val picked = SwapChains.byId(ec.chainId)
                        // A pick that SwapChains can't resolve is ignored. Otherwise ref changes
                        // and the list repaints with the text still in the search box, so the
                        // query survives the network switch.
                        if (picked != null) {
                            ref = picked
                            paint(search.text.toString())
                        }
                    }
                },
            )
            nets.addView(net)

            host.removeAllViews()
            val all = SwapUi.tokens(a, ref)
            val q0 = q.trim()
            val searching = q0.isNotEmpty()
            // Holdings on this network, grouped by lowercase ticker.
            val mine =
                try {
                    Holdings.all(a).filter { it.network == ref.name }.groupBy { it.ticker.lowercase() }
                } catch (e: Exception) {
                    emptyMap()
                }
            val ownedRows =
                all.mapNotNull { s ->
                    val h = mine[s.symbol.lowercase()]?.firstOrNull()
                    if (h != null && (q0.isEmpty() || s.symbol.contains(q0, true) || s.name.contains(q0, true) || s.address.equals(q0, ignoreCase = true))) s to h else null
                }
            if (ownedRows.isNotEmpty()) {
                host.addView(head(a, "Your coins on ${ref.name}"))
                pickTokenPaintGroup(
                    host,
                    a,
                    ownedRows.map { (s, h) ->
                        pickTokenPaintRow(a, ref, sheet, onPick, chain, current, s, SwapUi.group(h.amount), Holdings.ago(h.at))
                    },
                )
            }
            // Tokens already shown as owned are left out of every later group, so no token appears
            // twice.
            val ownedIds = ownedRows.map { it.first.id() }.toSet()
            // Listed tokens, shown before the long list.
            val popular =
                all
                    .filter { it.trust == SwapUi.Trust.LISTED && pickTokenMatches(q0, it) && !ownedIds.contains(it.id()) }
            if (popular.isNotEmpty()) {
                host.addView(head(a, if (searching) "Popular" else "Popular on ${ref.name}"))
                pickTokenPaintGroup(host, a, popular.map { pickTokenPaintRow(a, ref, sheet, onPick, chain, current, it, "", "") })
            }
            // Uniswap list tokens: listed while searching, only counted otherwise.
            val uniswap = all.filter { it.trust == SwapUi.Trust.UNISWAP && it.id() !in ownedIds && pickTokenMatches(q0, it) }
            if (searching && uniswap.isNotEmpty()) {
                host.addView(head(a, "Uniswap list"))
                // While searching, at most 60 rows are built. With 75 matches, the line below
                // reports 15 more.
                val show = uniswap.take(60)
                pickTokenPaintGroup(host, a, show.map { pickTokenPaintRow(a, ref, sheet, onPick, chain, current, it, "", "") })
                if (uniswap.size > show.size) {
                    host.addView(
                        Kit.text(a, "${uniswap.size - show.size} more match. Type more of the name, or paste the address.", Tok.Type.BODY_S, Tok.MUTED)
                            .apply { setPadding(a.dp(20), a.dp(8), a.dp(20), 0) },
                    )
                }
            } else if (!searching && uniswap.isNotEmpty()) {
                // With no query, the Uniswap tokens get only a count line, with the number
                // formatted by SwapUi.group.
                host.addView(
                    Kit.text(a, "${SwapUi.group(uniswap.size.toString())} more tokens from Uniswap's list on ${ref.name}. Search by name, symbol or address.", Tok.Type.BODY_S, Tok.MUTED)
                        .apply { setPadding(a.dp(20), a.dp(14), a.dp(20), 0) },
                )
            }
            // The user's custom tokens, last.
            val mineOnly = all.filter { it.trust == SwapUi.Trust.CUSTOM && pickTokenMatches(q0, it) && it.id() !in ownedIds }
            if (mineOnly.isNotEmpty()) {
                host.addView(head(a, "Your custom tokens"))
                pickTokenPaintGroup(host, a, mineOnly.map { pickTokenPaintRow(a, ref, sheet, onPick, chain, current, it, "", "") })
            }
            // The empty message appears only when all four groups are empty. The add button below
            // is added in every case.
            if (popular.isEmpty() && uniswap.isEmpty() && mineOnly.isEmpty() && ownedRows.isEmpty()) {
                host.addView(
                    Kit.text(a, "No token on ${ref.name} matches that. Add it as a custom token.", Tok.Type.BODY, Tok.MUTED)
                        .apply { setPadding(a.dp(20), a.dp(24), a.dp(20), 0) },
                )
            }
            host.addView(
                Kit.textButton(a, "Add a custom token") { pickTokenPaintAddToken(sheet, a) },
                Kit.matchWrap(12, a).apply { leftMargin = a.dp(8) },
            )
        }
        // Each text change repaints. The first paint, with an empty query, fills the list before
        // the sheet shows.
        search.addTextChangedListener(ReceivePicker.watch { paint(it) })
        paint("")
        sheet.show()
    }

    /**
     * Wraps a group's rows in a rounded raised block with 16 dp side margins and appends it to
     * host.
     */
    private fun pickTokenPaintGroup(
        host: LinearLayout,
        a: Activity,
        rows: List<View>,
    ) {
        val group = Kit.groupList(a, rows)
        group.layoutParams =
            Kit.matchWrap().apply {
                leftMargin = a.dp(16)
                rightMargin = a.dp(16)
            }
        group.background = Kit.rounded(Tok.RAISED, Tok.dpf(a, 16f))
        host.addView(group)
    }

    private fun pickTokenPaintAddToken(
        sheet: Sheet,
        a: Activity,
    ) {
        // The picker closes before the add-token dialog opens.
        sheet.dismiss()
        AddTokenDialog
            .show(a) {}
    }

    /**
     * Returns true for an empty query, a case-insensitive substring of symbol or name, or an
     * address equal to the query ignoring case. A token without an address can only match on its
     * text fields.
     */
    private fun pickTokenMatches(
        s1: String,
        s: SwapUi.Side,
    ) = s1.isEmpty() ||
        s.symbol.contains(s1, true) ||
        s.name.contains(s1, true) ||
        s.address?.equals(s1, ignoreCase = true) == true

    private fun pickTokenPaintPick(
        a: Activity,
        ref: SwapChains.Chain,
        sheet: Sheet,
        onPick: (SwapChains.Chain?, SwapUi.Side) -> Unit,
        chain: SwapChains.Chain,
        side: SwapUi.Side,
    ) {
        // go closes the sheet and reports ref only when it moved away from the screen's chain, so
        // a null tells the caller the network is unchanged.
        val go = {
            sheet.dismiss()
            onPick(
                if (ref.chainId != chain.chainId) {
                    ref
                } else {
                    null
                },
                side,
            )
        }
        // The list can hold two different coins under one ticker; name the other one.
        val twin =
            side.address?.let { UniswapList.symbolClash(a, ref.chainId, side.symbol, it) }
        // Custom tokens always get the warning. A Uniswap-list token gets it only when another
        // list token shares its symbol. Listed tokens never get it.
        if (side.trust == SwapUi.Trust.CUSTOM || (twin != null && side.trust != SwapUi.Trust.LISTED)) {
            // A blocked address stops here with a snack and no pick, before any confirm dialog.
            if (side.address != null && UniswapList.blocked(a, ref.chainId, side.address)) {
                Snack.show(a, "Uniswap blocks this token, so TELRPC can't swap it.")
                return
            }
            // Only the confirm button runs go. Cancel leaves the picker as it is.
            Sheet.confirm(
                a,
                "Not a verified token",
                "${side.symbol} (${side.address}) isn't on Uniswap's token list." +
                    if (twin == null) {
                        " Check the address with a source you trust before you swap."
                    } else {
                        " Another token on the list also calls itself ${side.symbol}: $twin. Fake tokens copy real names, so check the address with a source you trust."
                    },
                "Use this token",
                cancel = "Cancel",
                onYes = go,
            )
        } else {
            go()
        }
    }

    /**
     * Builds one tappable token row. side is the token currently chosen for this side, and s is
     * the token this row shows. amount and note fill the row's right-hand text.
     */
    private fun pickTokenPaintRow(
        a: Activity,
        ref: SwapChains.Chain,
        sheet: Sheet,
        onPick: (SwapChains.Chain?, SwapUi.Side) -> Unit,
        chain: SwapChains.Chain,
        side: SwapUi.Side,
        s: SwapUi.Side,
        amount: String,
        note: String,
    ): View {
        // Custom tokens are always labelled "Not verified". Uniswap tokens show note, or a default
        // label when note is empty. All others show note as given.
        val label =
            when (s.trust) {
                SwapUi.Trust.CUSTOM -> "Not verified"
                SwapUi.Trust.UNISWAP -> note.ifEmpty { "Uniswap list" }
                else -> note
            }
        val row =
            Kit.assetRow(
                a,
                SwapUi.coin(a, ref, s),
                s.symbol,
                s.name,
                amount,
                Tok.TEXT,
                label,
                Tok.MUTED,
            ) { v ->
                Fx.tick(v)
                pickTokenPaintPick(a, ref, sheet, onPick, chain, s)
            }
        // The current choice is dimmed only on its own chain; after a network switch, the same id
        // shows at full strength. A tap on a dimmed row still runs the pick path.
        if (ref.chainId == chain.chainId && side.id() == s.id()) row.alpha = 0.5f
        return row
    }

    /**
     * Marks which route policy is in force. The check icon on the Best price row appears only when
     * no fee is pinned. The Pool fee row's second child shows either the pinned tier or all four
     * tiers.
     */
    private fun settingsRoutePaint(
        policyRow: LinearLayout,
        ref: SwapStore.Settings,
        a: Activity,
        feeRow: LinearLayout,
    ) {
        (policyRow.findViewWithTag<View>("chk")).let { if (it != null) policyRow.removeView(it) }
        if (ref.pinnedFee == null) {
            policyRow.addView(
                Kit
                    .icon(a, R.drawable.ic_check, Tok.TEXT, 20)
                    .apply { tag = "chk" },
            )
        }
        (feeRow.getChildAt(1) as? TextView)?.text =
            ref.pinnedFee?.let { "${BigDecimal(it).movePointLeft(4).stripTrailingZeros().toPlainString()}% only" }
                ?: "0.01%, 0.05%, 0.3%, 1%"
    }

    /**
     * Shows or hides the address field and its message together and returns the updated settings.
     * Turning it off drops the recipient. Turning it on re-checks whatever text is already in the
     * field.
     */
    private fun settingsToggleRecipient(
        addrRow: EditText,
        addrErr: TextView,
        ref: SwapStore.Settings,
        chain: SwapChains.Chain,
        side: SwapUi.Side,
        side1: SwapUi.Side,
        on: Boolean,
    ): SwapStore.Settings {
        addrRow.visibility = if (on) View.VISIBLE else View.GONE
        addrErr.visibility = addrRow.visibility

        return if (!on) {
            ref.copy(recipient = null)
        } else {
            settingsCheckAddr(addrErr, chain, side, side1, addrRow, ref, addrRow.text.toString())
        }
    }

    /**
     * Returns the settings with recipient set only for a parsed address that has no problem and is
     * not this wallet. Blank, problem, own-wallet and parse failure entries clear it.
     */
    private fun settingsCheckAddr(
        addrErr: TextView,
        chain: SwapChains.Chain,
        side: SwapUi.Side,
        side1: SwapUi.Side,
        addrRow: EditText,
        ref: SwapStore.Settings,
        q: String,
    ): SwapStore.Settings {
        // Blank input clears the recipient and shows a neutral hint, not an error.
        if (q.isBlank()) {
            noteState(addrErr, null, "Paste or type the address. It's checked before anything is signed.")
            return ref.copy(recipient = null)
        }
        return try {
            // A malformed address reaches the catch below through the IllegalArgumentException
            // from AbiInput.address.
            val bytes = AbiInput.address(q.trim())

            val problem =
                SwapPlanner.recipientProblem(bytes, chain, 1, side.ref, side1.ref)
            if (problem != null) {
                Kit.fieldError(addrRow, addrErr, problem)
                ref.copy(recipient = null)
            } else {
                // The typed text, trimmed and ignoring case, is compared with the session address.
                // Entering this wallet's own address therefore clears the recipient instead of
                // storing it.
                if (Session.address?.equals(q.trim(), ignoreCase = true) == true) {
                    Kit.fieldCaution(addrRow, addrErr, "That's this wallet. Turn this off to receive here.")
                    ref.copy(recipient = null)
                } else {
                    Kit.fieldCaution(addrRow, addrErr, "Not your wallet. The coins you get go to this address.")
                    ref.copy(recipient = q.trim())
                }
            }
        } catch (e: IllegalArgumentException) {
            Kit.fieldError(
                addrRow,
                addrErr,
                Kit.say(e, "That isn't an address on ${chain.name}. Check it with the person."),
            )
            ref.copy(recipient = null)
        }
    }

    /**
     * Fills the note under the deadline field. Deadline.check supplies the line, and a thrown
     * exception is turned into text by Kit.say with a range fallback.
     */
    private fun settingsDlExplain(
        ref: SwapStore.Settings,
        ddCustom: EditText,
        ddNote: TextView,
    ) {
        val line =
            try {
                SwapMath.Deadline.check(ref.deadlineMinutes)
            } catch (e: Exception) {
                Kit.say(e, "Choose 5 to 60 minutes.")
            }
        Kit.fieldCaution(ddCustom, ddNote, line)
    }

    /** Explains the chosen price protection below the presets. */
    private fun settingsSlipExplain(
        from: SwapUi.Side,
        to: SwapUi.Side,
        ref: SwapStore.Settings,
        slipNote: TextView,
    ) {
        // auto depends only on the two symbols. It is quoted in the default line even when a value
        // is set.
        val auto = SwapMath.Slippage.auto(from.symbol, to.symbol)
        // check runs only for a chosen value. Auto (null) gets no check, so its line stays muted.
        val check = ref.slippageBps?.let { SwapMath.Slippage.check(it) }
        // A message from check replaces the default sentence entirely.
        val line =
            check?.message
                ?: "The swap cancels if you would get more than ${SwapMath.pct(ref.slippageBps ?: auto)} less than the price shown. Auto is 0.5%, or 0.1% for two stablecoins (${SwapMath.pct(auto)} for ${from.symbol} and ${to.symbol})."
        slipNote.text = line
        noteState(
            slipNote,
            when (check?.level) {
                SwapMath.Slippage.Level.VERY_HIGH -> Banner.Kind.ERROR
                SwapMath.Slippage.Level.HIGH, SwapMath.Slippage.Level.LOW -> Banner.Kind.CAUTION
                else -> null
            },
            slipNote.text.toString(),
        )
    }

    /**
     * Paints a message line in one of three styles. A null style clears any compound drawable,
     * restores the muted colour and makes the line visible.
     */
    private fun noteState(n: TextView, style: Banner.Kind?, text: String) {
        when (style) {
            Banner.Kind.ERROR -> Kit.fieldError(null, n, text)
            Banner.Kind.CAUTION -> Kit.fieldCaution(null, n, text)
            else -> {
                n.setCompoundDrawablesRelative(null, null, null, null)
                n.setTextColor(Tok.MUTED)
                n.text = text
                n.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Builds the review sheet for one quote. quotedAt is in milliseconds and becomes age in
     * seconds. prev may carry an earlier rate and time for comparison. onReprice runs when an
     * expired quote is renewed.
     */
    fun review(
        a: Activity,
        chain: SwapChains.Chain,
        from: SwapUi.Side,
        to: SwapUi.Side,
        amountIn: BigInteger,
        quote0: QuoteReply.Result.Quote,
        quotedAt: Long,
        prev: JSONObject?,
        onReprice: () -> Unit,
    ) {
        val settings = SwapStore.settings(a)
        // A stored recipient that fails to decode is treated as none, so the review and signing
        // proceed as if no other address were set.
        val recipient =
            settings.recipient?.let {
                try {
                    Hex.dec(it)
                } catch (e: Exception) {
                    null
                }
            }
        // Example: a quote taken 90 500 ms ago gives an age of 90 seconds.
        val age = (System.currentTimeMillis() - quotedAt) / 1000
        val prevRate =
            prev?.optString("prevRate")?.takeIf { !it.isBlank() }?.let {
                try {
                    BigDecimal(it)
                } catch (e: Exception) {
                    null
                }
            }
        // Both values are in milliseconds. A 150 000 ms gap gives 2 minutes by integer division. A
        // missing or zero prevAt gives null.
        val prevMinutes = prev?.optLong("prevAt")?.takeIf { it > 0L }?.let { (quotedAt - it) / 60000 }
        // done is the number of approval steps already recorded for this token and quote time.
        val done = SwapStore.allowanceSteps(a, chain.chainId, from.id(), quotedAt)
        val planSettings =
            SwapPlanner.Settings(settings.slippageBps, settings.deadlineMinutes, recipient, !settings.exactApproval)
        val plan0 =
            try {
                // A planning failure shows an error snack, and no sheet is built.
                SwapPlanner.plan(chain, 1, from.planner(), to.planner(), amountIn, quote0, age, planSettings, ClockNow.unix(a), prevRate, prevMinutes)
            } catch (e: Exception) {
                Snack.show(
                    a,
                    Kit.say(e, "This swap can't be built. Nothing was signed. Get a new price and try again.", "Nothing was signed, and your money has not moved."),
                    Snack.Kind.ERROR,
                )
                return
            }
        // Approvals already done on earlier calls are skipped.
        val left = plan0.approvals.drop(done)
        val plan =
            if (plan0.approvals.isNotEmpty() && left.isEmpty()) {
                SwapPlanner.plan(
                    chain,
                    1,
                    from.planner(),
                    to.planner(),
                    amountIn,
                    quote0.copy(allowance = QuoteReply.Allowance.ENOUGH),
                    age,
                    planSettings,
                    ClockNow.unix(a),
                    prevRate,
                    prevMinutes,
                )
            } else {
                plan0
            }
        // A Wrap intent from the native token is wrapping; any other Wrap is unwrapping.
        val verb =
            if (plan.intent !is SwapIntent.Wrap) {
                "Swap"
            } else if (from.ref == TokenRef.Native) {
                "Wrap"
            } else {
                "Unwrap"
            }
        val sheet = Sheet(a, "Review")
        sheet.header.addView(Kit.iconButton(a, R.drawable.ic_info, "How your swap is protected", Tok.MUTED) { help(a) })
        val top = Kit.row(a)
        top.setPadding(a.dp(20), a.dp(4), a.dp(20), a.dp(8))
        top.addView(SwapUi.coinPair(a, chain, from, to))
        val words = Kit.col(a)
        words.addView(Kit.text(a, "$verb ${SwapUi.amount(amountIn, from.decimals, 8)} ${from.symbol}", Tok.Type.TITLE).apply { isSingleLine = true })
        words.addView(
            Kit.text(a, "for about ${SwapUi.amount(plan.expectedNet, to.decimals)} ${to.symbol}", Tok.Type.BODY, Tok.MUTED, true),
            Kit.matchWrap(2, a),
        )
        top.addView(words, Kit.weight().apply { leftMargin = a.dp(12) })
        sheet.body.addView(top)

        val rows = ArrayList<LinearLayout>()
        // The planner's row labels double as keys. "Rate" and "You get at least" are re-rendered
        // here from the quote and plan; other values are shown as given.
        for ((key, value) in plan.rows) {
            // With another recipient set, the minimum is worded for them.
            val label = if (recipient != null && key == "You get at least") "They get at least" else key
            val shown =
                when (key) {
                    "Rate" -> SwapUi.rateLine(from.symbol, to.symbol, SwapMath.rate(amountIn, from.decimals, quote0.amountOut, to.decimals))
                    "You get at least" -> "${SwapUi.amount(plan.minNet, to.decimals, 6)} ${to.symbol}"
                    else -> value
                }
            val row = Kit.kvRow(a, label, shown, valueColor = Tok.TEXT)
            if (key == "Rate") {
                // A tap flips the rate between the two directions.
                var flipped = false
                row.setOnClickListener {
                    flipped = !flipped
                    val rate = SwapMath.rate(amountIn, from.decimals, quote0.amountOut, to.decimals)
                    // The inverse is computed to six significant digits; a rate of 2000 gives
                    // 0.0005. The value text is taken to be the row's second child.
                    val inverse = BigDecimal.ONE.divide(BigDecimal(rate), MathContext(6))
                    val line = row.getChildAt(1) as TextView
                    line.text =
                        if (flipped) {
                            "1 ${to.symbol} = ${SwapUi.group(inverse.stripTrailingZeros().toPlainString())} ${from.symbol}"
                        } else {
                            "1 ${from.symbol} = ${SwapUi.group(BigDecimal(rate).stripTrailingZeros().toPlainString())} ${to.symbol}"
                        }
                }
                row.setBackgroundResource(R.drawable.row_bg)
            }
            rows.add(row)
        }
        SwapUi.onSheet(sheet.body, SwapUi.raisedGroup(a, rows), 8)
        if (recipient != null) {
            sheet.body.addView(sectionOn(a, "Send to"))
            val addr = Kit.text(a, "", Tok.Type.MONO, Tok.TEXT)
            addr.setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(14))
            // The stored recipient is lowercased without its prefix, checksummed, and shown with
            // 0x put back.
            Kit.fitAddress(addr, "0x" + AbiInput.checksum(settings.recipient!!.removePrefix("0x").lowercase()))
            SwapUi.onSheet(sheet.body, SwapUi.raisedGroup(a, listOf(addr)), 4)
            SwapUi.onSheet(
                sheet.body,
                SwapUi.note(a, "Not your wallet. The ${to.symbol} goes to this address. Check it with the person.", SwapPlanner.Level.AMBER),
                10,
            )
        }
        // Each custom token, on either side, adds its own caution.
        for (side in listOf(from, to)) {
            if (side.trust == SwapUi.Trust.CUSTOM) {
                SwapUi.onSheet(
                    sheet.body,
                    SwapUi.note(
                        a,
                        "${side.symbol} isn't on Uniswap's token list. Its address is ${side.address}. Only swap it if you trust that address.",
                        SwapPlanner.Level.AMBER,
                    ),
                    10,
                )
            }
        }
        // The allowance note is shown under the steps instead of with the other notes.
        val allowNote = plan.notes.firstOrNull { it.level == SwapPlanner.Level.INFO && it.text.startsWith("This lets Uniswap") }
        // The remaining notes are sorted by level, descending by the enum's order.
        for (n in plan.notes.filter { it !== allowNote }.sortedByDescending { it.level }) {
            SwapUi.onSheet(sheet.body, SwapUi.note(a, n.text, n.level), 10)
        }
        // When only the swap remains, it is signed once here just to measure its compact digits,
        // which set the estimated call length.
        try {
            val address = Session.address
            if (address != null && left.isEmpty()) {
                val nonce = Prefs.raw(a).getLong(Prefs.evmNonceKey(chain.chainId, address), 0L)
                val digits = SwapPlanner.sign(plan.intent, plan.fees(nonce), Session.priv()).compactDigits
                val secs = CallOverlay.estimateSecs(digits)
                // Example: a 200 s old quote and a 90 s call give 290, which is over 280, so the
                // caution appears. Any failure in this block only drops the banner.
                if (secs + age > 280L) {
                    SwapUi.onSheet(
                        sheet.body,
                        Banner.view(
                            a,
                            Banner.Kind.CAUTION,
                            "This price may run out during the call",
                            "It is ${age / 60} min ${age % 60} s old and lasts 5 minutes; the call takes ${CallOverlay.duration(secs)}. Get a new price first so the swap is not refused.",
                        ),
                        10,
                    )
                }
            }
        } catch (e: Exception) {
            // The warning is optional; the review shows without it.
        }
        // The step list uses plan0, so finished approvals stay listed, and done tells the tracker
        // how many are complete.
        val approvals = plan0.approvals
        if (approvals.isNotEmpty()) {
            // A single approval means approve plus swap; any larger count gets the three-step
            // heading.
            sheet.body.addView(sectionOn(a, if (approvals.size == 1) "Two steps, one call each" else "Three steps, one call each"))
            val steps = Kit.col(a)
            steps.setPadding(a.dp(16), a.dp(12), a.dp(16), a.dp(12))
            val titles =
                approvals.map {
                    // A zero amount is a reset of an old allowance, a null amount an open
                    // allowance, and any other amount an exact one.
                    if (it.amount?.signum() == 0) "Reset the ${from.symbol} allowance" else "Allow ${from.symbol}"
                } + "Swap"
            val subs =
                approvals.map {
                    if (it.amount?.signum() == 0) {
                        "${from.symbol} needs its old allowance cleared first \u00b7 10 cents"
                    } else if (it.amount != null) {
                        "This amount only, for this swap \u00b7 10 cents"
                    } else {
                        "One time for ${from.symbol} on ${chain.name} \u00b7 10 cents"
                    }
                } + "10 cents"
            // Titles are numbered from 1, and the last entry is always the swap step.
            SwapUi.tracker(a, steps, titles.mapIndexed { i, t -> "${i + 1}. $t" }, done, subs)
            SwapUi.onSheet(sheet.body, SwapUi.raisedGroup(a, listOf(steps)), 4)
            if (left.isNotEmpty()) {
                val text = allowNote?.text ?: ""
                if (!text.isBlank()) {
                    SwapUi.onSheet(sheet.body, SwapUi.note(a, text), 10)
                }
            }
        }
        sheet.note("Check every line. Holding signs this on the phone and places the call that sends it.", top = 16)
        val lower = verb.lowercase()
        sheet.note(
            "Each $lower uses 10 cents of your prepaid credit. It is never taken from the amount you $lower.",
            Tok.Type.BODY_S,
            Tok.TEXT,
            6,
        )
        // The foot button is chosen in this order: expired quote, a plan that can't be held, a
        // pending approval, then the swap.
        if (SwapMath.age(age) == SwapMath.Age.EXPIRED) {
            sheet.foot(
                Kit.primary(a, "Get a new price (10 cents)") {
                    sheet.dismiss()
                    onReprice()
                },
                16,
            )
        } else if (!plan.canHold) {
            // The disabled button has an empty action and can't be held.
            val off = Kit.primary(a, "Can't swap this") {}
            off.isEnabled = false
            sheet.foot(off, 16)
        } else if (left.isNotEmpty()) {
            // Only the first pending approval is signed on this hold.
            val approve = left.first()
            val label = if (approve.amount?.signum() == 0) "Hold to reset ${from.symbol}" else "Hold to allow ${from.symbol}"
            sheet.foot(
                HoldButton(a, label) {
                    sheet.dismiss()
                    signAndCall(a, chain, from, to, approve, plan, quote0, amountIn, recipient, true)
                },
                16,
            )
        } else {
            val label = if (recipient != null) "Hold to $lower and send" else "Hold to $lower"
            // hb is lateinit because its own hold callback calls reset on it.
            lateinit var hb: HoldButton
            hb =
                HoldButton(a, label) {
                    // Before the second sheet opens, the button is reset so it can be held again.
                    // The review stays open until the second hold completes.
                    if (plan.needsSecondHold) {
                        hb.reset()
                        secondHold(a, chain, plan, quote0, to) {
                            sheet.dismiss()
                            signAndCall(a, chain, from, to, plan.intent, plan, quote0, amountIn, recipient, false)
                        }
                    } else {
                        sheet.dismiss()
                        signAndCall(a, chain, from, to, plan.intent, plan, quote0, amountIn, recipient, false)
                    }
                }
            sheet.foot(hb, 16)
        }
        // Edit only closes the sheet; nothing is saved or changed.
        sheet.foot(Kit.textButton(a, "Edit", Tok.TEXT) { sheet.dismiss() }, 4, 48)
        sheet.show()
    }

    /** A second hold before a swap with very high price impact or wide price protection. */
    private fun secondHold(
        a: Activity,
        chain: SwapChains.Chain,
        plan: SwapPlanner.Plan,
        quote: QuoteReply.Result.Quote,
        to: SwapUi.Side,
        onGo: () -> Unit,
    ) {
        // The sheet talks about impact when the quote's impact is VERY_HIGH, and about slippage
        // otherwise.
        val impact = SwapMath.impact(quote.impactBps) == SwapMath.Impact.VERY_HIGH
        val sheet = Sheet(a, if (impact) "Price impact is ${SwapMath.pct(quote.impactBps)}" else "Wide price protection")
        Kit.addGroup(
            sheet.body,
            Banner.view(
                a,
                Banner.Kind.CAUTION,
                "Only continue if you understand this",
                if (impact) {
                    "You would get about ${SwapMath.pct(quote.impactBps)} less than the pool's current price."
                } else {
                    "Your price protection is ${SwapMath.pct(plan.slippageBps)}. The swap could give you up to that much less than the price shown."
                },
            ),
            0,
        )
        SwapUi.onSheet(
            sheet.body,
            SwapUi.raisedGroup(
                a,
                listOf(
                    Kit.kvRow(a, "You get at least", "${SwapUi.amount(plan.minNet, to.decimals)} ${to.symbol}"),
                    if (impact) {
                        Kit.kvRow(a, "Price impact", SwapMath.pct(quote.impactBps))
                    } else {
                        Kit.kvRow(a, "Price protection", SwapMath.pct(plan.slippageBps))
                    },
                ),
            ),
            14,
        )
        // Only the danger hold calls onGo. Change amount just closes this sheet.
        sheet.foot(
            HoldButton(a, "Hold to swap anyway", danger = true) {
                sheet.dismiss()
                onGo()
            },
            20,
        )
        sheet.foot(Kit.textButton(a, "Change amount", Tok.TEXT) { sheet.dismiss() }, 4, 48)
        sheet.show()
    }

    /** Signs on the phone and hands the framed transaction to the call screen. */
    private fun signAndCall(
        a: Activity,
        chain: SwapChains.Chain,
        from: SwapUi.Side,
        to: SwapUi.Side,
        intent: SwapIntent,
        plan: SwapPlanner.Plan,
        quote: QuoteReply.Result.Quote,
        amountIn: BigInteger,
        recipient: ByteArray?,
        approving: Boolean,
    ) {
        // Without CALL_PHONE, the permissions screen opens and nothing is signed.
        if (a.checkSelfPermission(android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            a.startActivity(Intent(a, PermissionsActivity::class.java))
            return
        }
        // With no session address, nothing is signed and no message is shown.
        val address = Session.address ?: return
        try {
            // The nonce comes from prefs for this chain and address, and is 0 when none has been
            // stored.
            val nonce = Prefs.raw(a).getLong(Prefs.evmNonceKey(chain.chainId, address), 0L)
            var fees = plan.fees(nonce)
            // Approvals keep the planned fee caps but take the gas limit for the approve route.
            if (intent is SwapIntent.Approve) {
                fees = TxFees(nonce, fees.maxFeeWei, fees.maxPrioWei, SwapMath.gasLimit(SwapMath.Route.APPROVE, 0L, chain))
            }
            val framed = SwapPlanner.sign(intent, fees, Session.priv())
            val kind =
                when (intent) {
                    is SwapIntent.Approve -> if (intent.amount?.signum() == 0) "revoke" else "approve"
                    is SwapIntent.Wrap -> "wrap"
                    else -> "swap"
                }
            // Shows the most the gas limit times the max fee can cost, formatted by
            // SwapPlanner.upTo, in the native coin.
            val netFee = SwapPlanner.upTo(SwapMath.maxNetworkFeeWei(fees.gasLimit, fees.maxFeeWei)) + " " + chain.nativeSymbol
            // Only swaps carry fee bips, with 50 used when SwapFee has no current value. Approvals
            // and wraps record 0.
            val bips = if (intent is SwapIntent.Swap) SwapFee.current()?.bips ?: 50 else 0
            // Everything about the transaction except the frames and txid extras goes into this
            // JSON, passed as one string extra.
            val info =
                JSONObject()
                    .put("kind", kind)
                    .put("chain", chain.chainId)
                    .put("txid", framed.txid)
                    .put("nonce", nonce)
                    .put("from", from.id())
                    .put("to", to.id())
                    .put("fromSym", from.symbol)
                    .put("toSym", to.symbol)
                    .put("toDec", to.decimals)
                    .put("fromDec", from.decimals)
                    .put("amountIn", amountIn.toString())
                    .put("paid", SwapUi.amount(amountIn, from.decimals, 8) + " " + from.symbol)
                    .put("minNet", SwapUi.amount(plan.minNet, to.decimals) + " " + to.symbol)
                    .put("about", SwapUi.amount(plan.expectedNet, to.decimals) + " " + to.symbol)
                    .put("bips", bips)
                    .put("netFee", netFee)
                    .put("deadlineMin", SwapStore.settings(a).deadlineMinutes)
                    .put("slip", plan.slippageBps)
                    .put("recipient", recipient?.let { Hex.enc(it) } ?: "")
                    .put("compactDigits", framed.compactDigits)
                    .put("gasWei", SwapMath.maxNetworkFeeWei(fees.gasLimit, fees.maxFeeWei).toString())
            a.startActivity(
                Intent(a, SwapCallActivity::class.java)
                    .putExtra("info", info.toString())
                    .putExtra("frame", framed.compactFrame)
                    .putExtra("raw", framed.rawFrame)
                    .putExtra("txid", framed.txid),
            )
        } catch (e: Exception) {
            // Any failure while signing or packing the data shows this one message, and no
            // activity is started.
            Snack.show(
                a,
                "Not signed. Nothing was sent and your money has not moved. Try again, and if it keeps happening, get a new price.",
                Snack.Kind.ERROR,
            )
        }
    }

    /**
     * Opens the settings editor. ref is a working copy that each control replaces through copy().
     * SwapStore sees it only when Done passes its checks, and onChanged runs only if ref then
     * differs from what was loaded.
     */
    fun settings(
        a: Activity,
        chain: SwapChains.Chain,
        from: SwapUi.Side,
        to: SwapUi.Side,
        onChanged: () -> Unit,
    ) {
        val saved = SwapStore.settings(a)
        var ref = saved
        val sheet = Sheet(a, "Swap settings")
        val body = sheet.body

        // --- Slippage: presets plus a clearly-worded custom percentage.
        body.addView(sectionOn(a, "Price protection"))
        val presets = SwapMath.Slippage.PRESETS
        val bps = ref.slippageBps
        // Segment 0 is Auto (no stored value), a preset at index i shows as segment i + 1, and -1
        // marks a custom value.
        val preset = if (bps == null) 0 else presets.indexOf(bps).let { if (it >= 0) it + 1 else -1 }
        val custom =
            SwapUi.sheetField(
                a,
                "Custom, 0.05% to 10%",
                inputType =
                    InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_DECIMAL,
            )
        val slipNote = Kit.text(a, "", Tok.Type.BODY_S, Tok.MUTED)
        lateinit var seg: SwapUi.Segmented
        seg =
            SwapUi.Segmented(a, listOf("Auto") + presets.map { SwapMath.pct(it) }, preset) { idx ->
                ref = ref.copy(slippageBps = if (idx == 0) null else presets[idx - 1])
                custom.setText("")
                settingsSlipExplain(from, to, ref, slipNote)
            }
        // A stored custom value shows its percentage rather than an empty box.
        if (preset < 0) {
            // Example: a stored custom value of 75 moves two places and shows as 0.75.
            custom.setText(BigDecimal(ref.slippageBps!!).movePointLeft(2).stripTrailingZeros().toPlainString())
        }
        SwapUi.onSheet(body, seg, 4)
        SwapUi.onSheet(body, custom, 10)
        custom.addTextChangedListener(
            ReceivePicker.watch {
                // A failed parse marks the field and leaves ref at its previous value; Done parses
                // the text again.
                if (it.isNotBlank()) {
                    try {
                        val c = SwapMath.Slippage.parse(it)
                        ref = ref.copy(slippageBps = c.bps)
                        // Passes -1 so no preset is shown as the choice once a custom value is
                        // accepted.
                        seg.setSelectedQuiet(-1)
                        settingsSlipExplain(from, to, ref, slipNote)
                    } catch (e: IllegalArgumentException) {
                        Kit.fieldError(custom, slipNote, Kit.say(e, "Enter a percentage, for example 0.5."))
                    }
                }
            },
        )
        SwapUi.onSheet(body, slipNote, 10)
        settingsSlipExplain(from, to, ref, slipNote)

        // --- Deadline.
        body.addView(sectionOn(a, "Deadline"))
        val dd = SwapMath.Deadline.PRESETS
        val ddCustom =
            SwapUi.sheetField(
                a,
                "Custom, 5 to 60 minutes",
                inputType = InputType.TYPE_CLASS_NUMBER,
            ).apply {
                visibility = View.GONE
            }
        val ddNote = Kit.helper(a)
        // A stored value that matches no preset selects index 3, and the same index opens the
        // custom box below.
        val dsel = dd.indexOf(ref.deadlineMinutes).let { if (it >= 0) it else 3 }
        val deadline =
            SwapUi.Segmented(a, dd.map { "$it min" } + "Custom", dsel) { idx ->
                if (idx < dd.size) {
                    ref = ref.copy(deadlineMinutes = dd[idx])
                    ddCustom.visibility = View.GONE
                } else {
                    ddCustom.visibility = View.VISIBLE
                    ddCustom.requestFocus()
                }
                settingsDlExplain(ref, ddCustom, ddNote)
            }
        if (dsel == 3) {
            ddCustom.visibility = View.VISIBLE
            ddCustom.setText(ref.deadlineMinutes.toString())
        }
        ddCustom.addTextChangedListener(
            ReceivePicker.watch { m ->
                val n = m.trim().toIntOrNull()
                // Only whole minutes from 5 to 60 replace the value. Anything else marks the field
                // and leaves ref unchanged.
                if (n != null && n in 5..60) {
                    ref = ref.copy(deadlineMinutes = n)
                    settingsDlExplain(ref, ddCustom, ddNote)
                } else {
                    Kit.fieldError(ddCustom, ddNote, "Choose 5 to 60 minutes.")
                }
            },
        )
        SwapUi.onSheet(body, deadline, 4)
        SwapUi.onSheet(body, ddCustom, 10)
        SwapUi.onSheet(body, ddNote, 8)
        settingsDlExplain(ref, ddCustom, ddNote)

        // --- Route.
        body.addView(sectionOn(a, "Route"))
        // Tapping Best price clears the pinned fee; tapping the Pool fee row opens a list of four
        // tiers.
        val policyRow = Kit.settingsRow(a, null, "Best price", chevron = false) {}
        // A pinned fee asks only that one pool for a price.
        val feeRow = Kit.settingsRow(a, null, "Pool fee", "", true) {}
        val edge =
            Kit.switchRow(a, null, "Direct pool only", "No middle token", ref.directOnly) { _, on ->
                ref = ref.copy(directOnly = on)
            }
        policyRow.setOnClickListener {
            Fx.tick(it)
            ref = ref.copy(pinnedFee = null)
            settingsRoutePaint(policyRow, ref, a, feeRow)
        }
        feeRow.setOnClickListener {
            Fx.tick(it)
            val sub = Sheet(a, "Pool fee")
            sub.note(
                "Only this pool is asked for a price, never a two-step route. If it has no pool for your pair, the line says so and nothing is charged.",
                top = 0,
            )
            // Each tier is shown by moving the point four places, so 3000 shows as 0.3%. The
            // currently pinned tier carries the check icon.
            val rows =
                listOf(100, 500, 3000, 10000).map { fee ->
                    Kit.settingsRow(
                        a,
                        if (ref.pinnedFee == fee) R.drawable.ic_check else null,
                        BigDecimal(fee).movePointLeft(4).stripTrailingZeros().toPlainString() + "%",
                        chevron = false,
                    ) {
                        ref = ref.copy(pinnedFee = fee)
                        sub.dismiss()
                        settingsRoutePaint(policyRow, ref, a, feeRow)
                    }
                }
            SwapUi.onSheet(sub.body, SwapUi.raisedGroup(a, rows), 12)
            sub.show()
        }
        SwapUi.onSheet(body, SwapUi.raisedGroup(a, listOf(policyRow, feeRow, edge)), 4)
        // Paints the route rows once for the loaded settings.
        settingsRoutePaint(policyRow, ref, a, feeRow)

        // --- Receive to another address.
        body.addView(sectionOn(a, "Receive"))
        // The field, its message and the button row start visible only when a recipient is stored.
        val otherRecipient = ref.recipient != null

        val addrRow = SwapUi.sheetField(a, "0x\u2026 the address that gets the coins", true)
        addrRow.visibility = if (otherRecipient) View.VISIBLE else View.GONE
        addrRow.setText(ref.recipient ?: "")

        val addrErr = Kit.text(a, "", Tok.Type.BODY_S, Tok.MUTED)
        addrErr.visibility = addrRow.visibility
        // fillBox is lateinit because the switch listener below refers to it before the row is
        // built.
        lateinit var fillBox: View
        val otherRow =
            Kit.switchRow(
                a,
                null,
                "Receive to another address",
                "The coins you get go to someone else",
                otherRecipient,
            ) { _, on ->
                ref = settingsToggleRecipient(addrRow, addrErr, ref, chain, from, to, on)
                // The Paste and Saved row follows the field's visibility.
                fillBox.visibility = addrRow.visibility
            }
        SwapUi.onSheet(body, SwapUi.raisedGroup(a, listOf(otherRow)), 4)
        SwapUi.onSheet(body, addrRow, 10)
        // Two ways to get an address: paste, or pick a saved one.
        fillBox =
            Kit.row(a).apply {
                addView(
                    Kit.textButton(a, "Paste") {
                        // Paste takes the first clipboard item as trimmed text; an empty clipboard
                        // changes nothing. Setting the text runs the address watcher.
                        a.getSystemService(ClipboardManager::class.java)
                            ?.primaryClip
                            ?.getItemAt(0)
                            ?.coerceToText(a)
                            ?.toString()
                            ?.trim()
                            ?.let { addrRow.setText(it) }
                    },
                )
                addView(
                    Kit.textButton(a, "Saved") {
                        RecipientPicker.show(a, "evm", addrRow.text.toString()) { pick -> addrRow.setText(pick) }
                    },
                )
                visibility = addrRow.visibility
            }
        // Each edit re-checks the address and may set or clear the recipient in ref.
        addrRow.addTextChangedListener(
            ReceivePicker.watch { q ->
                ref = settingsCheckAddr(addrErr, chain, from, to, addrRow, ref, q)
            },
        )
        // A tap anywhere on the row toggles its last child, if that is a Switch, which in turn
        // runs the switch listener.
        otherRow.setOnClickListener {
            (otherRow.getChildAt(otherRow.childCount - 1) as? Switch)?.toggle()
            fillBox.visibility = addrRow.visibility
        }
        SwapUi.onSheet(body, addrErr, 8)
        SwapUi.onSheet(body, fillBox, 0)
        // The stored address was put in the field before the watcher was attached, so it is
        // checked once here. A stored value that now fails is cleared from ref.
        if (ref.recipient != null) {
            ref = settingsCheckAddr(addrErr, chain, from, to, addrRow, ref, ref.recipient!!)
        }

        // --- Allowance mode.
        body.addView(sectionOn(a, "Advanced"))
        SwapUi.onSheet(
            body,
            SwapUi.raisedGroup(
                a,
                listOf(
                    Kit.switchRow(
                        a,
                        null,
                        "Exact amount only",
                        "Off: one allowance per token for Uniswap's swap contract. On: a new allowance, 10 cents, before each swap.",
                        ref.exactApproval,
                    ) { _, on -> ref = ref.copy(exactApproval = on) },
                ),
            ),
            4,
        )

        sheet.foot(
            Kit.primary(a, "Done") {
                // Done refuses while the address field is open without an accepted recipient.
                if (addrRow.visibility == View.VISIBLE && ref.recipient == null) {
                    Fx.shake(addrRow)
                    return@primary
                }
                // A custom slippage that no longer parses would leave an earlier value in ref.
                if (custom.text.toString().isNotBlank()) {
                    try {
                        SwapMath.Slippage.parse(custom.text.toString())
                    } catch (e: IllegalArgumentException) {
                        Fx.shake(custom)
                        return@primary
                    }
                }
                // Validate the custom deadline before it is allowed to become the saved value.
                if (ddCustom.visibility == View.VISIBLE) {
                    val m = ddCustom.text.toString().trim().toIntOrNull()
                    // Applies the same range check as the watcher, against Deadline.MIN and MAX.
                    if (m == null || m !in SwapMath.Deadline.MIN..SwapMath.Deadline.MAX) {
                        Fx.shake(ddCustom)
                        return@primary
                    }
                }
                SwapStore.setSettings(a, ref)
                sheet.dismiss()
                // Only re-quote when the settings changed.
                if (ref != saved) onChanged()
            },
            16,
        )
        sheet.show()
    }

    /**
     * Opens a fixed sheet of four points on how the swap is protected, with a single close button.
     */
    fun help(a: Activity) {
        val sheet = Sheet(a, "How your swap is protected")
        // item builds one row: a 20 dp icon nudged down 1 dp to line up with the title, and a
        // weighted column holding the title and a muted body.
        fun item(
            icon: Int,
            title: String,
            body: String,
        ): View =
            Kit
                .row(a)
                .apply {
                    gravity = Gravity.TOP
                    setPadding(a.dp(16), a.dp(12), a.dp(16), a.dp(12))
                    addView(
                        Kit.icon(a, icon, Tok.CONFIRM, 20),
                        LinearLayout.LayoutParams(
                            a.dp(20),
                            a.dp(20),
                        ).apply {
                            topMargin = a.dp(1)
                        },
                    )
                    addView(
                        Kit.col(a).apply {
                            addView(
                                Kit.text(a, title, Tok.Type.BODY_L).apply { textSize = 15f },
                            )
                            addView(
                                Kit.text(a, body, Tok.Type.BODY_S, Tok.MUTED),
                                Kit.matchWrap(3, a),
                            )
                        },
                        Kit.weight().apply {
                            leftMargin = a.dp(14)
                        },
                    )
                }

        SwapUi.onSheet(
            sheet.body,
            SwapUi.raisedGroup(
                a,
                listOf(
                    item(R.drawable.ic_shield, "Your minimum is signed on this phone", "The swap only goes through if you get at least the amount you saw."),
                    item(R.drawable.ic_call, "The line only sends prices", "It can never change who gets paid or where your coins go."),
                    item(R.drawable.ic_check, "If the price moves too far", "The swap does not go through and only the network fee is spent."),
                    item(R.drawable.ic_info, "Check the rate looks right", "The price you see comes from the line, so compare it with one you trust."),
                ),
                50,
            ),
            4,
        )

        sheet.foot(Kit.primary(a, "Got it") { sheet.dismiss() }, 20)
        sheet.show()
    }

    /**
     * Returns whole seconds since the Unix epoch from the system clock, with the milliseconds
     * dropped by integer division.
     */
    object ClockNow {
        fun unix(a: Activity): Long = System.currentTimeMillis() / 1000
    }
}
