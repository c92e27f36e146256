package network.minutes.hardline.ui.kit

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.annotation.DrawableRes
import network.minutes.hardline.R
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.ui.CoinLogo
import network.minutes.hardline.ui.Fx
import java.util.Locale

/**
 * Composition helpers. Everything our screens build is made here, so retuning the
 * look of a row, a button, or an amount is a one-line change in a composer. A
 * screen body is a column of these calls, not a page of layout plumbing.
 */
object Kit {

    /** The widest an amount may grow, as a share of the screen width. */
    const val AMOUNT_MAX_SHARE = 0.5f

    /** Shared anti-aliased, bitmap-filtering paint. */
    internal val AA = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private fun Context.dp(v: Int): Int = Tok.dp(this, v)

    // ─── the one reader for validator messages ───────────────────────────────

    /**
     * Shows a validator's own sentence when it is safe to show a human, and the
     * fallback otherwise - a JVM exception name is never put in front of anyone.
     */
    fun say(e: Throwable, fallback: String): String =
        validatorSentence(e) ?: fallback

    fun say(e: Throwable, fallback: String, tail: String): String =
        validatorSentence(e)?.let { "$it $tail" } ?: fallback

    /** The one test for "is this exception's own sentence safe to show a human". */
    private fun validatorSentence(e: Throwable): String? {
        val m = e.message?.trim()
        val isValidator = (e is IllegalArgumentException &&
            e !is NumberFormatException &&
            e.javaClass.name.startsWith("network.minutes")) || e.javaClass == IllegalArgumentException::class.java
        if (!isValidator || m.isNullOrEmpty()) return null
        // Exception names, package paths, code identifiers and multi-line noise mean
        // the message was written for a developer.
        if (m.contains("Exception") || m.contains("java.") || m.contains("kotlin.") ||
            m.contains('\n') || m.contains(Regex("\\b[a-z]+\\.[a-z]+\\.")) ||
            m.contains(Regex("\\b[a-z]+[A-Z]\\w*")) ||
            m.contains(Regex("[(){}\\[\\]<>=]")) ||
            !m.first().isUpperCase() ||
            !(m.endsWith(".") || m.endsWith("?")) || m.length > 200 ||
            m.split(' ').size < 3 ||
            m.startsWith("Failed requirement") || m.startsWith("Check failed") ||
            m.startsWith("Required value") ||
            m.contains('_') || m.contains('$') || m.contains("null")
        ) return null
        return m
    }

    fun text(
        c: Context, value: CharSequence, style: Tok.Type = Tok.Type.BODY,
        color: Int = Tok.TEXT, bold: Boolean = false, mono: Boolean = false,
    ): TextView = TextView(c).also { it.text = value; Tok.style(it, style, color, bold); if (mono) it.typeface = Tok.mono }

    /** An amount, right-aligned and never wider than [AMOUNT_MAX_SHARE] of the screen. */
    fun amount(
        c: Context, value: CharSequence, style: Tok.Type = Tok.Type.BODY_L,
        color: Int = Tok.TEXT, base: Float = style.sp,
    ): AmountText = AmountText(c).apply {
        text = value
        Tok.style(this, style, color, true)
        setBaseSp(base)
        gravity = Gravity.END
        maxWidth = (c.resources.displayMetrics.widthPixels * AMOUNT_MAX_SHARE).toInt()
    }

    // ─── icons ───────────────────────────────────────────────────────────────

