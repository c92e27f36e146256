/*
 * Builds the account bottom sheet, which lists the wallets and then the active wallet's accounts,
 * and offers switching, renaming, hiding, deleting and adding. show records the sheet coin, checks
 * that a session is open and hands a holder view to render, which clears and rebuilds the list
 * whenever hidden accounts are toggled or an account menu changes something. Wallet switches go
 * through toWallet, which makes the new id active before opening it and rolls back on failure.
 * Account switches go through toAccount. addressFor briefly moves the shared Session to another
 * index and back, so every row reads the session's own state.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.hw.HwVendor
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.PinLock
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.Vault
import network.minutes.hardline.store.Wallets
import network.minutes.hardline.ui.hw.HwConnectActivity
import network.minutes.hardline.ui.hw.HwWalletMenu
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.PinCheck
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.UiPrefs

/**
 * The account sheet: this wallet's accounts, new accounts under the same seed, and
 * (outside pickers) the other wallets.
 */
object AccountSheet {

    // The coin the sheet was opened for; account addresses render for that coin.
    private var sheetCoin: ReceiveCatalog.Entry? = null

    /**
     * Shared inset for section titles and notes, narrower at the bottom so the text sits close to
     * the group below it.
     */
    private fun pad(v: View, a: Activity) {
        v.setPadding(Tok.dp(a, 20), Tok.dp(a, 14), Tok.dp(a, 20), Tok.dp(a, 8))
    }


    /** Wallets (outside pickers), then the active wallet's accounts. */
    fun show(a: Activity, pick: Boolean = false, sheetCoin: ReceiveCatalog.Entry? = null, onChange: () -> Unit) {
        // Stored on the object before the session check, so every show call overwrites it, and a
        // call without a coin clears it for later renders.
        AccountSheet.sheetCoin = sheetCoin
        // With no open session the lock guard takes over and no sheet is built.
        if (!Session.isOpen()) { LockGuard.routeOver(a); return }
        val sheet = Sheet(
            a, a.getString(if (pick) R.string.acct_pick_title else R.string.acct_sheet_title),
            !pick)
        // Whether hidden accounts are listed; lives only as long as this sheet.
        val show = booleanArrayOf(false)
        // The lists live in their own column so render can clear and rebuild it without touching
        // the rest of the sheet.
        val holder = Kit.col(a); sheet.body.addView(holder)
        render(holder, a, pick, show, sheet, onChange)
        sheet.show()
    }

