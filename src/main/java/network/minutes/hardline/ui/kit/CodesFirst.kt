package network.minutes.hardline.ui.kit

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.widget.Button
import network.minutes.hardline.R
import network.minutes.hardline.store.EchoStreak

/**
 * The "start on codes" preference, and the prompt that asks for it.
 */
object CodesFirst {

    /**
     * Asks before turning the preference on. [onChanged] runs after it has
     * been turned on.
     */
    fun prompt(a: Activity, onChanged: (() -> Unit)?) {
        Sheet.confirm(
            a,
            a.getString(R.string.c36_prompt_t),
            a.getString(R.string.c36_prompt_b),
            a.getString(R.string.c36_use_codes),
            cancel = a.getString(R.string.c36_keep_calls),
            onCancel = { EchoStreak.noteDeclined(a) },
            reverse = true,
        ) {
            // Turned on only when the user confirms.
            EchoStreak.setCodesFirst(a, true)
            Snack.show(a, a.getString(R.string.c36_codes_on), Snack.Kind.NEUTRAL)
            // Runs only on confirm, after the preference is saved and the snack shown. Denying
            // only notes the decline.
            onChanged?.invoke()
        }
    }

    /** Whether to start on the code display. */
    fun on(c: Context): Boolean = EchoStreak.codesFirst(c)

    /**
     * Styles lead as the primary button and second as the secondary one.
     */
    fun lead(lead: Button, second: Button) {
        lead.setBackgroundResource(R.drawable.btn_primary)
        lead.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(Tok.DIM, Tok.INK)))
        second.setBackgroundResource(R.drawable.btn_secondary)
        second.setTextColor(Tok.TEXT)
    }
}
