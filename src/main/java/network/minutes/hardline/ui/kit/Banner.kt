/*
 * Builds status banners for an Android UI: a content row, a variant of that row with no background
 * and its own padding, and a stateful card. row lays out its children with Kit helpers and then
 * calls announce, which gives the whole view one content description and a live region. Card
 * creates its child views once in init, and set rewrites them in place. set does nothing when a
 * signature of its arguments has not changed. clear hides the card and resets that signature, so
 * the next set always shows it again. Entry motion runs only when Fx reports motion on.
 */
package network.minutes.hardline.ui.kit

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import network.minutes.hardline.ui.Fx

/**
 * Status banners: the standalone [Card], the content [row] and the bare
 * [view] variant. Each one is announced to accessibility services together
 * with its kind.
 */
object Banner {

    /**
     * Kind picks the spoken prefix in spoken and the live-region politeness in announce. In
     * Card.set, ERROR also runs Fx.reject.
     */
    enum class Kind { INFO, CAUTION, ERROR, SUCCESS }

    /**
     * A [row] without background, with [sideDp] horizontal padding and a
     * tighter vertical padding.
     */
    fun view(
        c: Context,
        kind: Kind,
        title: CharSequence,
        reason: CharSequence? = null,
        next: String? = null,
        onNext: ((View) -> Unit)? = null,
        safety: CharSequence? = null,
        icon: Int? = null,
        sideDp: Int = 4,
    ): LinearLayout = row(c, kind, title, reason, next, onNext, safety, icon).apply {
        // Drops whatever background row's layout carries. The next line then replaces row's
        // 16/14dp padding entirely.
        background = null
        // Bottom padding is 0 when next is given, because the 48dp action row already adds height.
        // For example, sideDp 4 with next gives 4, 6, 4 and 0 dp.
        setPadding(dp(c, sideDp), dp(c, 6), dp(c, sideDp), dp(c, if (next != null) 0 else 6))
    }

