package network.minutes.hardline.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import network.minutes.hardline.R
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.TopBar

/** Form-screen builder. Delegates rows, cards and buttons to Kit so screens
 *  share the same surfaces and component sizes. */
class FormKit(private val activity: Activity, var onBack: (() -> Unit)? = { activity.onBackPressed() }) {
    private val density = activity.resources.displayMetrics.density
    // Converts dp to pixels, truncating toward zero. For example, 3dp at density 2.625 is 7.875px,
    // which becomes 7px.
    private fun dp(v: Int) = (v * density).toInt()

    val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val root = ScrollView(activity).apply {
        setBackgroundColor(Tok.INK)
        // Lets the column stretch to the full screen height when the content is short.
        setFillViewport(true)
        // The activity draws edge-to-edge, so pad the column inside the status bar
        // and above the navigation bar, using the real inset sizes when available.
        val sbId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the dimen is absent, and fixed dp sizes are used instead.
        val sb = if (sbId > 0) activity.resources.getDimensionPixelSize(sbId) else dp(28)
        val nbId = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val nb = if (nbId > 0) activity.resources.getDimensionPixelSize(nbId) else dp(48)
        // Keep a small optical adjustment below the status bar inset.
        col.setPadding(dp(20), maxOf(0, sb - dp(3)), dp(20), nb + dp(40))
        addView(col)
    }

