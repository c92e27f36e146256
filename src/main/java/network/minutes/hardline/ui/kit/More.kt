package network.minutes.hardline.ui.kit

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import network.minutes.hardline.ui.Fx

/**
 * Progressive disclosure: extra lines stay folded behind a toggle
 * ("More" / "Less").
 */
class More(
    c: Context,
    private val openLabel: String = "More",
    private val closeLabel: String = "Less",
) : LinearLayout(c) {

    /**
     * Starts folded; only the toggle or setOpen reveals it.
     */
    val body = Kit.col(c).apply { visibility = View.GONE }
    private val toggle = Kit.textButton(c, openLabel, Tok.MUTED) {
        Fx.tick(it)
        // Flips on body's current visibility, so it stays in step with direct setOpen calls.
        setOpen(body.visibility != View.VISIBLE)
    }
    /** Only the lines added here; body can host other children. */
    private val lines = mutableListOf<TextView>()
    private var shown = emptyList<String>()

    init {
        orientation = VERTICAL
        addView(toggle, LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT).apply {
            // Negative start margin pulls the toggle's label left.
            marginStart = -Tok.dp(c, 12)
        })
        addView(body, Kit.matchWrap(top = 4, c))
    }

    /** Replace content. Null/blank lines are ignored; the lines are placed
     *  at the start of body, ahead of its other children. */
    fun setLines(vararg text: String?) {
        val clean = text.filterNotNull().filter { it.isNotBlank() }
        // Same cleaned text with all its views still present: no rebuild, only visibility is
        // rechecked.
        if (clean == shown && lines.size == clean.size) {
            refresh(); return
        }
        shown = clean
        // Removes only views this class added; other children of body stay.
        lines.forEach(body::removeView)
        lines.clear()
        text.forEachIndexed { i, s ->
            if (s.isNullOrBlank()) return@forEachIndexed
            val tv = Kit.text(context, s, Tok.Type.BODY_S,
                Tok.MUTED).also {
                // Index lines.size keeps lines in order ahead of other children; the first gets no
                // top margin, later ones 8.
                body.addView(it, lines.size, Kit.matchWrap(if (lines.isEmpty()) 0 else 8,
                    context))
            }
            lines.add(tv)
        }
        refresh()
    }

    /** Recompute visibility after body content changed. */
    fun refresh() {
        // Other visible children of body keep the group shown even
        // when there are no lines.
        val othersVisible = (0 until body.childCount).map { body.getChildAt(it) }
            .any { it !in lines && it.visibility == View.VISIBLE }
        visibility = if (lines.isEmpty() && !othersVisible) GONE else VISIBLE
        // Folds the body too, so the group reappears closed.
        if (visibility == GONE) setOpen(false)
    }

    fun setOpen(open: Boolean) {
        body.visibility = if (open) VISIBLE else GONE
        toggle.text = if (open) closeLabel else openLabel
        if (open) Fx.stagger(body)
    }
}
