package network.minutes.hardline.ui

import android.app.Activity
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import network.minutes.hardline.R
import network.minutes.hardline.hlp.AcctChains
import network.minutes.hardline.hlp.Bch
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.Midnight
import network.minutes.hardline.hlp.Nano
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.store.AddressBook
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

/**
 * The address-book picker. Only saved addresses of the same family as the send are offered,
 * so a send cannot be filled with an address of the wrong kind.
 */
object RecipientPicker {

    /**
     * The address family of a payment kind. [SendKind.ACCT] and [SendKind.SOON] have no single
     * family, so they return `null`.
     */
    fun familyOf(kind: SendKind): String? = when (kind) {
        SendKind.NATIVE, SendKind.ERC20, SendKind.USDC_COMPACT -> "evm"
        SendKind.BTC_UTXO   -> "btc"
        SendKind.ADA_UTXO   -> "ada"
        SendKind.LTC_UTXO   -> "ltc"
        SendKind.DOGE_UTXO  -> "doge"
        SendKind.SOL_NATIVE, SendKind.SOL_USDC -> "sol"
        SendKind.XRP_NATIVE -> "xrp"
        SendKind.TRX_NATIVE, SendKind.TRX_USDT -> "trx"
        SendKind.BCH_UTXO   -> "bch"
        SendKind.NANO       -> "xno"
        SendKind.MIDNIGHT   -> "night"
        SendKind.ACCT, SendKind.SOON -> null
    }

    /**
     * The address family of a send item. An [SendKind.ACCT] item carries its chain, so its
     * family is that chain's tag; every other kind goes through [familyOf].
     */
    fun familyOf(item: SendItem): String? =
        if (item.kind == SendKind.ACCT)
            /**
             * An unknown chain code gives a null family, the same as a kind with no family.
             */
            AcctChains.Chain.ofCode(item.chainCode)?.tag
        else familyOf(item.kind)

    /** Asks for a name only; no memo field is shown. */
    fun promptLabel(a: Activity, title: String, address: String, onSave: (String) -> Unit) {
        // With no family, no memo field is built and the memo is always "", so dropping it loses
        // nothing.
        promptLabel(a, title, address, null) { label, _ -> onSave(label) }
    }

