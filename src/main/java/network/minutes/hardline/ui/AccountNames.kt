package network.minutes.hardline.ui

import android.app.Activity
import android.content.Context
import android.text.InputType
import network.minutes.hardline.R
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Wallets
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

/** Account naming: a user-given label per account, or a default numbered name. */
object AccountNames {

    /** The account's user-given label, or its default name when none is set. */
    fun label(c: Context, account: Long): String {
        // A blank or whitespace-only stored label counts as unset and falls back to the default
        // name.
        val given = Prefs.accountLabel(c, account)
        return given.ifBlank {
            // Account indices start at 0, so the numbered name shows index plus one; account 2 is
            // formatted with 3.
            if (account == 0L) c.getString(R.string.account_main_short)
            else c.getString(R.string.account_n, account + 1)
        }
    }

    /** Same as [label]. */
    fun name(c: Context, account: Long): String = label(c, account)

    /** The home screen title: the wallet's display name, plus the account's label
     *  unless it is the first account and has no label of its own. */
    fun title(c: Context): String {
        val acct = Prefs.accountIndex(c)
        val w = Wallets.displayName(c, Wallets.active(c))
        // This checks the raw stored label, so a first account with only its default name shows
        // just the wallet name.
        return if (acct == 0L && Prefs.accountLabel(c, 0L).isBlank()) w
               else "$w · ${label(c, acct)}"
    }

    /** Free-text rename for [account], then [onDone] (the caller refreshes its label). */
    fun rename(a: Activity, account: Long, onDone: () -> Unit) =
        ask(a, a.getString(R.string.account_rename),
            Prefs.accountLabel(a, account), label(a, account)) { entered ->
            Prefs.setAccountLabel(a, account, entered)
            onDone()
        }

    /** The shared sheet form: a titled single-line field pre-filled with [current], Save/Cancel.
     *  Hands the input back unchanged on Save. */
    fun ask(a: Activity, title: String, current: String, hint: String, onSave: (String) -> Unit) {
        val sheet = Sheet(a, title)
        val field = Kit.field(a, hint).apply {
            setText(current); setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            contentDescription = title
        }
        sheet.padded(field, topMargin = 4)
        sheet.note(a.getString(R.string.account_rename_note), top = 8)
        sheet.foot(Kit.primary(a, a.getString(R.string.save)) {
            // The sheet closes before onSave runs. The text is passed untrimmed, so saving a blank
            // name in rename makes label fall back to the default.
            sheet.dismiss(); onSave(field.text.toString())
        }, top = 16)
        sheet.foot(Kit.textButton(a, a.getString(R.string.cancel), Tok.MUTED) { sheet.dismiss() },
            4, 48)
        sheet.show(); field.requestFocus()
    }
}