    /**
     * The one content row — optional icon, title, optional safety line,
     * reason and a text action below them.
     */
    fun row(
        c: Context,
        kind: Kind,
        title: CharSequence,
        reason: CharSequence? = null,
        next: String? = null,
        onNext: ((View) -> Unit)? = null,
        safety: CharSequence? = null,
        icon: Int? = null,
    ): LinearLayout = Kit.row(c).apply {
        gravity = Gravity.TOP
        // Same rule as view: a 4dp bottom instead of 14dp when next is given, since the action
        // button supplies its own 48dp height.
        setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, if (next != null) 4 else 14))
        // The 20dp icon sits 1dp down and 12dp left of the text column.
        if (icon != null) addView(Kit.icon(c, icon, Tok.MUTED, 20),
            LinearLayout.LayoutParams(dp(c, 20), dp(c, 20))
                .apply { topMargin = dp(c, 1); rightMargin = dp(c, 12) })
        addView(Kit.col(c).apply {
            addView(Kit.text(c, title, Tok.Type.BODY_L, Tok.TEXT)
                .apply { typeface = Tok.semibold
                    textSize = 15f
                    // The title is capped at four lines and ellipsized at the end; the other lines
                    // are not capped here.
                    maxLines = 4
                    ellipsize = TextUtils.TruncateAt.END })
            // The safety line goes above the reason and is skipped when null or empty.
            if (!safety.isNullOrEmpty()) addView(safetyLine(c, safety), Kit.matchWrap(6, c))
            if (!reason.isNullOrEmpty()) addView(
                Kit.text(c, reason, Tok.Type.BODY_S, Tok.MUTED),
                Kit.matchWrap(3, c))
            // The action needs both a label and a callback; a label without onNext adds no button.
            if (next != null && onNext != null) addView(
                Kit.textButton(c, next, Tok.TEXT, onNext).apply {
                    // Start-anchored under the text above it.
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    // Zero start padding keeps the label flush with the text above; only the end
                    // gets 12dp.
                    setPadding(0, 0, dp(c, 12), 0)
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(c, 48)))
        }, Kit.weight())
        // Runs after the children exist. The description covers kind, title, safety and reason,
        // not the action label.
        announce(this, kind, title, safety, reason)
    }

    /** The safety line — one line of medium-weight primary text. */
    fun safetyLine(c: Context, s: CharSequence): LinearLayout = Kit.row(c).apply {
        gravity = Gravity.TOP
        addView(Kit.text(c, s, Tok.Type.BODY, Tok.TEXT)
            .apply { typeface = Tok.medium; textSize = 14f }, Kit.weight())
    }

    /**
     * A status card: optional glyph, title, a rule, an optional safety line
     * and reason. Put the detail controls inside [Card.extra].
     */
    class Card(
        c: Context,
        private val compact: Boolean = false,
    ) : LinearLayout(c) {
        /** Detail area below the status block. */
        val extra: LinearLayout = Kit.col(c)
        /**
         * Hidden from accessibility because announce already describes the whole card.
         */
        private val glyph = ImageView(c).apply { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }
        /**
         * Stays GONE until set passes an icon, so the title then starts at the left edge.
         */
        private val glyphBox = FrameLayout(c).apply { visibility = GONE }
        private val title = Kit.text(
            c,
            "",
            if (compact) Tok.Type.BODY_L else Tok.Type.TITLE,
            Tok.TEXT,
        ).apply {
            typeface = if (compact) Tok.semibold else Tok.display
            textSize = if (compact) 17f else 22f
        }
        private val reason = Kit.text(c, "", Tok.Type.BODY_S, Tok.MUTED)
        private val rule = Kit.divider(c)
        private val safetyHost = Kit.col(c)

        /**
         * The joined signature of the last set arguments. null forces the next set to redraw.
         */
        private var sig: String? = null
        /**
         * Detects a kind change between consecutive sets. It is null after construction or clear,
         * so no tone pulse follows.
         */
        private var lastKind: Kind? = null

        init {
            orientation = VERTICAL
            setPadding(0, dp(c, if (compact) 4 else 8), 0, dp(c, 8))
            addView(Kit.row(c).apply {
                glyphBox.addView(glyph, FrameLayout.LayoutParams(dp(c, 28), dp(c, 28), Gravity.CENTER))
                addView(glyphBox, LinearLayout.LayoutParams(dp(c, 32), dp(c, 32))
                    .apply { rightMargin = dp(c, 10) })
                addView(title, Kit.weight())
            })
            addView(rule, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                .apply { topMargin = dp(c, if (compact) 12 else 16) })
            // The safety host gets a 14dp top margin. The reason's margin is rewritten on every
            // set.
            addView(safetyHost, Kit.matchWrap(14, c))
            addView(reason, Kit.matchWrap(6, c))
            addView(extra, Kit.matchWrap(4, c))
            // The card starts hidden, so nothing shows or is announced before the first set.
            visibility = GONE
        }

        /**
         * Only hides the card and forgets state. The old text stays in the views until the next
         * set.
         */
        fun clear() {
            if (visibility != GONE) visibility = GONE
            sig = null
            lastKind = null
        }

        /**
         * Show the card in one call. Idempotent on identical content:
         * nothing is redrawn or announced again for the same content.
         */
        fun set(
            kind: Kind,
            titleText: CharSequence,
            primary: CharSequence?,
            secondary: CharSequence?,
            icon: Int? = null,
        ) {
            // For example, INFO, "Saved", null, null, null becomes "INFO|Saved|null|null|null". A
            // repeat of that call returns at the next line.
            val newSig = listOf(kind.name, titleText, primary, secondary, icon).joinToString("|")
            if (newSig == sig) return
            // Read before visibility becomes VISIBLE at the end, so enter runs only when the card
            // comes from hidden.
            val hidden = visibility != VISIBLE
            val toneChanged = lastKind != null && lastKind != kind
            sig = newSig
            lastKind = kind
            // The card is cleared of any background on each set.
            background = null

            if (icon != null) {
                glyph.setImageResource(icon)
                glyph.imageTintList = ColorStateList.valueOf(Tok.TEXT)
                glyphBox.visibility = VISIBLE
            } else {
                glyphBox.visibility = GONE
            }
            title.text = titleText

            // The old safety line is removed first so repeated sets don't stack lines.
            safetyHost.removeAllViews()
            if (!primary.isNullOrEmpty()) {
                safetyHost.addView(safetyLine(context, primary))
                safetyHost.visibility = VISIBLE
            } else {
                safetyHost.visibility = GONE
            }
            // When there is no safety line, the reason takes its 14dp gap below the rule;
            // otherwise it sits 6dp under the line.
            reason.text = secondary ?: ""
            reason.visibility = if (secondary.isNullOrEmpty()) GONE else VISIBLE
            (reason.layoutParams as LayoutParams)
                .topMargin = dp(context, if (primary.isNullOrEmpty()) 14 else 6)
            // The rule separates only when there is something to separate.
            rule.visibility = if (primary.isNullOrEmpty() && secondary.isNullOrEmpty()) GONE else VISIBLE

            // The card is announced before it becomes visible, so the live region carries the new
            // description.
            announce(this, kind, titleText, primary, secondary)
            visibility = VISIBLE

            // If the card was hidden, it slides in. If only the kind changed and motion is on, it
            // dips to 0.4 alpha and fades back over 120ms.
            if (hidden) Banner.enter(this)
            else if (toneChanged && Fx.motionOn(context)) {
                alpha = 0.4f; animate().alpha(1f).setDuration(120).start()
            }
            // Fires on every set that changes content with kind ERROR, including the first show.
            if (kind == Kind.ERROR) Fx.reject(this)
        }
    }

    /** Fades [v] in while it slides down from 8dp above, when motion is on. */
    fun enter(v: View) {
        val c = v.context
        // With motion off, the view is left at its current alpha and offset.
        if (!Fx.motionOn(c)) return
        // It starts fully transparent, 8dp above its place, then settles over 200ms.
        v.alpha = 0f; v.translationY = -Tok.dpf(c, 8f)
        v.animate().alpha(1f).translationY(0f)
            .setDuration(200).setInterpolator(Fx.ENTER).start()
    }

    private fun dp(c: Context, value: Int) = Tok.dp(c, value)

    /** TalkBack reads the whole banner as one labelled thing, and says the
     *  kind aloud; errors are announced assertively. */
    private fun announce(
        v: View,
        kind: Kind,
        title: CharSequence,
        primary: CharSequence?,
        secondary: CharSequence?,
    ) {
        // For example, ERROR, "Sync failed", null, "No network" gives "Problem: Sync failed. No
        // network". Null and blank parts are dropped.
        v.contentDescription = listOfNotNull(
            "${spoken(kind)}: $title", primary?.toString(), secondary?.toString())
            .filter { it.isNotBlank() }.joinToString(". ")
        // Only errors interrupt speech; other kinds wait for the current utterance.
        v.accessibilityLiveRegion = if (kind == Kind.ERROR)
            View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
        else View.ACCESSIBILITY_LIVE_REGION_POLITE
        // Being focusable lets TalkBack land on the banner as one item that reads the description
        // above.
        v.isFocusable = true
    }

    /**
     * These are the prefixes spoken before the title in the content description.
     */
    private fun spoken(kind: Kind) = when (kind) {
        Kind.INFO -> "Note"
        Kind.CAUTION -> "Check"
        Kind.ERROR -> "Problem"
        Kind.SUCCESS -> "Done"
    }
}