    private fun render(
        holder: LinearLayout, a: Activity, pick: Boolean,
        show: BooleanArray, sheet: Sheet, onChange: () -> Unit,
    ) {
        // Every re-render starts from an empty holder; without this the rows would be added twice.
        holder.removeAllViews()
        val activeW = Wallets.active(a)

        // ---- Wallets (not shown in pickers) ----------------------------------------------
        if (!pick) {
            val walletsTitle = Kit.section(a, a.getString(R.string.acct_wallets))
            pad(walletsTitle, a)
            holder.addView(walletsTitle)
            val groupRows = ArrayList<View>()
            for (w in Wallets.list(a)) {
                val isCur = w.id == activeW
                // Tapping the current wallet does nothing. A failed switch leaves the sheet open,
                // because toWallet has already shown its own message and returned false.
                val row = walletRow(a, w.id, isCur) { v ->
                    if (w.id != activeW && toWallet(a, w.id)) {
                        Fx.confirm(v); sheet.dismiss(); onChange()
                    }
                }
                row.addView(Kit.iconButton(a, R.drawable.ic_dots,
                    a.getString(R.string.wallet_more, Wallets.name(a, w.id)), Tok.MUTED) {
                    // Wallet menu changes dismiss the whole sheet and notify the caller instead of
                    // re-rendering in place.
                    walletMenu(a, w.id) { sheet.dismiss(); onChange() }
                })
                groupRows.add(row)
            }
            groupRows.add(Kit.settingsRow(a, R.drawable.ic_plus, a.getString(R.string.wallet_add),
                onClick = { sheet.dismiss(); addWallet(a) }))
            Kit.addGroup(holder, Kit.groupList(a, groupRows, pad = 56), 0)

            // ---- Subheader, then the current wallet's accounts below ---------------------
            val accountsTitle = Kit.section(a, a.getString(R.string.acct_in_wallet, Wallets.displayName(a, activeW)))
            pad(accountsTitle, a)
            holder.addView(accountsTitle)
        }

        // ---- Accounts of the current wallet (software walks the seed; hardware is the list the
        //      device reported) ------------------------------------------------------------
        val current = Prefs.accountIndex(a)
        val hw = Session.hw
        // A hardware session lists only the indices the device reported, sorted. A software wallet
        // lists 0 through maxIndex inclusive, so a maxIndex of 2 gives accounts 0, 1 and 2.
        val indices = hw?.accounts?.map { it.index }?.sorted()
            ?: (0..Prefs.maxIndex(a)).toList()
        // The current account is never counted, because it is listed even when flagged hidden.
        // This count decides whether the show/hide toggle appears and what it says.
        val hidden = indices.count { it != current && Prefs.accountHidden(a, it) }
        val rows = ArrayList<View>()
        for (account in indices) {
            // Hidden accounts are skipped unless the toggle is on, but the current account always
            // stays in the list.
            if (account != current && !show[0] && Prefs.accountHidden(a, account)) continue
            // Picking the current account only closes the sheet. Picking another account switches
            // to it first.
            rows.add(accountRow(a, activeW, account, account == current) { v ->
                if (account != current) { toAccount(a, account); Fx.confirm(v) }
                sheet.dismiss(); onChange()
            }.also { r ->
                r.addView(Kit.iconButton(a, R.drawable.ic_dots,
                    a.getString(R.string.acct_more, AccountNames.label(a, account)), Tok.MUTED) {
                    // Account menu changes re-render this same sheet, and the show flag survives
                    // because the array is passed along.
                    accountMenu(a, account) { render(holder, a, pick, show, sheet, onChange) }
                })
            })
        }
        rows.add(Kit.settingsRow(a, R.drawable.ic_plus, a.getString(R.string.acct_new),
            onClick = {
                if (Session.isHardware()) {
                    sheet.dismiss()
                    // QR-type hardware gets a message instead of a new account. Other hardware
                    // goes to the connect screen to add one.
                    if (HwVendor.isQr(Session.hw!!.vendor)) {
                        Snack.show(a, a.getString(R.string.hw_q_no_more_accounts))
                    } else {
                        HwConnectActivity.addAccount(a)
                    }
                } else {
                    // For software wallets the sheet closes only from newAddress's completion
                    // callback.
                    newAddress(a) { sheet.dismiss(); onChange() }
                }
            }))
        // The toggle row appears only when at least one account other than the current one is
        // hidden, and its label carries the count.
        if (hidden > 0) {
            rows.add(Kit.settingsRow(
                a, if (show[0]) R.drawable.ic_eye_off else R.drawable.ic_eye,
                a.getString(if (show[0]) R.string.acct_hide_hidden else R.string.acct_show_hidden, hidden),
                null, false,
            ) { show[0] = !show[0]; render(holder, a, pick, show, sheet, onChange) })
        }
        Kit.addGroup(holder, Kit.groupList(a, rows, pad = 60), 0)
        if (pick) {
            val note = Kit.text(a, a.getString(R.string.acct_pick_note), Tok.Type.BODY_S, Tok.MUTED)
            pad(note, a); holder.addView(note)
        }
    }

    /** One wallet row: state icon and display name. */
    private fun walletRow(a: Activity, id: Int, active: Boolean, onClick: (View) -> Unit): LinearLayout {
        val row = Kit.row(a)
        row.minimumHeight = Tok.dp(a, 56)
        row.setPadding(Tok.dp(a, 20), Tok.dp(a, 6), Tok.dp(a, 4), Tok.dp(a, 6))
        // The active checkmark takes precedence over the hardware and key icons. A missing vendor
        // is passed to isQr as an empty string.
        val icon = when {
            active -> R.drawable.ic_check
            Wallets.isHardware(a, id) -> if (HwVendor.isQr(Wallets.vendorOf(a, id) ?: "")) R.drawable.ic_scan else R.drawable.ic_usb
            else -> R.drawable.ic_key
        }
        row.addView(Kit.icon(a, icon, if (active) Tok.TEXT else Tok.MUTED))
        val label = Kit.text(a, Wallets.displayName(a, id), Tok.Type.BODY_L)
        row.addView(
            label,
            Kit.weight().apply { leftMargin = Tok.dp(a, 16) },
        )
        // Screen readers hear the wallet name, with the current marker appended for the active
        // wallet.
        row.contentDescription = Wallets.displayName(a, id) +
            if (active) ", " + a.getString(R.string.acct_current) else ""
        row.setBackgroundResource(R.drawable.row_bg)
        row.isClickable = true; row.isFocusable = true
        row.setOnClickListener { v -> Fx.tick(v); onClick(v) }
        return row
    }

