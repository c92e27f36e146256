package network.minutes.hardline.ui

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.widget.GridLayout
import android.widget.TextView

import network.minutes.hardline.ui.kit.SecretWords
import network.minutes.hardline.ui.kit.Tok

/** Numbered cells for showing secret words, laid out in two columns. */
object WordGrid {
    // One numbered word; the shown word is guarded through SecretWords.protectShown.
    fun cell(c: Context, idx: Int, w: String) = TextView(c).apply {
        // Number quiet (muted, small), word loud.
        val num = (idx + 1).toString().padStart(2)
        // Pads to two characters, so idx 0 shows " 1" and idx 11 shows "12". Numbers of one or two
        // digits line up.
        text = android.text.SpannableStringBuilder(num).append("  ").apply {
            setSpan(ForegroundColorSpan(Tok.MUTED), 0, num.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The second argument marks the size as dp, not pixels.
            setSpan(AbsoluteSizeSpan(12, true), 0, num.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // s is taken after the number and its two spaces, so the TEXT color covers the word
            // only.
            val s = length; append(w)
            setSpan(ForegroundColorSpan(Tok.TEXT), s, length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        typeface = Tok.mono; textSize = 17f; gravity = Gravity.CENTER_VERTICAL
        minHeight = Tok.dp(c, 48)
        // Receives the 1-based number, the same one shown in the cell.
        SecretWords.protectShown(this, idx + 1, w)
    }

    // Fills the first column top to bottom, then the second.
    fun lp(i: Int, count: Int) = GridLayout.LayoutParams(
        GridLayout.spec(i % ((count + 1) / 2)),
        GridLayout.spec(i / ((count + 1) / 2), 1f)
    ).apply { width = 0 }
}
