/*
 * Builds a four-row keypad (123, 456, 789, *0#) in which each key is a vertical stack of a digit
 * and, for some keys, a hint line from LETTERS. Each key reports touches in two separate ways. Its
 * touch listener passes presses and lifts to the optional onDown and onUp and returns false, so
 * the view still goes on to deliver the click to onKey. A long press on 0 sends '+' through the
 * same onKey. Key height is decided once at construction from the screen height.
 */
package network.minutes.hardline.ui.phone

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import network.minutes.hardline.R
import network.minutes.hardline.ui.Fx
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Tok

/**
 * A phone keypad with letter hints under the digits.
 *
 * Two intents, one view:
 *  - [onKey] fires on the tap (commit a digit).
 *  - [onDown]/[onUp] fire on press and on any lift.
 *
 * [onDown]/[onUp] are optional -- a commit-only pad omits them.
 */
class DialPad(
    context: Context,
    private val onKey: (Char) -> Unit,
    private val onDown: ((Char) -> Unit)? = null,
    private val onUp: (() -> Unit)? = null,
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        val rows = listOf("123", "456", "789", "*0#")
        // Only the screen height counts: 700dp or more gives 64dp keys, so 690dp gives 54dp keys.
        val big = context.resources.configuration.let {
            it.screenHeightDp >= 700
        }
        val h = if (big) 64 else 54

        for (row in rows) {
            val line = LinearLayout(context).apply { orientation = HORIZONTAL }
            for (ch in row) {
                // Width 0 with weight 1 splits each row into three equal columns whatever the
                // pad's width.
                line.addView(
                    key(context, ch),
                    LayoutParams(0, Tok.dp(context, h), 1f)
                )
            }
            addView(line, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    private fun key(context: Context, ch: Char): View = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.key_bg)
        isClickable = true
        isFocusable = true

        addView(TextView(context).apply {
            text = ch.toString()
            gravity = Gravity.CENTER
            Tok.style(this, Tok.Type.BODY, Tok.TEXT)
            typeface = Tok.medium
            textSize = 28f
            includeFontPadding = false
        })
        // Only digits 2 to 9 and 0 have an entry, so 1, * and # show the digit alone.
        LETTERS[ch]?.let {
            addView(Kit.text(context, it, Tok.Type.CAPTION, Tok.MUTED).apply {
                gravity = Gravity.CENTER
            })
        }

        contentDescription = when (ch) {
            '*' -> "Star"
            '#' -> "Hash"
            else -> ch.toString()
        }

        // Down passes the key, while up and cancel call onUp with no key. A press that is
        // cancelled, for example by a parent taking the gesture, still ends the press.
        setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> onDown?.invoke(ch)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onUp?.invoke()
            }
            false                                           // let the view still handle the press and click
        }
        // Because the long-click handler on 0 returns true, a held 0 sends only '+' and not also
        // '0'.
        setOnClickListener { Fx.key(it); onKey(ch) }
        // Holding 0 enters '+'.
        if (ch == '0') setOnLongClickListener { Fx.tick(it); onKey('+'); true }
    }

    companion object {
        /**
         * The '0' hint shows the '+' that a long press on that key enters.
         */
        private val LETTERS = mapOf(
            '2' to "ABC", '3' to "DEF", '4' to "GHI", '5' to "JKL",
            '6' to "MNO", '7' to "PQRS", '8' to "TUV", '9' to "WXYZ", '0' to "+",
        )
    }
}