    fun icon(c: Context, @DrawableRes res: Int, color: Int = Tok.TEXT, size: Int = 24) = ImageView(c).also {
        it.setImageResource(res)
        it.imageTintList = ColorStateList.valueOf(color)
        it.layoutParams = LinearLayout.LayoutParams(c.dp(size), c.dp(size))
        it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** A coin logo, with the network's badge at the lower end corner when a network is given. */
    fun coin(c: Context, logo: String, ticker: String, sizeDp: Int = 40, network: String? = null): View {
        val box = FrameLayout(c)
        val img = ImageView(c).apply {
            setImageDrawable(CoinLogo.round(c, logo, ticker, c.dp(sizeDp), CoinLogo.chainColor(network)))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        box.addView(img, FrameLayout.LayoutParams(c.dp(sizeDp), c.dp(sizeDp)))
        if (network != null) {
            val b = (sizeDp * 0.4f).toInt().coerceAtLeast(14)
            val badge = ImageView(c).apply {
                setImageDrawable(CoinLogo.round(c, network, network.take(3), c.dp(b)))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Tok.INK)
                }
                setPadding(c.dp(2), c.dp(2), c.dp(2), c.dp(2))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            box.addView(badge, FrameLayout.LayoutParams(c.dp(b + 4), c.dp(b + 4)).apply {
                gravity = Gravity.BOTTOM or Gravity.END
            })
            box.layoutParams = LinearLayout.LayoutParams(c.dp(sizeDp + 4), c.dp(sizeDp + 4))
        } else box.layoutParams = LinearLayout.LayoutParams(c.dp(sizeDp + 4), c.dp(sizeDp + 4))
        return box
    }

    /** A coin icon for a ticker; the logo key is cached per ticker and network. */
    private val coinKeys = HashMap<String, String>()
    fun coinFor(c: Context, ticker: String, network: String?, sizeDp: Int = 40): View {
        val sym = ticker.trim()
        val chain = if (network != null) CoinLogo.networkBadge(c, sym, network) else null
        // Two chains can share a ticker, so the cache key has to carry the network.
        val key = sym.uppercase(Locale.ROOT) + "|" + network
        val cached = coinKeys[key]
        if (cached != null) return coin(c, cached, sym, sizeDp, chain)
        val item = try { SendItem.list(c).firstOrNull { i -> i.symbol.equals(sym, true) && (network == null || i.network == network) } } catch (e: Exception) { null }
        val entry = if (item == null) {
            try { ReceiveCatalog.entries(c).firstOrNull { i -> i.ticker.equals(sym, true) && (network == null || i.network == network) } } catch (e: Exception) { null }
        } else null
        // The send list's logo first, then the receive catalog's, then the ticker itself.
        val src = item?.logo
            ?: entry?.logo
            ?: sym.lowercase(Locale.ROOT)
        val url = CoinLogo.forTicker(c, sym, src)
        coinKeys[sym.uppercase(Locale.ROOT) + "|" + network] = url
        return coin(c, url, sym, sizeDp, chain)
    }

    /** Puts the coin's logo in front of the activity's title. */
    fun coinTitle(a: Activity, ticker: String) {
        val t = a.findViewById<TextView>(R.id.title) ?: return
        val sz = a.dp(32)
        val src = ticker.lowercase(Locale.ROOT)
        val logo = CoinLogo.round(a, CoinLogo.forTicker(a, ticker, src), ticker, sz)
        logo.setBounds(0, 0, sz, sz)
        t.setCompoundDrawablesRelative(logo, null, null, null)
        t.compoundDrawablePadding = a.dp(12)
        t.gravity = Gravity.CENTER_VERTICAL
    }

    /** Renders [d] as a square bitmap of [size] pixels, reusing its own bitmap when it already fits. */
    fun bitmapOf(d: Drawable, size: Int): Bitmap {
        if (d is BitmapDrawable && d.bitmap.width == size) return d.bitmap
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        d.setBounds(0, 0, size, size)
        d.draw(canvas)
        return bmp
    }

    // ─── buttons ─────────────────────────────────────────────────────────────

    private fun baseButton(c: Context, label: String, bg: Int, fg: Int, heightDp: Int, onTap: (View) -> Unit) =
        Button(c).apply {
            text = label
            isAllCaps = false
            setBackgroundResource(bg)
            setTextColor(fg)
            Tok.style(this, Tok.Type.BODY_L, fg)
            typeface = Tok.semibold
            // Flat buttons: no elevation animation on press.
            stateListAnimator = null
            minHeight = c.dp(heightDp)
            setMinimumHeight(c.dp(heightDp))
            setPadding(c.dp(16), 0, c.dp(16), 0)
            setOnClickListener { v ->
                // Tick feedback, then the action.
                Fx.tick(v)
                onTap(v)
            }
        }

    fun primary(c: Context, label: String, onTap: (View) -> Unit): Button =
        baseButton(c, label, R.drawable.btn_primary, Tok.INK, 56, onTap).apply {
            setTextColor(
                ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(Tok.DIM, Tok.INK),
                ),
            )
        }

    fun secondary(c: Context, label: String, heightDp: Int = 56, onTap: (View) -> Unit) =
        baseButton(c, label, R.drawable.btn_secondary, Tok.TEXT, heightDp, onTap)

