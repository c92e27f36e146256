package network.minutes.hardline.ui.kit

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView

import network.minutes.hardline.R

/** Design tokens: sizes, motion durations, colors, fonts and the type ramp. */
object Tok {
    // Sizes (dp).
    const val BTN = 56
    const val TOPBAR = 56
    const val RADIUS = 16
    const val RADIUS_SHEET = 16
    const val TILE = 56
    const val GROUP_INSET = 16
    const val SECTION = 32
    const val GUTTER = 20
    const val ROW = 56
    const val ROW_HISTORY = 64
    const val ROW_ASSET = 64

    // Motion durations (ms).
    const val MICRO = 120L
    const val SMALL = 200L
    const val MEDIUM = 280L
    const val LARGE = 450L

    // Fonts: system fallbacks until load() reads them from res/font.
    @Volatile private var loaded = false
    var regular: Typeface = Typeface.SANS_SERIF; private set
    var medium: Typeface = Typeface.SANS_SERIF; private set
    var semibold: Typeface = Typeface.DEFAULT_BOLD; private set
    var display: Typeface = Typeface.DEFAULT_BOLD; private set
    var mono: Typeface = Typeface.MONOSPACE; private set

    // Colors: dark defaults, replaced from resources in load().
    var INK = 0xFF000000.toInt(); private set
    var PANEL = 0xFF111214.toInt(); private set
    var RAISED = 0xFF1B1C1F.toInt(); private set
    var RAISED2 = 0xFF25262A.toInt(); private set
    var TEXT = 0xFFFFFFFF.toInt(); private set
    var MUTED = 0xFFA3A3A0.toInt(); private set
    var DIM    = 0xFF6B6B68.toInt(); private set
    var HAIRLINE = 0x1AFFFFFF.toInt(); private set
    var STROKE = 0x33FFFFFF.toInt(); private set
    var CONFIRM = 0xFF2BD9A9.toInt(); private set
    var DANGER = 0xFFFF6B6B.toInt(); private set
    var WARN = 0xFFE8B04A.toInt(); private set
    var SCRIM = 0xB3000000.toInt(); private set
    var DANGER_TEXT = 0xFFFF8F8F.toInt(); private set
    var DANGER_FILL = 0xFF322427.toInt(); private set

    /**
     * Rounds to the nearest pixel. For example, 3dp at density 1.5 is 4.5, and adding 0.5 gives
     * 5px.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Unrounded, for float values such as corner radii and translations. For example, 16f at
     * density 2.75 gives 44f.
     */
    fun dpf(ctx: Context, v: Float): Float = v * ctx.resources.displayMetrics.density

    /** Same color as PANEL. */
    val SURFACE: Int get() = PANEL

    /** Reads the colors again whenever the night mode changes; fonts are read only once. */
    fun load(ctx: Context) {
        // Only the night bits are compared, so other uiMode changes do not reload colors.
        val mode = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // The first call always loads, because loaded starts false.
        if (loaded && mode == loadedMode) return
        loadedMode = mode
        INK = ctx.getColor(R.color.ink)
        PANEL = ctx.getColor(R.color.panel)
        RAISED = ctx.getColor(R.color.raised)
        RAISED2 = ctx.getColor(R.color.raised2)
        TEXT = ctx.getColor(R.color.text)
        MUTED = ctx.getColor(R.color.muted)
        DIM = ctx.getColor(R.color.dim)
        HAIRLINE = ctx.getColor(R.color.hairline)
        STROKE = ctx.getColor(R.color.stroke)
        CONFIRM = ctx.getColor(R.color.confirm)
        DANGER = ctx.getColor(R.color.danger)
        WARN = ctx.getColor(R.color.warn)
        SCRIM = ctx.getColor(R.color.scrim)
        DANGER_TEXT = ctx.getColor(R.color.danger_text)
        DANGER_FILL = ctx.getColor(R.color.danger_fill)
        // Fonts are read only once. If one throws, the fonts assigned before it stay loaded and
        // the rest keep their system fallbacks. loaded still becomes true, so the load is never
        // retried.
        if (!loaded) {
            try {
                regular = ctx.resources.getFont(R.font.inter_regular)
                medium = ctx.resources.getFont(R.font.inter_medium)
                semibold = ctx.resources.getFont(R.font.inter_semibold)
                display = ctx.resources.getFont(R.font.inter_display_semibold)
                mono = ctx.resources.getFont(R.font.jetbrains_mono)
            } catch (e: Exception) {
                // keep the system fonts if a font fails to load
            }
            loaded = true
        }
    }
    /**
     * -1 matches no masked night value, so the mode stored on the first load always replaces it.
     */
    @Volatile private var loadedMode = -1

    /** Applies a type ramp step with a text color; spacing turns on tabular figures. */
    fun style(tv: TextView, t: Type, color: Int = TEXT, spacing: Boolean = false) {
        // Any weight outside 0..3 gets the mono face.
        tv.typeface = when (t.weight) { 0 -> regular; 1 -> medium; 2 -> semibold; 3 -> display; else -> mono }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, t.sp)
        // Extra spacing is given in dp and converted to px. For example, BODY's 5dp at density 2
        // adds 10px per line, and the multiplier of 1 keeps the font's own line height.
        if (t.extra > 0) tv.setLineSpacing(t.extra * tv.resources.displayMetrics.density, 1f)
        tv.letterSpacing = t.track
        // The TEXT default is read at each call, so views styled before a night-mode reload keep
        // the old color until they are styled again.
        tv.setTextColor(color)
        tv.includeFontPadding = false
        if (spacing) tv.fontFeatureSettings = "tnum"   // amounts align
    }

    /**
     * The type ramp: size in sp, weight (0 regular, 1 medium, 2 semibold, 3 display, 4 mono),
     * extra line spacing in dp and letter spacing in em.
     */
    enum class Type(val sp: Float, val weight: Int, val extra: Float, val track: Float) {
        DISPLAY_XL(48f, 3, 0f, -0.02f),
        DISPLAY(40f, 3, 0f, -0.02f),
        HOLDINGS(34f, 3, 0f, -0.02f),
        HEADLINE(28f, 3, 0f, -0.02f),
        TITLE(20f, 2, 4f, 0f),
        BODY_L(16f, 1, 3f, 0f),
        BODY(15f, 0, 5f, 0f),
        BODY_S(13f, 0, 3f, 0f),
        CAPTION(12f, 1, 2f, 0f),
        SECTION(13f, 2, 2f, 0f),
        TAG(11f, 2, 0f, 0.06f),
        MONO(15f, 4, 4f, 0f),
        MONO_S(13f, 4, 3f, 0f),
    }
}
