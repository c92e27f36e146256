/*
 * A single list view is rebuilt by render from AddressBook.list whenever the search text changes
 * or a sheet adds, edits or removes an entry. addSheet and editSheet each build a Sheet, write
 * through AddressBook and then call render. The search query is kept in a field so that each
 * redraw filters with the latest text.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.store.AddressBook
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Qr
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

// The address book: saved payees of every network, searchable; add one (its network is the one
// whose address rules it passes, so an invalid address is refused), open one to rename it, set
// its memo or tag, copy or show it as a QR, or remove it. The send screen's recipient picker
// lists the same entries for its network.
class AddressBookActivity : Activity() {

    private lateinit var list: LinearLayout
    private var query = ""

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // When LockGuard.bounced returns true, nothing is built, so list is never assigned.
        if (LockGuard.bounced(this)) return
        val body = Page.build(this, getString(R.string.book_title))
        val (box, field) = ReceivePicker.searchField(this, "Search saved addresses")
        body.addView(box, Kit.matchWrap(8, this).apply { leftMargin = Tok.dp(this@AddressBookActivity, 16); rightMargin = Tok.dp(this@AddressBookActivity, 16) })
        // Each text change stores the query and redraws the whole list.
        field.addTextChangedListener(ReceivePicker.watch { query = it; render() })
        Kit.addGroup(body, Kit.groupList(this, listOf(Kit.settingsRow(this, R.drawable.ic_plus,
            getString(R.string.book_add), chevron = false) { addSheet() }), 56), 12)
        list = Kit.col(this)
        body.addView(list)
        render()
    }

    private fun render() {
        // The list is cleared first so each render starts from an empty container.
        list.removeAllViews()
        val all = AddressBook.list(this)
        // An empty book shows the empty state whatever the query is.
        if (all.isEmpty()) {
            list.addView(Kit.empty(this, R.drawable.ic_pen, getString(R.string.book_empty_title),
                getString(R.string.book_empty_body), null, null))
            return
        }
        val q = query.trim()
        // Matching ignores case and looks in both the label and the address. For example, "ab"
        // matches a label "Abby" and an address containing "AB".
        val rows = all.filter { q.isEmpty() || it.label.contains(q, true) || it.address.contains(q, true) }
            .map { r -> RecipientPicker.recipientRow(this, r) { editSheet(r) } }
        // Entries exist but none match the query, so a no-match line is shown in place of the
        // group.
        if (rows.isEmpty()) list.addView(Kit.text(this, getString(R.string.activity_nomatch_title), Tok.Type.BODY, Tok.MUTED)
            .apply { setPadding(Tok.dp(this@AddressBookActivity, 20), Tok.dp(this@AddressBookActivity, 24), 0, 0) })
        else Kit.addGroup(list, Kit.groupList(this, rows, 60), 12)
    }

    /** Name and address; the address must pass one network's rules and not be saved already. */
    private fun addSheet() {
        val sheet = Sheet(this, getString(R.string.book_add))
        val name = sheet.padded(Kit.field(this, getString(R.string.book_name_hint)).apply {
            isSingleLine = true; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }, 4)
        val addr = sheet.padded(Kit.field(this, getString(R.string.book_address_hint), mono = true).apply { isSingleLine = true }, 12)
        val err = sheet.error()
        // A taken name is pointed out once; the second tap saves anyway, as HistoryUi's save does.
        var warned = false
        sheet.foot(Kit.primary(this, getString(R.string.save)) {
            val address = addr.text.toString().trim()
            val label = name.text.toString().trim()
            // The family is the first one in FAMILIES whose rules accept the address, so the order
            // of FAMILIES decides which family an address gets when it passes more than one.
            val family = AddressBook.FAMILIES.firstOrNull { RecipientPicker.validAddress(it, address) }
            when {
                family == null -> { Kit.fieldError(addr, err, getString(R.string.book_bad_address)); Fx.reject(addr) }
                // Duplicates are checked within the address's family only.
                AddressBook.has(this, address, family) -> Kit.fieldError(addr, err, getString(R.string.book_already))
                // Only a non-empty name is checked against taken names.
                label.isNotEmpty() && !warned && AddressBook.labelTaken(this, label) -> {
                    Kit.fieldCaution(name, err, getString(R.string.book_name_taken)); warned = true
                }
                else -> {
                    // The label may be empty; editSheet then titles the entry as unnamed.
                    AddressBook.add(this, AddressBook.R(label, address, family))
                    sheet.dismiss()
                    Snack.show(this, getString(R.string.book_saved), Snack.Kind.SUCCESS)
                    render()
                }
            }
        }, 20)
        sheet.foot(Kit.textButton(this, getString(R.string.cancel), Tok.MUTED) { sheet.dismiss() }, 4, 48)
        sheet.show()
        // Focus goes to the name field, since it comes first on the sheet.
        name.requestFocus()
    }

    /** One entry: its QR and address, its name and memo to change, copy, remove. */
    private fun editSheet(r: AddressBook.R) {
        val sheet = Sheet(this, r.label.ifBlank { getString(R.string.book_unnamed) })
        // The image is 180dp plus 10dp of padding on each side, so its layout size is 200dp.
        val size = Tok.dp(this, 180)
        sheet.body.addView(ImageView(this).apply {
            setImageBitmap(Qr.bitmap(r.address, size))
            setBackgroundResource(R.drawable.qr_card)
            val p = Tok.dp(this@AddressBookActivity, 10); setPadding(p, p, p, p)
            contentDescription = getString(R.string.book_qr_desc)
        }, LinearLayout.LayoutParams(size + Tok.dp(this, 20), size + Tok.dp(this, 20)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        Kit.fitAddress(sheet.padded(Kit.text(this, "", Tok.Type.MONO_S).apply { setTextIsSelectable(true) }, 12), r.address)
        val name = sheet.padded(Kit.field(this, getString(R.string.book_name_hint)).apply { isSingleLine = true; setText(r.label) }, 16)
        // memoField returns null for a family with no memo, and then no memo field is added to the
        // sheet.
        val memo = RecipientPicker.memoField(this, r.family, r.memo)?.also { sheet.padded(it, 12) }
        val err = sheet.error()
        Kit.addGroup(sheet.body, Kit.groupList(this, listOf(
            Kit.settingsRow(this, R.drawable.ic_copy, getString(R.string.copy_address), chevron = false) {
                Clip.copy(this, "address", r.address); Snack.show(this, getString(R.string.address_copied))
            },
            Kit.settingsRow(this, R.drawable.ic_wipe, getString(R.string.book_remove), chevron = false, labelColor = Tok.DANGER_TEXT) {
                // The confirmation names the entry by its label, or by its address when it has
                // none.
                Sheet.confirm(this, getString(R.string.book_remove_q), getString(R.string.book_remove_body, r.label.ifBlank { r.address }),
                    getString(R.string.book_remove), destructive = true) {
                    // Removal is keyed by address and family, the same pair that has and add use.
                    AddressBook.remove(this, r.address, r.family)
                    sheet.dismiss()
                    render()
                }
            }), 56), 16)
        sheet.foot(Kit.primary(this, getString(R.string.save)) { v -> onRecordSaveClick(r, name, err, this, sheet, memo, v) }, 20)
        sheet.foot(Kit.textButton(this, getString(R.string.cancel), Tok.MUTED) { sheet.dismiss() }, 4, 48)
        sheet.show()
    }

    /**
     * a is this activity. The name and memo fields come from the sheet editSheet built.
     */
    private fun onRecordSaveClick(r: AddressBook.R, name: EditText, err: TextView, a: AddressBookActivity, sheet: Sheet, memo: EditText?, v: View) {
        // A memo the network can't carry keeps the sheet open; nothing is changed.
        val cleaned = if (memo == null) "" else AddressBook.cleanMemo(r.family, memo.text.toString())
        // The error and the reject effect target the save button v, not a field.
        if (cleaned == null) { Kit.fieldError(memo, err, getString(R.string.c21_book_memo_bad)); Fx.reject(v); return }
        // The name goes to rename untrimmed and is renamed before the memo is set. When there is
        // no memo field, only the name is changed.
        AddressBook.rename(a, r.address, r.family, name.text.toString())
        if (memo != null) AddressBook.setMemo(a, r.address, r.family, cleaned)
        sheet.dismiss()
        Snack.show(a, getString(R.string.book_saved), Snack.Kind.SUCCESS)
        // The list is redrawn so the new name and memo show at once.
        a.render()
    }
}