    fun textButton(c: Context, label: String, color: Int = Tok.TEXT, onTap: (View) -> Unit) =
        baseButton(c, label, R.drawable.btn_text, color, 48, onTap).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setPadding(c.dp(12), 0, c.dp(12), 0)
        }

    fun danger(c: Context, label: String, onTap: (View) -> Unit) = textButton(c, label, Tok.DANGER, onTap)

    fun destructive(c: Context, label: String, onTap: (View) -> Unit) =
        baseButton(c, label, R.drawable.btn_destructive, Tok.DANGER, 56, onTap)

    /** A button with a leading icon, for the cases a bare word under-sells. */
    fun iconSecondary(c: Context, @DrawableRes res: Int, label: String, heightDp: Int = 48, onTap: (View) -> Unit) =
        secondary(c, label, heightDp, onTap).apply {
            val d = c.getDrawable(res)!!.mutate().apply {
                setTint(Tok.TEXT)
                setBounds(0, 0, c.dp(20), c.dp(20))
            }
            setCompoundDrawablesRelative(d, null, null, null)
            compoundDrawablePadding = c.dp(8)
        }

    fun iconButton(c: Context, @DrawableRes res: Int, desc: String, tint: Int = Tok.TEXT, onTap: (View) -> Unit) =
        ImageButton(c).apply {
            setImageResource(res)
            imageTintList = ColorStateList.valueOf(tint)
            setBackgroundResource(R.drawable.icon_btn_bg)
            contentDescription = desc
            scaleType = ImageView.ScaleType.CENTER
            layoutParams = LinearLayout.LayoutParams(c.dp(48), c.dp(48))
            setOnClickListener { v -> Fx.tick(v); onTap(v) }
        }

    // ─── rows ────────────────────────────────────────────────────────────────

    fun row(c: Context) = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun col(c: Context) = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }

    fun divider(c: Context, insetDp: Int = 0) = View(c).apply {
        setBackgroundColor(Tok.HAIRLINE)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
            leftMargin = c.dp(insetDp)
            rightMargin = c.dp(insetDp)
        }
    }

    fun insetDivider(c: Context, insetDp: Int) = View(c).apply {
        setBackgroundColor(Tok.HAIRLINE)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
            leftMargin = c.dp(insetDp)
        }
    }

    /**
     * Makes a row tappable: a press background, clickable and focusable, and the
     * haptic tick before the action. Does nothing without an action.
     */
    private fun pressable(v: View, onTap: ((View) -> Unit)?) {
        if (onTap == null) return
        v.setBackgroundResource(R.drawable.row_bg)
        v.isClickable = true; v.isFocusable = true
        v.setOnClickListener { Fx.tick(it); onTap(it) }
    }

    /**
     * A setting row: optional leading icon, title, optional trailing value and chevron.
     * The colour is never the only signal.
     */
    fun settingsRow(
        c: Context, @DrawableRes icon: Int?, title: String, value: String? = null,
        chevron: Boolean = true, labelColor: Int = Tok.TEXT, emoji: Boolean = false,
        selected: Boolean? = null,
        onClick: ((View) -> Unit)?,
    ) = row(c).apply {
        minimumHeight = c.dp(56)
        setPadding(c.dp(20), c.dp(8), c.dp(12), c.dp(8))
        if (icon != null) {
            val tint = if (labelColor == Tok.TEXT) Tok.MUTED else labelColor
            addView(icon(c, icon, tint), LinearLayout.LayoutParams(c.dp(24), c.dp(24)).apply { rightMargin = c.dp(16) })
        } else if (emoji) {
            // A fixed 24dp slot, or the rows stop lining up down the list.
            addView(View(c), LinearLayout.LayoutParams(c.dp(24), c.dp(24)).apply { rightMargin = c.dp(16) })
        }
        selected?.let { isSelected = it }
        addView(text(c, title, Tok.Type.BODY_L, labelColor).apply {
            typeface = Tok.regular
        }, weight())
        if (value != null) addView(text(c, value, Tok.Type.BODY_S, Tok.MUTED).apply {
            gravity = Gravity.END
            maxWidth = (c.resources.displayMetrics.widthPixels * 0.42f).toInt()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = c.dp(8) })
        if (chevron) addView(icon(c, R.drawable.ic_chevron, Tok.DIM, 16),
            LinearLayout.LayoutParams(c.dp(16), c.dp(16)).apply { leftMargin = c.dp(8) })
        contentDescription = if (value != null) "$title, $value" else title
        pressable(this, onClick)
    }

    /** A row with a trailing switch; tapping anywhere on the row toggles it. */
    fun switchRow(
        c: Context, @DrawableRes icon: Int?, title: String, help: String?,
        checked: Boolean, onChange: (Switch, Boolean) -> Unit,
    ): LinearLayout {
        val r = row(c).apply { minimumHeight = c.dp(56); setPadding(c.dp(20), c.dp(8), c.dp(20), c.dp(8)) }
        if (icon != null) r.addView(icon(c, icon, Tok.MUTED), LinearLayout.LayoutParams(c.dp(24), c.dp(24)).apply { rightMargin = c.dp(16) })
        val col = col(c).apply {
            addView(text(c, title, Tok.Type.BODY_L).apply { typeface = Tok.regular })
            if (help != null) addView(text(c, help, Tok.Type.BODY_S, Tok.MUTED), matchWrap(2, c))
        }
        r.addView(col, weight())
        val sw = Switch(c).apply {
            isChecked = checked
            contentDescription = title
            // Checked: a solid thumb on a translucent track; unchecked: a dimmed thumb on the DIM track.
            thumbTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Tok.TEXT, 0xD9000000.toInt() or (Tok.TEXT and 0xFFFFFF)),
            )
            trackTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(0x66000000 or (Tok.TEXT and 0xFFFFFF), Tok.DIM),
            )
            setOnCheckedChangeListener { b, on -> onChange(b as Switch, on) }
        }
        r.addView(sw, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = c.dp(12) })
        r.setBackgroundResource(R.drawable.row_bg)
        r.setOnClickListener { sw.toggle() }
        return r
    }

    /** A label on the left, a value on the right, and an optional trailing icon. */
    fun kvRow(
        c: Context, label: String, value: String, mono: Boolean = false,
        valueColor: Int = Tok.TEXT, @DrawableRes trailingIcon: Int? = null,
        onTap: ((View) -> Unit)? = null,
    ) = row(c).apply {
        minimumHeight = c.dp(52)
        setPadding(c.dp(20), c.dp(10), c.dp(if (trailingIcon != null) 12 else 20), c.dp(10))
        gravity = Gravity.CENTER_VERTICAL
        addView(text(c, label, Tok.Type.BODY, Tok.MUTED).apply { textSize = 14f },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = c.dp(16) })
        val v = text(c, value, if (mono) Tok.Type.MONO else Tok.Type.BODY, valueColor, !mono)
        v.gravity = Gravity.END
        if (!mono) v.setTextColor(valueColor)
        if (mono) v.textSize = 14f
        addView(v, weight())
        if (trailingIcon != null) {
            addView(icon(c, trailingIcon, Tok.MUTED, 18),
                LinearLayout.LayoutParams(c.dp(18), c.dp(18)).apply { leftMargin = c.dp(10) })
        }
        contentDescription = "$label, $value"
        pressable(this, onTap)
    }

    fun historyRow(
        c: Context, @DrawableRes direction: Int, title: String, sub: String,
        amount: String? = null, status: Status? = null, logo: View? = null,
        amountColor: Int = Tok.TEXT,
        onTap: (View) -> Unit,
    ) = row(c).apply {
        minimumHeight = c.dp(64)
        setPadding(c.dp(20), c.dp(10), c.dp(20), c.dp(10))
        if (logo != null) addView(logo)
        else {
            // A rounded square around the glyph when there is no coin logo.
            val sq = FrameLayout(c).apply {
                background = GradientDrawable().apply { setColor(Tok.RAISED); cornerRadius = Tok.dpf(c, 12f) }
                addView(icon(c, direction, Tok.TEXT, 20), FrameLayout.LayoutParams(c.dp(20), c.dp(20), Gravity.CENTER))
            }
            addView(sq, LinearLayout.LayoutParams(c.dp(40), c.dp(40)).apply { rightMargin = c.dp(4) })
        }
        val left = col(c).apply {
            val t = text(c, title, Tok.Type.BODY_L)
            t.typeface = Tok.medium; t.textSize = 15f
            // The title is allowed to wrap to two lines.
            t.maxLines = 2; t.ellipsize = TextUtils.TruncateAt.END
            addView(t)
            addView(text(c, sub, Tok.Type.BODY_S, Tok.MUTED).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, matchWrap(3, c))
        }
        addView(left, weight().apply { leftMargin = c.dp(12) })
        if (amount != null || status != null) {
            val right = col(c).apply {
                gravity = Gravity.END
                // A payment that was not sent shows its amount without the sign, in the muted colour.
                val isSend = status == Status.NOT_SENT
                val shown = if (isSend && amount != null) amount.trimStart('-', '\u2212', ' ') else amount
                shown?.let {
                    addView(amount(c, it, Tok.Type.BODY_L, if (isSend) Tok.MUTED else amountColor, base = 15f).apply { typeface = Tok.medium },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            gravity = Gravity.END
                        })
                }
                status?.let { addView(statusLine(c, it), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = c.dp(3); gravity = Gravity.END
                }) }
            }
            addView(right, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = c.dp(12) })
        }
        contentDescription = listOfNotNull(title, sub, amount?.let { if (status == Status.NOT_SENT) it.trimStart('-', '\u2212', ' ') else it }, status?.let(::historyLabel)).joinToString(", ")
        pressable(this, onTap)
    }

    /** The word a history row shows for a status. */
    fun historyLabel(s: Status): String = if (s == Status.BROADCAST) "Waiting to confirm" else s.label

    // ─── the status lexicon ──────────────────────────────────────────────────

    /**
     * Every state a row can be in, and only these. Reaching for a new one is a
     * decision about the vocabulary, not a string typed at the call site.
     */
    enum class Status(val label: String) {
        CONFIRMED("Confirmed"), BROADCAST("Broadcast"), RESENDING("Resending"),
        NOT_SENT("Not sent"), NEEDS_SYNC("Needs sync"), RECEIVE_ONLY("Receive only"),
        ACTIVE("Active"), CHECK("Check balance"), REPLACED("Sped up");

        /** Settled states are muted; states that want a look are full text; receive-only is dim. */
        fun color() = when (this) {
            CONFIRMED -> Tok.MUTED
            BROADCAST -> Tok.MUTED
            RESENDING -> Tok.MUTED
            REPLACED -> Tok.MUTED
            NOT_SENT, NEEDS_SYNC, CHECK, ACTIVE -> Tok.TEXT
            RECEIVE_ONLY -> Tok.DIM
        }

        /** Asks something of you rather than reporting. */
        val asks get() = this == NOT_SENT || this == CHECK
    }

    fun status(c: Context, s: Status): TextView =
        // Steady states read as a quiet tag without a dot; the rest as a status line.
        if (s == Status.ACTIVE || s == Status.NEEDS_SYNC || s == Status.RECEIVE_ONLY)
            tag(c, s.label, Tok.MUTED, dot = false)
        else
            statusLine(c, s, s.label)

    /** A status as a single line of text, for a row trailing an amount. */
    fun statusLine(c: Context, s: Status, label: String = historyLabel(s)): TextView =
        text(c, label, Tok.Type.BODY_S, s.color()).apply {
            setSingleLine(true); typeface = if (s.asks) Tok.medium else Tok.regular; gravity = Gravity.CENTER_VERTICAL
        }

    /**
     * An upper-case label, with a coloured dot in front of it when [dot] is set.
     */
    fun tag(c: Context, label: String, color: Int, dot: Boolean = true) =
        text(c, label.uppercase(Locale.ROOT), Tok.Type.TAG, color).apply {
            if (dot) {
                val d = GradientDrawable().apply { setColor(color); setSize(c.dp(6), c.dp(6)) }
                setCompoundDrawablesRelativeWithIntrinsicBounds(d, null, null, null)
                compoundDrawablePadding = c.dp(6)
            }
            gravity = Gravity.CENTER_VERTICAL
        }

    // ─── layout pieces ───────────────────────────────────────────────────────

    fun section(c: Context, title: String) = text(c, title, Tok.Type.SECTION, Tok.MUTED).apply {
        isAccessibilityHeading = true
        setPadding(0, c.dp(16), 0, c.dp(8))
    }

    fun group(c: Context) = col(c).apply {
        setBackgroundResource(R.drawable.card_bg)
        clipToOutline = true
    }

    /**
     * Gather loose rows into one grouped card, with hairlines between them at text alignment.
     */
    fun groupList(c: Context, rows: List<View>, pad: Int = 68, divide: Boolean = true): LinearLayout {
        val box = if (divide) group(c) else col(c)
        rows.forEachIndexed { i, r ->
            if (i > 0) box.addView(insetDivider(c, pad))
            // Trailing padding is capped at 16.
            val rightKeep = r.paddingRight.coerceAtMost(c.dp(16))
            r.setPadding(c.dp(16), r.paddingTop, rightKeep, r.paddingBottom)
            // A row that already pinned its own height keeps it.
            val h = (r.layoutParams as? LinearLayout.LayoutParams)?.takeIf { it.height > 0 }?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
            box.addView(r, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
        }
        return box
    }

    /**
     * Shrinks a figure's text size by its length, but never below [minSp].
     */
    fun fitFigure(tv: TextView, source: Float, minSp: Float = 20f) {
        val n = tv.text.length
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (if (n <= 8) source else when {
            n <= 11 -> source * 0.84f
            n <= 15 -> source * 0.67f
            n <= 19 -> source * 0.54f
            else -> minSp
        }).coerceAtLeast(minSp))
        tv.maxLines = 1; tv.ellipsize = TextUtils.TruncateAt.START
    }

    fun empty(c: Context, @DrawableRes icon: Int, title: String, body: String, actionLabel: String?, onAction: ((View) -> Unit)?) =
        col(c).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(c.dp(24), c.dp(40), c.dp(24), c.dp(24))
            addView(icon(c, icon, Tok.DIM, 48))
            addView(text(c, title, Tok.Type.TITLE).apply {
                gravity = Gravity.CENTER // without it the title hangs out on the left of the centred start
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = c.dp(16) })
            addView(text(c, body, Tok.Type.BODY, Tok.MUTED).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = c.dp(8) })
            if (actionLabel != null && onAction != null) {
                addView(secondary(c, actionLabel, 48, onAction), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, c.dp(48)).apply { topMargin = c.dp(20) })
            }
        }

    /**
     * A row that chooses something: the coin it is, then what you would read it as.
     */
    fun selector(c: Context, coin: View, title: String, sub: String, onTap: (View) -> Unit) =
        row(c).apply {
            minimumHeight = c.dp(64)
            setBackgroundResource(R.drawable.field_bg)
            setPadding(c.dp(12), c.dp(10), c.dp(8), c.dp(10))
            addView(coin)
            addView(col(c).apply {
                addView(text(c, title, Tok.Type.BODY_L).apply { maxLines = 1 })
                addView(text(c, sub, Tok.Type.BODY_S, Tok.MUTED).apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                }, matchWrap(2, c))
            }, weight().apply { leftMargin = c.dp(12) })
            addView(icon(c, R.drawable.ic_chevron_down, Tok.MUTED, 20))
            contentDescription = "$title, $sub. Change"
            isClickable = true; isFocusable = true
            setOnClickListener { v -> Fx.tick(v); onTap(v) }
        }

    fun field(c: Context, hint: String, mono: Boolean = false, inputType: Int = InputType.TYPE_CLASS_TEXT) = EditText(c).apply {
        this.hint = hint
        setHintTextColor(Tok.DIM)
        setTextColor(Tok.TEXT)
        setBackgroundResource(R.drawable.field_bg)
        // Addresses and amounts read better in a monospaced face.
        typeface = if (mono) Tok.mono else Tok.regular
        textSize = 15f
        setPadding(c.dp(16), c.dp(16), c.dp(16), c.dp(16))
        minimumHeight = c.dp(56)
        this.inputType = inputType
    }

    // ─── the ledger's measure ────────────────────────────────────────────────

    /**
     * Shows a caution under a field, keeping the field's own background. Null clears.
     */
    fun fieldCaution(et: View?, helper: TextView, msg: String?) {
        if (et != null && et.getTag(R.id.field_bg_orig) == null) et.setTag(R.id.field_bg_orig, et.background ?: Unit)
        if (msg == null) { clearField(et, helper); return }
        // A caution never draws the error border; put the field's own background back.
        (et?.getTag(R.id.field_bg_orig) as? Drawable)?.let { et.background = it }
        setHelper(helper, msg, Tok.TEXT)
    }

    /** Shows an error under a field and gives the field the error border. Null clears both. */
    fun fieldError(et: View?, helper: TextView, msg: String?) {
        if (et != null && et.getTag(R.id.field_bg_orig) == null) et.setTag(R.id.field_bg_orig, et.background ?: Unit)
        if (msg == null) {
            // Clearing the error clears the border too.
            clearField(et, helper)
            return
        }
        et?.setBackgroundResource(R.drawable.field_error)
        setHelper(helper, msg, Tok.DANGER_TEXT)
    }

    /** Resets an error line's start mark and weight. */
    fun bindErrorLine(view: TextView?) {
        if (view == null) return
        view.setCompoundDrawablesRelative(null, null, null, null)
        view.typeface = Tok.medium
    }

    /** The line under a field that carries its caution or error; hidden until used. */
    fun helper(c: Context) = text(c, "", Tok.Type.BODY_S, Tok.MUTED).apply {
        typeface = Tok.medium
        visibility = View.GONE
        compoundDrawablePadding = c.dp(8)
        gravity = Gravity.TOP // a two-line caution pins the mark to line one, not the block's middle
        // Read it when it appears.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    private fun clearField(et: View?, helperView: TextView) {
        // Restore the field's own background.
        (et?.getTag(R.id.field_bg_orig) as? Drawable)?.let { et.background = it }
        helperView.visibility = View.GONE; helperView.text = ""
    }

    private fun setHelper(helperView: TextView, msg: String, color: Int) {
        // The caption owns the whole helper: clear any inherited start mark and set its weight here.
        helperView.setCompoundDrawablesRelative(null, null, null, null)
        helperView.typeface = Tok.medium
        helperView.setTextColor(color); helperView.text = msg
        if (helperView.visibility != View.VISIBLE) {
            helperView.visibility = View.VISIBLE
            // Fade in, never slide, and only when motion is on.
            if (Fx.motionOn(helperView.context)) {
                helperView.alpha = 0f
                helperView.animate().alpha(1f).setDuration(120).start()
            }
        }
    }

    // ─── addresses ───────────────────────────────────────────────────────────

    /** An address in blocks of four, with the middle muted and the first and last six characters in full text. */
    fun groupedAddress(addr: String): CharSequence {
        val sb = SpannableStringBuilder()
        addr.forEachIndexed { i, ch ->
            if (i > 0 && i % 4 == 0) sb.append('\u2009')
            val start = sb.length
            sb.append(ch)
            val muted = i >= 6 && i < addr.length - 6
            sb.setSpan(ForegroundColorSpan(if (muted) Tok.MUTED else Tok.TEXT), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sb
    }

    private fun addressBlocks(s: String): List<String> {
        if (s.length > 2 && (s.startsWith("0x") || s.startsWith("0X"))) {
            return listOf(s.substring(0, 2)) + s.substring(2).chunked(4)
        }
        return s.chunked(4)
    }

    /** The address's blocks spread as evenly as possible over [lines] lines, coloured like [groupedAddress]. */
    private fun balancedAddress(s: String, lines: Int): CharSequence {
        val blocks = addressBlocks(s)
        val n = blocks.size
        val rows = lines.coerceIn(1, Math.max(1, n))
        val per = n / rows
        val extra = n % rows
        val sb = SpannableStringBuilder()
        var b = 0
        var ci = 0
        for (r in 0 until rows) {
            if (r > 0) sb.append('\n')
            val count = (if (r < extra) 1 else 0) + per
            for (k in 0 until count) {
                if (k > 0) sb.append(' ')
                val block = blocks[b]
                for (ch in block) {
                    val start = sb.length
                    sb.append(ch)
                    val muted = ci >= 6 && ci < s.length - 6
                    sb.setSpan(ForegroundColorSpan(if (muted) Tok.MUTED else Tok.TEXT), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    ci++
                }
                b++
            }
        }
        return sb
    }

    /** Lays an address out on the fewest balanced lines that fit the view's width, refitting on layout changes. */
    fun fitAddress(tv: TextView, addr: String, maxLines: Int = 6) {
        tv.text = groupedAddress(addr)
        tv.maxLines = maxLines
        val fit: () -> Unit = fit@{
            val w = tv.width - tv.totalPaddingLeft - tv.totalPaddingRight
            // Refit only when the width or the address changed.
            if (w <= 0 || tv.getTag(R.id.addr_fit_width) == w && tv.getTag(R.id.addr_fit_addr) == addr) return@fit
            tv.setTag(R.id.addr_fit_width, w)
            tv.setTag(R.id.addr_fit_addr, addr)
            val paint = tv.paint
            var lines = maxLines
            for (n in 1..maxLines) {
                val widest = balancedAddress(addr, n).toString().split('\n').maxOf { paint.measureText(it) }
                if (widest <= w * 0.98f) {
                    lines = n
                    break
                }
            }
            tv.text = balancedAddress(addr, lines)
            tv.post { tv.requestLayout() }
        }
        clearFit(tv)
        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fit() }
        tv.setTag(R.id.addr_fit_listener, listener)
        tv.addOnLayoutChangeListener(listener)
        // Fit once laid out, unless a later call has replaced this listener.
        tv.post { if (tv.getTag(R.id.addr_fit_listener) === listener) fit() }
    }

    /** Removes a previous [fitAddress] listener and its remembered width and address. */
    fun clearFit(tv: TextView) {
        (tv.getTag(R.id.addr_fit_listener) as? View.OnLayoutChangeListener)?.let { tv.removeOnLayoutChangeListener(it) }
        tv.setTag(R.id.addr_fit_listener, null)
        tv.setTag(R.id.addr_fit_width, null)
        tv.setTag(R.id.addr_fit_addr, null)
    }

    // ─── the ledger's narrow room ────────────────────────────────────────────

    /** A top-aligned row of equal-width tiles. */
    fun actionRow(c: Context, tiles: List<View>) = row(c).apply {
        gravity = Gravity.TOP
        for (t in tiles) addView(t, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * An asset row: coin, name over a note, and the amount at the right edge so
     * figures line up down the screen, with an optional [fresh] line under it.
     */
    fun assetRow(
        c: Context, coin: View, name: String, sub: String, amount: String,
        amountColor: Int, fresh: String, freshColor: Int,
        onTap: ((View) -> Unit)?,
    ) = row(c).apply {
        minimumHeight = c.dp(64)
        setPadding(c.dp(20), c.dp(10), c.dp(20), c.dp(10))
        addView(coin)
        addView(col(c).apply {
            // A name can wrap.
            addView(text(c, name, Tok.Type.BODY_L).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            })
            addView(text(c, sub, Tok.Type.BODY_S, Tok.MUTED).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }, matchWrap(3, c))
        }, weight().apply { leftMargin = c.dp(12) })
        addView(col(c).apply {
            gravity = Gravity.END
            addView(amount(c, amount, if (amountColor == Tok.DIM) Tok.Type.BODY_S else Tok.Type.BODY_L, amountColor),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END })
            if (fresh.isNotEmpty()) addView(text(c, fresh, Tok.Type.BODY_S, freshColor).apply { gravity = Gravity.END; maxLines = 1 },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = c.dp(3) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = c.dp(12) })
        contentDescription = "$name, $sub, $amount, $fresh"
        pressable(this, onTap)
    }

    fun pair(c: Context, left: View, right: View) = row(c).apply {
        left.minimumHeight = c.dp(48); right.minimumHeight = c.dp(48)
        addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = c.dp(6) })
        addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = c.dp(6) })
    }

    /** An icon tile with a caption under it. */
    fun tile(c: Context, @DrawableRes icon: Int, label: String, onTap: (View) -> Unit) =
        col(c).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            // The icon's frame takes the tile's pressed state.
            addView(FrameLayout(c).apply {
                setBackgroundResource(R.drawable.tile_bg)
                isDuplicateParentStateEnabled = true
                addView(icon(c, icon), FrameLayout.LayoutParams(c.dp(24), c.dp(24), Gravity.CENTER))
            }, LinearLayout.LayoutParams(c.dp(56), c.dp(56)))
            // Labels may wrap to two lines.
            addView(text(c, label, Tok.Type.CAPTION, Tok.TEXT).apply {
                gravity = Gravity.CENTER; maxLines = 2
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = c.dp(6) })
            contentDescription = label
            isClickable = true; isFocusable = true
            setOnClickListener { v -> Fx.tick(v); onTap(v) }
        }

    /** A disabled tile is dimmed as well as disabled. */
    fun setTileEnabled(t: View, enabled: Boolean) {
        t.alpha = if (enabled) 1f else 0.4f
        t.isEnabled = enabled
    }

    /** A letter badge for a label without a logo; "#" when the label is blank. */
    fun monogram(c: Context, label: String, sizeDp: Int = 32): View = TextView(c).apply {
        text = label.trim().firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "#"
        Tok.style(this, Tok.Type.BODY_S, Tok.TEXT)
        typeface = Tok.semibold
        gravity = Gravity.CENTER
        background = GradientDrawable().apply { setColor(Tok.RAISED2); cornerRadius = Tok.dpf(c, 10f) }
        layoutParams = LinearLayout.LayoutParams(c.dp(sizeDp), c.dp(sizeDp))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    // ─── small helpers ───────────────────────────────────────────────────────

    /** Params for the flexible child of a row. */
    fun weight() = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

    /** Full width, wrap height, with a top margin in dp when a context is given. */
    fun matchWrap(top: Int = 0, ctx: Context? = null) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { if (ctx != null) topMargin = ctx.dp(top) }

    /** Adds [v] to [parent] full width, with a top gap in dp. Returns [v] so calls can be linked without re-building the LayoutParams. */
    fun <T : View> add(parent: ViewGroup, v: T, topDp: Int = 0, heightDp: Int = ViewGroup.LayoutParams.WRAP_CONTENT): T {
        parent.addView(v, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (heightDp == ViewGroup.LayoutParams.WRAP_CONTENT) heightDp else parent.context.dp(heightDp),
        ).apply { topMargin = parent.context.dp(topDp) })
        return v
    }

    /** Adds a grouped card, inset 16 from each edge, with a top gap in dp. Returns the card. */
    fun <T : View> addGroup(parent: ViewGroup, g: T, topDp: Int = 0): T {
        parent.addView(g, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = parent.context.dp(topDp); leftMargin = parent.context.dp(16); rightMargin = parent.context.dp(16) })
        return g
    }

    /** A rounded rectangle, with a stroke when [strokeWidth] is positive. */
    fun rounded(color: Int, radius: Float, strokeWidth: Int = 0, strokeColor: Int = 0): Drawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
        if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
    }

    /** Keeps the first [head] and last [tail] characters of a long string. */
    fun short(s: String, head: Int = 6, tail: Int = 4): String {
        if (s.length <= head + tail + 1) return s
        return s.take(head) + "\u2026" + s.takeLast(tail)
    }
}
