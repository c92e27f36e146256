package network.minutes.hardline.ui.kit

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.TextView

import network.minutes.hardline.R
import network.minutes.hardline.ui.Fx

/**
 * Transient feedback at the bottom of the screen. A new snack replaces the one on screen, and
 * each removes itself after a few seconds.
 */
object Snack {

    /** Tone of the message; ERROR is announced assertively, shown in the medium face and held longer. */
    enum class Kind { NEUTRAL, SUCCESS, ERROR }

    fun show(a: Activity, msg: String) = show(a, msg, Kind.NEUTRAL)

    fun show(a: Activity, msg: String, kind: Kind) {
        val root = a.findViewById<FrameLayout>(android.R.id.content) ?: return
        // Only one snack exists at a time; the lookup depends on the same tag set below.
        root.findViewWithTag<View>("snack")?.let { root.removeView(it) }

        val tv = TextView(a).apply {
            tag = "snack"
            text = msg
            Tok.style(this, Tok.Type.BODY, Tok.TEXT)
            background = Kit.rounded(Tok.RAISED2, Tok.dpf(a, 12f),
                1, Tok.HAIRLINE)
            setPadding(Tok.dp(a, 16), Tok.dp(a, 14), Tok.dp(a, 16), Tok.dp(a, 14))
            // Errors are announced assertively, everything else politely.
            accessibilityLiveRegion = if (kind == Kind.ERROR) View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
                else View.ACCESSIBILITY_LIVE_REGION_POLITE
            if (kind == Kind.ERROR) typeface = Tok.medium
            gravity = Gravity.CENTER_VERTICAL
        }
        // Sit higher when the home screen's bottom control is present.
        val onHome = a.findViewById<View?>(R.id.t_home) != null
        root.addView(tv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
            .apply { setMargins(Tok.dp(a, 20), 0, Tok.dp(a, 20),
                Tok.dp(a, 16) + (if (onHome) Tok.dp(a, 64) else 0)) })

        // Slides up on entry and back down on exit; without motion it just appears and disappears.
        val motion = Fx.motionOn(a)
        if (motion) {
            // Starts transparent and 16dp below its resting place, then moves up into place over
            // 200ms.
            tv.alpha = 0f
            tv.translationY = Tok.dpf(a, 16f)
            tv.animate().alpha(1f).translationY(0f).setDuration(200).setInterpolator(Fx.ENTER).start()
        }
        // If a newer snack has replaced this one, it is no longer a child of root, so removing it
        // here leaves the newer snack in place.
        tv.postDelayed({
            if (motion) {
                tv.animate().alpha(0f).translationY(Tok.dpf(a, 16f)).setDuration(200)
                    .setInterpolator(Fx.EXIT)
                    .withEndAction { root.removeView(tv) }
                    .start()
            } else {
                root.removeView(tv)
            }
        }, holdMs(a, kind))
    }

    /** How long the snack stays: 4s for errors, 2.5s otherwise, adjusted to the system's
     * recommended accessibility timeout when available. */
    private fun holdMs(a: Activity, kind: Kind): Long {
        // Values used when no accessibility setting asks for more time; the returned value is used
        // as it is.
        val floor = if (kind == Kind.ERROR) 4000 else 2500
        // Falls back to the fixed value when the service is unavailable.
        val recommended = (a.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)
            ?.getRecommendedTimeoutMillis(floor, AccessibilityManager.FLAG_CONTENT_TEXT) ?: floor
        return recommended.toLong()
    }
}