    /**
     * Add another wallet: create or restore a seed, or connect a hardware wallet when
     * that is available.
     */
    fun addWallet(a: Activity) {
        val sheet = Sheet(a, a.getString(R.string.wallet_add))
        // The body text and the hardware row further down both depend on the same availability
        // check.
        sheet.note(
            a.getString(
                if (HwConnectActivity.available(a)) R.string.hw_wallet_add_body
                else R.string.wallet_add_body
            )
        )
        val rows = ArrayList<View>()
        rows.add(Kit.settingsRow(a, R.drawable.ic_plus, a.getString(R.string.choose_create),
            onClick = { sheet.dismiss(); a.startActivity(Intent(a, CeremonyActivity::class.java).putExtra("add_wallet", "create")) }))
        rows.add(Kit.settingsRow(a, R.drawable.ic_key, a.getString(R.string.choose_restore),
            onClick = { sheet.dismiss(); a.startActivity(Intent(a, CeremonyActivity::class.java).putExtra("add_wallet", "restore")) }))
        if (HwConnectActivity.available(a)) {
            rows.add(Kit.settingsRow(a, R.drawable.ic_usb, a.getString(R.string.hw_add_row),
                onClick = { sheet.dismiss(); a.startActivity(Intent(a, HwConnectActivity::class.java)) }))
        }
        Kit.addGroup(sheet.body, Kit.groupList(a, rows, pad = 56), 12)
        sheet.show()
    }

    /** Switch the signed-in wallet. Returns false (state intact) when it can't open.
     *  Software loads the seed; hardware opens the session for the device. */
    fun toWallet(a: Activity, id: Int): Boolean {
        // The new id is made active before the open calls, which are given no id. Each failure
        // path puts prevActive back, so a false return leaves the active wallet as it was.
        val prevActive = Wallets.active(a)
        Wallets.setActive(a, id)
        if (Wallets.isHardware(a, id)) {
            // A failed open rolls the active id back so the still-open session stays coherent.
            if (!Accounts.openHardware(a)) {
                Wallets.setActive(a, prevActive)
                Snack.show(a, a.getString(R.string.wallet_unreadable))
                return false
            }
            return true
        }
        // Any exception while loading the phrase counts the same as a missing one, and the wallet
        // is reported as unreadable.
        val m = try { Vault.loadMnemonic(a) } catch (_: Exception) { null }
        if (m == null) {
            Wallets.setActive(a, prevActive)
            Snack.show(a, a.getString(R.string.wallet_unreadable)); return false
        }
        Accounts.open(a, m, "")
        return true
    }

    /**
     * Rename / delete a wallet. Hardware wallets route to [HwWalletMenu]. Delete needs the
     * PIN when one is set. The last phrase wallet can't be deleted.
     */
    private fun walletMenu(a: Activity, id: Int, onRefresh: () -> Unit) {
        // Hardware wallets get their own menu, so everything below handles phrase wallets.
        if (Wallets.isHardware(a, id)) {
            HwWalletMenu.show(a, id, onRefresh); return
        }
        val sheet = Sheet(a, Wallets.name(a, id))
        val rows = ArrayList<View>()
        rows.add(Kit.settingsRow(a, R.drawable.ic_pen, a.getString(R.string.wallet_rename), null, false,
            onClick = {
                sheet.dismiss()
                AccountNames.ask(
                    a, a.getString(R.string.wallet_rename),
                    Wallets.list(a).firstOrNull { it.id == id }?.name ?: "",
                    Wallets.name(a, id),
                ) { name -> Wallets.rename(a, id, name); onRefresh() }
            }))
        // Delete is offered only while more than one phrase wallet exists. Otherwise the note
        // below explains why it is missing.
        if (Wallets.phraseWallets(a).size > 1) {
            rows.add(Kit.settingsRow(a, R.drawable.ic_wipe, a.getString(R.string.wallet_delete), null, false,
                Tok.DANGER,
                onClick = { sheet.dismiss(); deleteWallet(a, id, onRefresh) }))
        }
        Kit.addGroup(sheet.body, Kit.groupList(a, rows, pad = 56), 4)
        if (Wallets.phraseWallets(a).size <= 1) {
            sheet.note(a.getString(R.string.wallet_last_note), top = 10)
        }
        sheet.show()
    }

