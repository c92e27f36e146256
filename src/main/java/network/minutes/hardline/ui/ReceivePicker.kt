package network.minutes.hardline.ui

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import network.minutes.hardline.R
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Tok

/** Search boxes for the pickers, and the text watcher they and the forms share. */
object ReceivePicker {
    /** A rounded box with a search icon and its field: the box to place, the field to read. */
    fun searchField(a: Activity, hint: String): Pair<View, EditText> {
        val field = Kit.field(a, hint).apply { background = null; setSingleLine(true) }
        field.contentDescription = hint
        val box = Kit.row(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = Kit.rounded(Tok.RAISED, Tok.dpf(a, Tok.RADIUS.toFloat()))
            setPadding(Tok.dp(a, 12), 0, 0, 0)
            addView(Kit.icon(a, R.drawable.ic_search, Tok.MUTED, 20))
            addView(field, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        return box to field
    }

    /** A watcher that hands on the text after each change. */
    fun watch(after: (String) -> Unit): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, n: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) { after(s?.toString() ?: "") }
    }
}
