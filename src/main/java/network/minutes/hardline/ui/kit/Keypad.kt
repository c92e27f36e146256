package network.minutes.hardline.ui.kit

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.widget.GridLayout
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.ui.Fx

/**
 * The on-screen keypad for amounts: 1-9, the decimal point, 0 and backspace ("⌫"). Each key
 * hands its label to [onKey]; [apply] is the one rule for what a key does to an amount.
 */
@SuppressLint("ViewConstructor")
class Keypad(c: Context, mode: Mode, private val onKey: (String) -> Unit) : GridLayout(c) {

    enum class Mode { AMOUNT }

    init {
        columnCount = 3
        val keys = when (mode) { Mode.AMOUNT -> listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0", BACK) }
        for (k in keys) addView(TextView(c).apply {
            text = k
            gravity = Gravity.CENTER
            Tok.style(this, Tok.Type.TITLE, Tok.TEXT)
            contentDescription = if (k == BACK) "Delete" else k
            minHeight = Tok.dp(c, 56)
            setBackgroundResource(R.drawable.key_bg)
            setOnClickListener { v -> Fx.key(v); onKey(k) }
        }, LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f)).apply { width = 0 })
    }

    companion object {
        const val BACK = "\u232B"

        /**
         * The amount after [key], or null when the key is refused: a second point, a digit past
         * [decimals] places, or a point where the amount takes no decimals. A leading zero is
         * replaced by the next digit.
         */
        fun apply(text: String, key: String, decimals: Int): String? = when {
            key == BACK -> text.dropLast(1)
            key == "." -> if (text.contains('.') || decimals <= 0) null else if (text.isEmpty()) "0." else "$text."
            key.length == 1 && key[0].isDigit() -> when {
                text.contains('.') && text.substringAfter('.').length >= decimals -> null
                text == "0" -> key
                else -> text + key
            }
            else -> null
        }
    }
}