    fun label(text: String, top: Int = 22) = Kit.text(activity, text, Tok.Type.SECTION, Tok.MUTED)
        .also { col.addView(it, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(top); bottomMargin = dp(8) }) }

    enum class Tone {
        TEXT, MUTED, DIM, OK, WARN, BAD;
        val color get() = when (this) { TEXT -> Tok.TEXT; MUTED -> Tok.MUTED; DIM -> Tok.DIM; OK -> Tok.CONFIRM; WARN -> Tok.WARN; BAD -> Tok.DANGER }
        // Emphasised status tones read as primary text; otherwise they stay muted.
        fun textColor(emphasis: Boolean = false) = when (this) {
            TEXT -> Tok.TEXT
            MUTED -> Tok.MUTED
            DIM -> Tok.DIM
            OK, WARN, BAD -> if (emphasis) Tok.TEXT else Tok.MUTED
        }
        val glyph: Int? get() = null
    }

    fun line(into: LinearLayout, text: String, size: Float = 14f, tone: Tone = Tone.TEXT, bold: Boolean = false, mono: Boolean = false, top: Int = 0) = TextView(activity).apply {
        // Bold doubles as emphasis, so status tones read as primary text only on bold lines.
        setText(text); textSize = size; setTextColor(tone.textColor(bold))
        setLineSpacing(density * 3f, 1f)
        tone.glyph?.let {
            val d = activity.getDrawable(it)!!.mutate(); d.setTint(tone.color)
            val s = dp(if (size >= 14f) 16 else 14); d.setBounds(0, 0, s, s)
            setCompoundDrawablesRelative(d, null, null, null); compoundDrawablePadding = dp(8)
        }
        typeface = when { mono -> Tok.mono; bold -> Tok.semibold; else -> Tok.regular }
        // Tabular figures keep digits the same width, so changing numbers don't shift.
        if (mono) fontFeatureSettings = "tnum"
    }.also { into.addView(it, lpMatch(top)) }

    fun kv(into: LinearLayout, key: String, value: String, tone: Tone = Tone.TEXT, top: Int = 8) = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        val k = Kit.text(activity, key, Tok.Type.BODY_S, Tone.MUTED.color)
        val v = TextView(activity).apply {
            // Values always take the emphasised colour, so OK, WARN and BAD render as primary text
            // here.
            text = value; textSize = 14f; setTextColor(tone.textColor(true)); typeface = Tok.medium
            fontFeatureSettings = "tnum"; gravity = Gravity.END
            tone.glyph?.let {
                val d = activity.getDrawable(it)!!.mutate(); d.setTint(tone.color)
                d.setBounds(0, 0, dp(14), dp(14)); setCompoundDrawablesRelative(d, null, null, null)
                compoundDrawablePadding = dp(6)
            }
        }
        // Both widths are 0, so the weights decide: the key gets 1/2.4 (about 42%) of the row and
        // the value about 58%.
        addView(k, LinearLayout.LayoutParams(0, WRAP, 1f)); addView(v, LinearLayout.LayoutParams(0, WRAP, 1.4f))
    }.also { into.addView(it, lpMatch(top)) }

    fun button(text: String, secondary: Boolean = false, top: Int = 24, onTap: () -> Unit) =
        (if (secondary) Kit.secondary(activity, text) { onTap() } else Kit.primary(activity, text) { onTap() })
            .also { col.addView(it, LinearLayout.LayoutParams(MATCH, dp(56)).apply { topMargin = dp(top) }) }

    /** Two options side by side: a secondary on the left and, unless both are
     *  secondary, a primary on the right. */
    fun buttonPair(left: String, right: String, top: Int = 18, bothSecondary: Boolean = false, onLeft: () -> Unit, onRight: () -> Unit) {
        // A primary right button uses Kit's default height, while secondary buttons are 48dp.
        val bB = if (bothSecondary) Kit.secondary(activity, right, 48) { onRight() } else Kit.primary(activity, right) { onRight() }
        val bA = Kit.secondary(activity, left, 48) { onLeft() }
        col.addView(Kit.pair(activity, bA, bB), lpMatch(top))
    }

    fun title(text: String): TextView {
        onBack?.let {
            col.addView(TopBar.view(activity, null, it), LinearLayout.LayoutParams(MATCH, dp(56)).apply {
                // Negative margins cancel the column's 20dp side padding, so the top bar spans the
                // full screen width.
                leftMargin = -dp(20); rightMargin = -dp(20)
            })
        }
        return Kit.text(activity, text, Tok.Type.HEADLINE).apply { isAccessibilityHeading = true }
            .also { col.addView(it, lpMatch(if (onBack != null) 4 else 16)) }
    }

    /** A quiet, link-styled text button for secondary actions. */
    fun link(text: String, into: LinearLayout = col, top: Int = 14,
             tone: Tone = Tone.TEXT, onTap: () -> Unit) =
        TextView(activity).apply {
            setText(text); Tok.style(this, Tok.Type.BODY, tone.color); typeface = Tok.semibold
            minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(6), 0, dp(6))
            setOnClickListener { Fx.tick(it); onTap() }
            // The 6dp inner top padding counts toward the gap, so the margin is top minus 6. For
            // example, top = 14 gives an 8dp margin plus 6dp padding, which is 14dp to the text.
            // Values of top below 6 clamp the margin to 0.
            into.addView(this, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = maxOf(0, dp(top - 6)) })
        }

    /** A muted helper line for secondary info. */
    fun note(text: String, top: Int = 12) = Kit.text(activity, text, Tok.Type.BODY_S, Tok.MUTED)
        .also { col.addView(it, lpMatch(top)) }

    /** A thin track filled in proportion to sent / total. */
    fun progress(sent: Int, total: Int, top: Int = 14) {
        col.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply { setColor(Tok.RAISED2); cornerRadius = 2f * density }
            // The rounded track clips the fill.
            clipToOutline = true
        }.also { track ->
            val frac = if (total > 0) sent.toFloat() / total else 0f
            // The fill and the spacer split the track by weight. For example, sent = 3 and total =
            // 4 gives weights 0.75 and 0.25. A total of 0 leaves the track empty. Sent is expected
            // to stay between 0 and total.
            val fill = View(activity).apply { setBackgroundColor(Tone.OK.color) }
            track.addView(fill, LinearLayout.LayoutParams(0, MATCH, frac))
            track.addView(View(activity), LinearLayout.LayoutParams(0, MATCH, 1f - frac))
        }, LinearLayout.LayoutParams(MATCH, dp(4)).apply { topMargin = dp(top) })
    }

    /** A status line, hidden until the caller fills it in. */
    fun status(): TextView =
        Kit.text(activity, "", Tok.Type.BODY, Tok.TEXT).apply {
            // GONE takes no space, so the 22dp margin only shows once the caller makes the line
            // visible.
            visibility = View.GONE; col.addView(this, lpMatch(22))
        }

    /** A text field added to the column, optionally prefilled. */
    fun field(hint: String, lines: Int = 1, mono: Boolean = false, text: String = "") =
        Kit.field(activity, hint, mono, lines).apply {
            // Empty text leaves the field blank so its hint stays visible.
            if (text.isNotEmpty()) setText(text); col.addView(this, lpMatch(0))
        }

    /** A field-styled row that calls onTap when pressed, for choosing from a
     *  closed set instead of typing free text. */
    fun picker(initial: String, onTap: () -> Unit) =
        TextView(activity).apply {
            text = initial; Tok.style(this, Tok.Type.BODY_L, Tok.TEXT)
            typeface = Tok.regular
            setBackgroundResource(R.drawable.field_bg)
            setPadding(dp(16), dp(16), dp(12), dp(16))
            minHeight = dp(56); gravity = Gravity.CENTER_VERTICAL
            // The !! throws if the chevron drawable cannot be loaded.
            val chev = activity.getDrawable(R.drawable.ic_chevron_down)!!.mutate()
            chev.setTint(Tok.MUTED); chev.setBounds(0, 0, dp(20), dp(20))
            setCompoundDrawablesRelative(null, null, chev, null)
            col.addView(this, lpMatch(0))
            setOnClickListener { Fx.tick(it); onTap() }
        }

    /** A card surface for grouped content. */
    fun card(top: Int = 10, into: LinearLayout = col) =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.card_bg)
            setPadding(dp(16), dp(14), dp(16), dp(14))
        }.also { into.addView(it, lpMatch(top)) }

    /** One continuous surface for rows that belong together; rows are added
     *  with groupItem and separated by hairlines. */
    fun group(top: Int = 8, into: LinearLayout = col): LinearLayout =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.card_bg)
            // Keeps row backgrounds inside the group's rounded outline.
            clipToOutline = true
        }.also { into.addView(it, lpMatch(top)) }

    /** Appends a row to a group, separated by an inset hairline, and returns the
     *  row so callers attach their click listener. A leading view makes the row a
     *  horizontal line whose presses are forwarded to the row. */
    fun groupItem(group: LinearLayout, leading: View? = null): LinearLayout {
        if (group.childCount > 0) {
            // A hairline goes only between rows, never above the first one. With a leading view it
            // is inset 64dp instead of 16dp, so it lines up past the leading view.
            group.addView(View(activity).apply { setBackgroundColor(Tok.HAIRLINE) },
                LinearLayout.LayoutParams(MATCH, 1).apply { leftMargin = dp(if (leading != null) 64 else 16) })
        }
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        if (leading == null) {
            row.setBackgroundResource(R.drawable.row_bg)
            row.setPadding(dp(16), dp(12), dp(16), dp(12))
            group.addView(row, LinearLayout.LayoutParams(MATCH, WRAP))
        } else {
            val line = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP
                setBackgroundResource(R.drawable.row_bg)
                setPadding(dp(16), dp(12), dp(16), dp(12))
                addView(leading)
                addView(row, LinearLayout.LayoutParams(0, WRAP, 1f).apply { leftMargin = dp(12) })
                // Presses anywhere on the horizontal line run the listener set on the inner row.
                // Callers only ever hold that row, not this line.
                setOnClickListener { row.callOnClick() }
            }
            group.addView(line, LinearLayout.LayoutParams(MATCH, WRAP))
        }
        // With a leading view, the returned row is nested inside the line rather than added to the
        // group directly.
        return row
    }

    private fun lpMatch(top: Int) = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(top) }
    companion object {
        // Surface colour tokens.
        val INK get() = Tok.INK
        val PANEL get() = Tok.PANEL
        val RAISED get() = Tok.RAISED
        /** Shows a sheet listing the options and reports the picked index. */
        fun choose(activity: Activity, title: String, options: List<String>, onPick: (Int) -> Unit) {
            val sheet = Sheet(activity, title)
            // Each row dismisses the sheet before reporting its zero-based index.
            options.forEachIndexed { i, option ->
                sheet.body.addView(Kit.settingsRow(activity, null, option) { sheet.dismiss(); onPick(i) })
            }; sheet.show()
        }
    }
}