    private fun deleteWallet(a: Activity, id: Int, onRefresh: () -> Unit) {
        // The same guard is repeated here so the call is refused when only one phrase wallet
        // remains.
        if (Wallets.phraseWallets(a).size <= 1) return
        val label = Wallets.name(a, id)
        val sheet = Sheet(a, a.getString(R.string.wallet_delete_q, label))
        sheet.note(a.getString(R.string.wallet_delete_body, label), Tok.Type.BODY, Tok.MUTED)
        val field = Kit.field(a, label).apply {
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            contentDescription = a.getString(R.string.wallet_delete_type, label)
        }
        sheet.padded(field, 14)
        // The error line starts empty and hidden, and it is filled and shown only on a name
        // mismatch.
        val err = sheet.note("", Tok.Type.BODY_S, Tok.DANGER, 6)
        err.visibility = View.GONE

        fun doDelete() {
            // Whether the deleted wallet was active must be read before deleting, because
            // afterwards Wallets.active already returns a different id. That id is then opened
            // through toWallet. If Wallets.delete returns false, nothing is shown.
            val deletingActive = Wallets.active(a) == id
            if (Wallets.delete(a, id)) {
                if (deletingActive) { toWallet(a, Wallets.active(a)) }
                Snack.show(a, a.getString(R.string.wallet_deleted, label))
                onRefresh()
            }
        }
        sheet.foot(Kit.destructive(a, a.getString(R.string.wallet_delete)) {
            // The typed name must match exactly.
            val typed = field.text.toString().trim()
            if (typed != label) {
                err.text = a.getString(R.string.wallet_delete_type, label)
                err.visibility = View.VISIBLE; Fx.reject(err); return@destructive
            }
            sheet.dismiss()
            // The PIN is asked only when one is set, and the deletion then runs from the PIN
            // callback.
            if (PinLock.isSet(a)) PinCheck.ask(a, a.getString(R.string.wallet_delete),
                a.getString(R.string.wallet_delete_pin)) { doDelete() } else doDelete()
        }, 18)
        sheet.foot(Kit.textButton(a, a.getString(R.string.cancel), Tok.TEXT) { sheet.dismiss() }, 4, 48)
        sheet.show()
    }

    // ----- Account rows -------------------------------------------------------------------

    private fun accountRow(a: Activity, activeW: Int, account: Long, current: Boolean, onClick: (View) -> Unit): LinearLayout {
        val row = Kit.row(a)
        row.minimumHeight = Tok.dp(a, 64)
        row.setPadding(Tok.dp(a, 20), Tok.dp(a, 8), Tok.dp(a, 4), Tok.dp(a, 8))

        // addr is the session's own address for the account and is used for the holdings lookup.
        // shown may instead be the sheet coin's address. Both fall back to "" on failure.
        val addr = try { Session.addressAt(account) } catch (e: Exception) { "" }
        val shown = addressFor(a, account) // the sheet coin's address when one is set

        row.addView(
            Kit.monogram(a, AccountNames.label(a, account)).apply {
                // The current account's monogram is drawn inverted so it stands out in the list.
                if (current) background = Kit.rounded(Tok.TEXT, Tok.dpf(a, 10f))
                if (current && this is TextView) setTextColor(Tok.INK)
            },
        )

        val mid = Kit.col(a).apply {
            addView(Kit.text(a, AccountNames.label(a, account), Tok.Type.BODY_L).apply { maxLines = 2 })
            addView(
                Kit.text(a, Kit.short(shown, 6, 4), Tok.Type.MONO_S, Tok.MUTED),
                Kit.matchWrap(2, a),
            )
        }
        row.addView(mid, Kit.weight().apply { leftMargin = Tok.dp(a, 12) })

        // First holding for this account, or null when it couldn't be read.
        val holding = try { Holdings.allFor(a, addr, scopeFor(a, activeW, account)).firstOrNull() }
            catch (_: Exception) { null }
        // An unread holding shows the not-read text even when balances are hidden. Otherwise
        // hidden balances show bullets, and visible ones show the amount and ticker.
        val square = when {
            holding == null -> a.getString(R.string.home_not_read)
            UiPrefs.hideBalances(a) -> "••••"
            else -> holding.amount + " " + holding.ticker
        }
        val total = Kit.amount(
            a, square,
            Tok.Type.BODY_S, color = if (holding != null) Tok.MUTED else Tok.DIM,
        )
        row.addView(total, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = Tok.dp(a, 8) })

