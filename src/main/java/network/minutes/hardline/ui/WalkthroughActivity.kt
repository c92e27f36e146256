/*
 * Drives the intro from one mutable index. onCreate either leaves at once when the stored flag is
 * set, or inflates the layout, adds one indicator bar per panel and wires Skip and Next. Next
 * advances the index and calls render(), which rebinds text, art, button label and bar colors from
 * panels[index]. Skip, and Next on the last panel, both go through finishToHome().
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import network.minutes.hardline.R
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.kit.Tok

/** First-launch walkthrough: four panels, each skippable, shown once (flag in
 *  Prefs), then Home. Always rendered in night mode (attachBaseContext). */
class WalkthroughActivity : Activity() {

    /** Title + subtitle + intro art per panel; render() swaps in place. */
    data class Panel(val title: Int, val body: Int, val art: Int)
    private val panels = listOf(
        Panel(R.string.a14_t1, R.string.a14_t1b, R.drawable.intro_offline),
        Panel(R.string.a14_t2, R.string.a14_t2b, R.drawable.intro_call),
        Panel(R.string.a14_t3, R.string.a14_t3b, R.drawable.intro_scan),
        Panel(R.string.a14_t4, R.string.a14_t4b, R.drawable.intro_receive))
    /**
     * Stays within 0..panels.size-1, because Next only increments while below the last index;
     * onCreate does not read it from the Bundle.
     */
    private var index = 0

    override fun attachBaseContext(base: Context) {
        val dm = base.resources.configuration
        // Copies the base configuration so only this context's uiMode changes, clearing just the
        // night bits before setting night-yes.
        val cfg = android.content.res.Configuration(dm)
        // Force night mode regardless of the system setting.
        cfg.uiMode = (cfg.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK.inv()) or
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        super.attachBaseContext(base.createConfigurationContext(cfg))
    }

    private fun finishToHome() {
        // The flag is written before Home starts, so the early return in onCreate catches any
        // later launch.
        Prefs.raw(this).edit().putBoolean(SEEN, true).apply()
        startActivity(Intent(this, HomeActivity::class.java)); finish()
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Resume rule: already seen -> straight to home.
        if (Prefs.raw(this).getBoolean(SEEN, false)) { finishToHome(); return }
        setContentView(R.layout.activity_walkthrough)
        Edge.fit(this)
        buildDots()
        findViewById<TextView>(R.id.skip).setOnClickListener { Fx.tick(it); finishToHome() }
        findViewById<Button>(R.id.next).setOnClickListener {
            Fx.tick(it)
            // With four panels, Next on index 3 finishes; otherwise the index goes 0 to 1 to 2 to
            // 3 and render() rebinds.
            if (index >= panels.size - 1) finishToHome() else { index++; render() }
        }
        render()
    }

    private fun buildDots() {
        val row = findViewById<LinearLayout>(R.id.dots)
        val d = resources.displayMetrics.density
        // One thin bar per panel; colored in render().
        for (i in panels.indices) row.addView(View(this).apply {
            // At density 2.0 each bar is 32 by 4 px with a 12 px right margin.
            layoutParams = LinearLayout.LayoutParams((16 * d).toInt(), (2 * d).toInt()).apply {
                rightMargin = (6 * d).toInt()
            }
        })
    }

    private fun render() {
        val p = panels[index]
        val title = findViewById<TextView>(R.id.title)
        val body = findViewById<TextView>(R.id.body)
        title.setText(p.title)
        body.setText(p.body)
        val art = findViewById<ImageView>(R.id.art)
        art.setImageResource(p.art)
        if (Fx.motionOn(this)) {
            // Quick fade-in of the art only.
            art.alpha = 0f
            art.animate().alpha(1f).setDuration(280).start()
        } else art.alpha = 1f
        Fx.stagger(title, body)
        findViewById<Button>(R.id.next).text =
            getString(if (index == panels.size - 1) R.string.a14_begin else R.string.a14_next)
        val row = findViewById<LinearLayout>(R.id.dots)
        // Relies on buildDots() adding exactly one child per panel, in order, so child i matches
        // panel i.
        for (i in 0 until row.childCount)
            row.getChildAt(i).setBackgroundColor(if (i == index) Tok.TEXT else Tok.STROKE)
    }

    private companion object {
        const val SEEN = "seen_walkthrough"
    }
}