    /**
     * Asks for a name, and for a memo when [family] has one, before the address is saved.
     * The sheet stays open when the memo is rejected, and closes only on a successful save.
     */
    fun promptLabel(
        a: Activity, title: String, address: String,
        family: String?, memo: String = "", onSave: (label: String, memo: String) -> Unit,
    ) {
        val sheet = Sheet(a, title)
        Kit.fitAddress(sheet.padded(Kit.text(a, "", Tok.Type.MONO_S), 4), address)
        val input = Kit.field(a, "Name, optional").apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            contentDescription = "Recipient name"
        }
        sheet.padded(input, 16)
        // A memo field appears only when a family is given and that family has a memo kind.
        val memoField = family?.let { memoField(a, it, memo) }
        if (memoField != null) sheet.padded(memoField, 12)
        val error = sheet.error()
        sheet.foot(
            Kit.primary(a, "Save") {
                // An empty memo is saved when no memo field is shown. Otherwise cleanMemo returns
                // null to reject the memo, and the sheet then stays open.
                val cleaned = if (memoField == null || family == null) ""
                    else AddressBook.cleanMemo(family, memoField.text.toString())
                if (cleaned == null) {
                    Kit.fieldError(
                        memoField, error, a.getString(R.string.c21_book_memo_bad),
                    )
                    // A null result only comes from the cleanMemo branch, which runs only when
                    // memoField is non-null, so the assertion holds.
                    Fx.shake(memoField!!)
                } else {
                    // The sheet closes only on this path, after the memo has been accepted.
                    sheet.dismiss()
                    onSave(input.text.toString(), cleaned)
                }
            },
            20,
        )
        sheet.foot(Kit.textButton(a, "Cancel", Tok.MUTED) { sheet.dismiss() }, 4, 48)
        sheet.show()
        // The name field gets focus once the sheet is shown.
        input.requestFocus()
    }

    /** The memo input for [family], or `null` when the family has no memo. */
    fun memoField(a: Activity, family: String, value: String = ""): EditText? {
        // memoHint is null exactly when the family has no memo kind, so no field is built for it.
        val hint = memoHint(a, family) ?: return null
        return Kit.field(
            a, hint,
            inputType = if (AddressBook.memoKind(family) == AddressBook.MemoKind.XRP_TAG)
                InputType.TYPE_CLASS_NUMBER
            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
        ).apply {
            isSingleLine = true
            setText(value)
            contentDescription = hint
        }
    }

    /** The memo field's hint, or `null` for a family with no memo. */
    fun memoHint(a: Activity, family: String): String? =
        when (AddressBook.memoKind(family) ?: return null) {
            AddressBook.MemoKind.XRP_TAG -> a.getString(R.string.c21_book_tag_hint)
            AddressBook.MemoKind.MEMO -> a.getString(R.string.c21_book_memo_hint)
            AddressBook.MemoKind.TON_COMMENT -> a.getString(R.string.c21_book_comment_hint)
        }

    /**
     * Families not listed here get a generic phrase, so the "Only … addresses" note still reads.
     */
    fun familyName(family: String): String = when (family) {
        "evm"   -> "an Ethereum-style"
        "btc"   -> "a Bitcoin"
        "ada"   -> "a Cardano"
        "ltc"   -> "a Litecoin"
        "doge"  -> "a Dogecoin"
        "bch"   -> "a Bitcoin Cash"
        "sol"   -> "a Solana"
        "ton"   -> "a TON"
        "xrp"   -> "an XRP Ledger"
        "xlm"   -> "a Stellar"
        "trx"   -> "a Tron"
        "xno"   -> "a Nano"
        "xtz"   -> "a Tezos"
        "atom"  -> "a Cosmos Hub"
        "near"  -> "a NEAR"
        "night" -> "a Midnight"
        else -> "this network's"
    }

    fun validAddress(family: String, addr: String): Boolean {
        // Surrounding spaces are ignored. A blank address is never valid, whatever the family.
        val a = addr.trim()
        if (a.isEmpty()) return false
        return when (family) {
            "evm"   -> Hlp.isValidEvm(a)
            "btc"   -> BtcSendActivity.plausibleAddress(a)
            "ada"   -> CardanoSendActivity.plausibleAddress(a)
            "ltc"   -> LitecoinSendActivity.plausibleAddress(a)
            "doge"  -> DogecoinSendActivity.plausibleAddress(a)
            "bch"   -> Bch.payeeProblem(a) == null
            "sol"   -> SolanaSendActivity.plausibleAddress(a)
            "xrp"   -> XrpSendActivity.plausibleAddress(a)
            "trx"   -> TronSendActivity.plausibleAddress(a)
            // A Nano address must decode and must not be the burn address.
            "xno"   -> Nano.pubOf(a)?.let { !Nano.isBurn(it) } ?: false
            "night" -> Midnight.payeeProblem(a) == null
            // Any other family is checked by the account chain with that tag, if there is one.
            else -> AcctChains.Chain.ofTag(family)?.let {
                // A parse that throws counts as invalid. An unknown tag also gives false, through
                // the elvis below.
                try {
                    AcctChains.parsePayee(it, a) != null
                } catch (e: Exception) {
                    false
                }
            } ?: false
        }
    }

    /** The memo line shown under a saved recipient, or `null` when it has no memo. */
    fun memoLine(a: Activity, r: AddressBook.R): String? {
        // A blank memo shows no line, even for a family that has a memo kind.
        if (r.memo.isBlank()) return null
        return when (AddressBook.memoKind(r.family)) {
            AddressBook.MemoKind.XRP_TAG -> a.getString(R.string.c21_book_tag_line, r.memo)
            AddressBook.MemoKind.MEMO -> a.getString(R.string.c21_book_memo_line, r.memo)
            AddressBook.MemoKind.TON_COMMENT -> a.getString(R.string.c21_book_comment_line, r.memo)
            null -> null
        }
    }

    /** The memo field's title, or `null` for a family with no memo. */
    fun memoTitle(a: Activity, family: String): String? = when (AddressBook.memoKind(family) ?: return null) {
        AddressBook.MemoKind.XRP_TAG -> a.getString(R.string.c21_book_tag_t)
        AddressBook.MemoKind.MEMO -> a.getString(R.string.c21_book_memo_t)
        AddressBook.MemoKind.TON_COMMENT -> a.getString(R.string.c21_book_comment_t)
    }

    /** One saved recipient as a tappable row. */
    fun recipientRow(a: Activity, r: AddressBook.R, onTap: () -> Unit): LinearLayout {
        val row = Kit.row(a)
        row.minimumHeight = Tok.dp(a, 56)
        row.setPadding(Tok.dp(a, 20), Tok.dp(a, 8), Tok.dp(a, 20), Tok.dp(a, 8))
        // A blank label shows "#" as its monogram.
        row.addView(Kit.monogram(a, r.label.ifBlank { "#" }))
        val col = Kit.col(a)
        val name = Kit.text(
            a,
            r.label.ifBlank { "Unnamed" },
            Tok.Type.BODY_L,
        ).apply { maxLines = 1 }
        col.addView(name)
        col.addView(
            Kit.text(a, Kit.short(r.address, 10, 6), Tok.Type.MONO_S, Tok.MUTED),
            Kit.matchWrap(2, a),
        )
        val line = memoLine(a, r)
        if (line != null) {
            col.addView(
                Kit.text(a, line, Tok.Type.BODY_S, Tok.MUTED).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
                Kit.matchWrap(2, a),
            )
        }
        row.addView(col, Kit.weight().apply { leftMargin = Tok.dp(a, 12) })
        // The memo line, when there is one, is added to the spoken description.
        row.contentDescription = r.label + ", " + r.address + (line?.let { ", $it" } ?: "")
        row.setBackgroundResource(R.drawable.row_bg)
        row.setOnClickListener { Fx.tick(it); onTap() }
        return row
    }

    /**
     * The saved recipients of [family]. When [currentPayee] is a valid address that is not saved
     * yet, a row to save it is offered as well.
     */
    fun show(a: Activity, family: String, currentPayee: String, onPick: (String) -> Unit) {
        val sheet = Sheet(a, "Saved recipients", true)
        val list = Kit.col(a)

        sheet.panel.addView(
            Kit.text(a,
                "Only ${familyName(family)} addresses are shown here, so a send cannot go " +
                    "to the wrong kind of address.",
                Tok.Type.BODY_S, Tok.MUTED,
            ),
            2,
            Kit.matchWrap(0, a).also { it.leftMargin = Tok.dp(a, 20); it.rightMargin = Tok.dp(a, 20) },
        )

        val (searchField, search) = ReceivePicker.searchField(a, "Search saved recipients")
        sheet.panel.addView(
            searchField, 3,
            Kit.matchWrap(12, a).also { it.leftMargin = Tok.dp(a, 20); it.rightMargin = Tok.dp(a, 20) },
        )

        // This is decided once, when the sheet opens. The save row is offered only for a valid
        // address that is not already saved under this family.
        val validPayee = validAddress(family, currentPayee) && !AddressBook.has(a, currentPayee, family)
        // The row hides itself once the address has been saved.
        lateinit var addRow: LinearLayout
        addRow = Kit.settingsRow(a, R.drawable.ic_plus, "Save this recipient", chevron = false) {
            // The trimmed address is what gets saved, matching what validAddress checked.
            promptLabel(a, "Save recipient", currentPayee.trim(), family) { label, memo ->
                AddressBook.add(a, AddressBook.R(label, currentPayee.trim(), family, memo = memo))
                Toast.makeText(a, "Recipient saved", Toast.LENGTH_SHORT).show()
                addRow.visibility = View.GONE
                // Re-rendering with the current search text shows the new entry under the active
                // filter.
                render(a, sheet, list, family, search.text.toString(), onPick)
            }
        }
        // Index 4 puts the row below the family note at 2 and the search field at 3.
        if (validPayee) sheet.panel.addView(addRow, 4)

        sheet.body.addView(list)
        // Every change to the search text rebuilds the list from the address book.
        search.addTextChangedListener(ReceivePicker.watch { query ->
            render(a, sheet, list, family, query, onPick)
        })
        render(a, sheet, list, family, "", onPick)
        sheet.show()
    }

    /** Fills [list] with the saved recipients of [family] that match [query]. */
    private fun render(
        activity: Activity, sheet: Sheet, list: LinearLayout,
        family: String, query: String, onPick: (String) -> Unit,
    ) {
        // The list is cleared first, so repeated renders never stack duplicate rows.
        list.removeAllViews()
        // Matching ignores case and checks both label and address. An empty query matches every
        // entry.
        val q = query.trim().lowercase()
        val entries = AddressBook.listFor(activity, family).filter { e ->
            q.isEmpty() || e.label.lowercase().contains(q) || e.address.lowercase().contains(q)
        }
        if (entries.isEmpty()) {
            // The book is read again to tell an empty book apart from a query that matches
            // nothing.
            val empty = AddressBook.listFor(activity, family).isEmpty()
            list.addView(
                Kit.text(
                    activity,
                    if (empty)
                        "No saved recipients yet. Save one after a send, or save the address " +
                            "you typed."
                    else
                        "No saved recipient matches that.",
                    Tok.Type.BODY,
                    Tok.MUTED,
                ).apply {
                    setPadding(Tok.dp(activity, 20), Tok.dp(activity, 24), Tok.dp(activity, 20), 0)
                },
            )
            return
        }
        val rows = entries.map { e ->
            recipientRow(activity, e) {
                // A saved address is checked again when tapped. If it fails, the sheet stays open
                // and nothing is picked.
                if (!validAddress(family, e.address)) {
                    Toast.makeText(
                        activity, "That saved address is not valid for this network", Toast.LENGTH_LONG,
                    ).show()
                } else {
                    sheet.dismiss()
                    onPick(e.address)
                }
            }.apply {
                // A long press offers to remove the entry.
                setOnLongClickListener {
                    Sheet.confirm(
                        activity, "Remove this recipient?",
                        e.label.ifBlank { "Unnamed" } + "\n" + e.address,
                        "Remove", true, "Keep",
                    ) {
                        AddressBook.remove(activity, e.address, family)
                        // After a removal the list is rebuilt with the same query, so the filter
                        // is kept.
                        render(activity, sheet, list, family, query, onPick)
                    }
                    // Returning true consumes the long press, so the row's tap action does not
                    // also run.
                    true
                }
            }
        }
        Kit.addGroup(list, Kit.groupList(activity, rows, 60), 8)
    }
}