        // The spoken description swaps the bullets for a hidden-balance phrase. The current marker
        // is null for other accounts and is dropped by filterNotNull.
        row.contentDescription = listOf(
            AccountNames.label(a, account), shown,
            if (current) a.getString(R.string.acct_current) else null,
            if (square == "••••") a.getString(R.string.balance_hidden_desc) else square,
        ).filterNotNull().joinToString(", ")
        row.setBackgroundResource(R.drawable.row_bg)
        row.isClickable = true; row.isFocusable = true
        row.setOnClickListener { v -> Fx.tick(v); onClick(v) }
        return row
    }

    /**
     * Rename, copy the address of, or hide one of this wallet's accounts.
     */
    private fun accountMenu(a: Activity, account: Long, onRefresh: () -> Unit) {
        val sheet = Sheet(a, AccountNames.label(a, account))
        // The account's address, shown beside its name.
        val shown = try { Session.addressAt(account) } catch (e: Exception) { "" }
        sheet.note(shown, Tok.Type.MONO_S, top = 0)

        // The hidden flag is read once when the menu opens, and the toggle writes its opposite.
        val hidden = Prefs.accountHidden(a, account)
        val rows = ArrayList<View>()
        rows.add(Kit.settingsRow(a, R.drawable.ic_pen, a.getString(R.string.book_rename), null, false,
            onClick = {
                sheet.dismiss()
                AccountNames.rename(a, account, onRefresh)
            }))
        rows.add(Kit.settingsRow(a, R.drawable.ic_copy, a.getString(R.string.copy_address), null, false,
            onClick = { v -> Clip.copy(a, "address", shown, v); Snack.show(a, a.getString(R.string.address_copied)) }))
        // The open account can't be hidden, only unhidden if it already is.
        if (account != Prefs.accountIndex(a) || hidden) {
            rows.add(Kit.settingsRow(
                a, if (hidden) R.drawable.ic_eye else R.drawable.ic_eye_off,
                a.getString(if (hidden) R.string.acct_unhide else R.string.acct_hide),
                null, false,
            ) {
                Prefs.setAccountHidden(a, account, !hidden)
                sheet.dismiss(); onRefresh()
            })
        }
        Kit.addGroup(sheet.body, Kit.groupList(a, rows, pad = 56), 12)
        // The hiding note is shown under the rows whether or not the hide row is offered.
        sheet.note(a.getString(R.string.acct_hide_note), top = 10)
        sheet.show()
    }

    // ----- Actions ---------------------------------------------------------------------

    /** Add a named account at the next index. */
    fun newAddress(a: Activity, onDone: () -> Unit) {
        // The new index is maxIndex + 1, and the suggested label uses next + 2. With maxIndex 2,
        // the account gets index 3 and the default label is numbered 4, a one-based count.
        val next = Prefs.maxIndex(a)
        AccountNames.ask(
            a, a.getString(R.string.acct_new_title), "",
            a.getString(R.string.account_n, next + 2),
        ) { label ->
            val account = next + 1
            // Nothing is written until the naming callback runs. A blank label stores no custom
            // label.
            Prefs.setMaxIndex(a, account)
            if (label.isNotBlank()) Prefs.setAccountLabel(a, account, label)
            toAccount(a, account)
            Snack.show(a, a.getString(R.string.acct_new_done, AccountNames.label(a, account)))
            onDone()
        }
    }

    /**
     * The order matters: the preference is written, the session is switched, and only then is the
     * switched session's address stored.
     */
    fun toAccount(a: Activity, account: Long) {
        Prefs.setAccountIndex(a, account)
        Session.switch_(account)
        Prefs.setAddress(a, Session.address!!)
    }

    private fun scopeFor(a: Activity, activeW: Int, account: Long) =
        Accounts.scopeFor(a, account)

    /** The sheet coin's address at an account, or the session's own address when no coin is set. */
    private fun addressFor(a: Activity, account: Long): String {
        // With no sheet coin this returns the session's address at that index, or "" if that
        // lookup throws.
        val coin = sheetCoin ?: return try { Session.addressAt(account) } catch (e: Exception) { "" }
        val prev = Session.index // switch back so later calls see the session's own account
        return try {
            // coin.addr reads whichever account the session currently holds, so the session is
            // pointed at the target first. For example, a session on account 0 rendering account 2
            // switches to 2, reads the address and switches back to 0 in finally, even when the
            // read fails. An error while switching back is ignored.
            Session.switch_(account); coin.addr(a)
        } catch (_: Exception) { "" } finally {
            try { Session.switch_(prev) } catch (_: Exception) {}
        }
    }
}
