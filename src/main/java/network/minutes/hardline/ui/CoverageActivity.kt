/*
 * Builds a coverage screen from DialPlan data: a card for the recommended country and a list of
 * every country with its line count. render inflates the layout and fills it from scratch. A row
 * tap saves that country through Prefs and then calls render again, so the whole screen is rebuilt
 * from fresh data. countryName and flag turn each country code into the text shown in the card,
 * the rows and their spoken descriptions.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import java.util.Locale

import network.minutes.hardline.R
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.TopBar

/**
 * Coverage: shows your recommended pool and every country's line count as a
 * tappable list, plus the random-per-call explanation. Tapping a country makes
 * it the preferred one.
 */
class CoverageActivity : Activity() {

    private fun render() {
        // Each render inflates the layout again, so TopBar and Edge are installed on the new views
        // every time, and views and listeners from the last pass are dropped.
        setContentView(R.layout.activity_coverage)
        TopBar.install(this)
        Edge.fit(this)
        findViewById<LineView>(R.id.line).visibility = View.GONE
        val root = findViewById<LinearLayout>(R.id.pools)

        val rec = DialPlan.recommended(this)
        val countries = DialPlan.countries(this)
        // This is null when the recommended code is not among the listed countries; the card then
        // leaves out the line count.
        val mine = countries.firstOrNull { it.first == rec }

        // Your pool card.
        val hero = Kit.group(this).apply {
            setPadding(
                Tok.dp(this@CoverageActivity, 16), Tok.dp(this@CoverageActivity, 14),
                Tok.dp(this@CoverageActivity, 16), Tok.dp(this@CoverageActivity, 14))
            addView(Kit.text(
                this@CoverageActivity,
                "${flag(rec)}  Your pool: ${countryName(rec)}",
                Tok.Type.TITLE))
            val n = mine?.second
            // Every count except 1 takes the plural, so 0 reads "0 lines"; the rows and their
            // descriptions use the same rule.
            addView(Kit.text(
                this@CoverageActivity,
                (if (n != null) "$n line${if (n == 1) "" else "s"} · " else "") +
                        "A random number from this pool on every call",
                Tok.Type.BODY_S, Tok.MUTED),
                Kit.matchWrap(top = 4, ctx = this@CoverageActivity))
        }
        root.addView(hero, Kit.matchWrap(top = 16, ctx = this))

        root.addView(Kit.section(this, "All countries · tap to prefer one").apply {
            setPadding(0, Tok.dp(this@CoverageActivity, 20), 0, Tok.dp(this@CoverageActivity, 8))
        })

        // One row per country, sorted by its readable name, with the flag emoji
        // beside it. Tap to prefer that country.
        val rows = countries.sortedBy { countryName(it.first) }
        // The rows were sorted by display name, not by code, so their order depends on the device
        // language.
        root.addView(Kit.groupList(this,
            rows.map { (cc, n) ->
                Kit.row(this).apply {
                    minimumHeight = Tok.dp(this@CoverageActivity, 52)
                    setPadding(Tok.dp(this@CoverageActivity, 4), 0, Tok.dp(this@CoverageActivity, 4), 0)
                    addView(Kit.text(this@CoverageActivity, flag(cc), Tok.Type.BODY)
                        .apply { textSize = 20f })
                    addView(Kit.text(this@CoverageActivity, countryName(cc),
                        Tok.Type.BODY, Tok.TEXT).apply {
                        // The same cc == rec test gives the recommended row four things: semibold
                        // text, a check icon, the selected state and an extra phrase in its
                        // description.
                        if (cc == rec) typeface = Tok.semibold
                    }, Kit.weight().apply { leftMargin = Tok.dp(this@CoverageActivity, 14) })
                    addView(Kit.text(this@CoverageActivity, "$n line${if (n == 1) "" else "s"}",
                        Tok.Type.BODY, Tok.MUTED, mono = true)
                        .apply { textSize = 14f })
                    if (cc == rec) addView(Kit.icon(this@CoverageActivity,
                        R.drawable.ic_check, Tok.TEXT, 18),
                        LinearLayout.LayoutParams(
                            Tok.dp(this@CoverageActivity, 18),
                            Tok.dp(this@CoverageActivity, 18)
                        ).apply { leftMargin = Tok.dp(this@CoverageActivity, 10) })
                    isSelected = cc == rec
                    setBackgroundResource(R.drawable.row_bg)
                    contentDescription = "${countryName(cc)}, $n line${if (n == 1) "" else "s"}" +
                            (if (cc == rec) ", your pool, selected" else "")
                    setOnClickListener {
                        // Prefer this country, then repaint.
                        Fx.tick(it)
                        Prefs.setPreferCountry(this@CoverageActivity, cc)
                        // The preference is saved before the rebuild, so the new render reads the
                        // recommendation after the change.
                        render()
                    }
                }
            }, pad = 58), Kit.matchWrap())
        Fx.stagger(hero)
    }

    /** Country code → readable name from the platform; falls back to the code itself. */
    private fun countryName(cc: String): String =
        Locale("", cc).displayCountry.ifBlank { cc }

    private fun flag(cc: String): String {
        // Only a two-letter ASCII code gets a flag; any other input returns an empty string, and
        // only the name follows.
        if (cc.length != 2 || cc.any { it !in 'A'..'Z' && it !in 'a'..'z' }) return ""
        // Each letter is shifted from the regional indicator for A: "de" becomes "DE", then code
        // points 0x1F1E9 and 0x1F1EA, which the platform shows as one flag.
        return cc.uppercase().map { 0x1F1E6 + (it - 'A') }
            .joinToString("") { String(Character.toChars(it)) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }
}
