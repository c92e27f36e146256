package network.minutes.hardline.ui.kit

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.ui.Fx
import network.minutes.hardline.ui.LineView

/**
 * THE CALL SCREEN.
 *
 * While a call is in flight the screen is DARK and FULL: an animated line and
 * one paragraph telling the user to stay on the call until they hear the result.
 *
 * Dismissal is automatic and watches the call STATE: while visible the overlay
 * checks the phone's audio mode once a second, and once the phone is no longer
 * in a call (and the grace after showing has passed) it clears itself and
 * calls [onEnded].
 */
class CallOverlay(private val a: Activity) {

    /** Called once when the call is over and the overlay has cleared itself. */
    var onEnded: (() -> Unit)? = null

    private var view: View? = null
    private var title: TextView? = null
    private var body: TextView? = null
    private var shownAt = 0L
    /** Est dial+transcription seconds — drives the body COPY only ("takes ~Ns"). */
    private var estSecs = 0

    private val handler = Handler(Looper.getMainLooper())
    /** Watch the LINE (phone call state), not a stopwatch: once a second while
     *  visible, repaint while the call is live (or within the grace), otherwise
     *  clear and report the end. */
    private val poll = object : Runnable {
        override fun run() {
            // After hide() the pending tick finds no view and returns without rescheduling, so the
            // loop stops.
            if (view == null) return
            // The overlay stays up while the audio mode reads in-call, or for the first 6 s after
            // show() even if the line still reads idle. Once both fail it clears itself and
            // reports the end.
            val still = inCall(a) || System.currentTimeMillis() - shownAt <= GRACE_MS
            if (still) { paintBody(); handler.postDelayed(this, 1000) }
            else { hide(); onEnded?.invoke() }
        }
    }

    val showing: Boolean get() = view != null

    private fun paintBody() {
        val b = body ?: return
        val live = inCall(a)
        val who = if (live) "Your phone is on the call to TELRPC."
                  else "Your phone is calling TELRPC."
        // After 5 s on a live line, point to the call notification as the way
        // back to the call.
        val getBack = if (live && System.currentTimeMillis() - shownAt > 5000)
            "\n\nTo get back to the call, use the call notification at the top of the screen."
        else ""
        b.text = "$who It takes ${duration(estSecs)}. Stay on until you hear the result, " +
                 "then come back here." + getBack
    }

    fun show(estSecs: Int) {
        // Resetting shownAt on every show() restarts both the grace and the 5 s notification hint.
        this.estSecs = estSecs; shownAt = System.currentTimeMillis()
        // If the overlay is already visible, only the text is updated with the new estimate, so a
        // second overlay is never stacked.
        if (view != null) { paintBody(); return }

        // Without a content root nothing is added and view stays null, so showing stays false.
        val root = a.findViewById<ViewGroup>(android.R.id.content) ?: return

        val col = Kit.col(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Tok.dp(a, 20), Tok.dp(a, 24),
                       Tok.dp(a, 20), Tok.dp(a, 24))
        }
        // The animated line.
        val line = LineView(a, null)
        col.addView(Kit.icon(a, R.drawable.ic_call, Tok.TEXT, 32),
            LinearLayout.LayoutParams(Tok.dp(a, 32), Tok.dp(a, 32)))
        title = Kit.text(a, "Sending… keep the call open", Tok.Type.HEADLINE).apply {
            // A11y: announce changes politely to screen-reader users.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        col.addView(title, Kit.matchWrap(20, a))
        col.addView(line, LinearLayout.LayoutParams(-1, Tok.dp(a, 2)).apply {
            topMargin = Tok.dp(a, 20)
        })
        body = Kit.text(a, "", Tok.Type.BODY, Tok.MUTED, true)
        col.addView(body, Kit.matchWrap(20, a))
        col.addView(Kit.text(a,
            "Your money only moves if the line reads the whole transaction. " +
            "Hanging up early sends nothing; you can call again with the same signed send.",
            Tok.Type.BODY_S, Tok.MUTED),
            Kit.matchWrap(14, a))
        // Quiet escape. Never a warning; the copy above is the warning.
        val hide = Kit.textButton(a, "Hide this", Tok.MUTED) { hide() }.apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL }
        col.addView(hide, LinearLayout.LayoutParams(-2, -2).apply {
            // The negative start margin pulls the text button 12 dp into the column's 20 dp
            // padding.
            topMargin = Tok.dp(a, 20); marginStart = -Tok.dp(a, 12)
        })

        // A clickable, focusable full-screen layer takes the touches, so the screen underneath
        // cannot be tapped through the overlay.
        val wrap = FrameLayout(a).apply { setBackgroundColor(Tok.INK); isClickable = true; isFocusable = true }
        // Scrollable: at large font sizes this content can exceed the screen
        // height, and "Hide this" must stay reachable.
        val scroll = ScrollView(a).apply {
            // Fill-viewport stretches short content to the screen height, so CENTER_VERTICAL can
            // centre it. Longer content scrolls instead.
            isFillViewport = true
            addView(col, FrameLayout.LayoutParams(-1, -2))
        }
        wrap.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        root.addView(wrap, FrameLayout.LayoutParams(-1, -1))
        // view is set only once the layer is attached, so showing turns true only then.
        view = wrap
        paintBody()
        handler.removeCallbacks(poll); handler.postDelayed(poll, 1000)
        line.pulseForever()
        if (Fx.motionOn(a)) {
            wrap.alpha = 0f; wrap.animate().alpha(1f).setDuration(280).start()
        }
    }

    /** Paired with onResume/onPause so the call poll only runs while visible. */
    fun onResume() {
        if (view != null) {
            handler.removeCallbacks(poll)
            // Checking right away on return means a call that ended while paused clears the
            // overlay at once. Removing the callback first stops two polls from running.
            if (inCall(a) || System.currentTimeMillis() - shownAt <= GRACE_MS) {
                paintBody(); handler.postDelayed(poll, 1000)
            } else {
                hide(); onEnded?.invoke()
            }
        }
    }
    fun onPause() { handler.removeCallbacks(poll) }

    /**
     * view is cleared before removal so a pending poll exits. Repeat calls do nothing. Hiding this
     * way never calls onEnded; only the poll and onResume do.
     */
    fun hide() { handler.removeCallbacks(poll); val v = view ?: return; view = null; (v.parent as? ViewGroup)?.removeView(v) }

    companion object {
        /** How long after [show] the overlay stays up even if the line reads idle. */
        private const val GRACE_MS = 6_000L

        /**
         * Dialable characters (digits, `*` and `#`) after the first `,,` pause
         * in [code]'s scheme-specific part. Returns 0 when there is no code.
         */
        fun digitsOf(code: android.net.Uri?): Int {
            val body = code?.schemeSpecificPart ?: return 0
            val at = body.indexOf(",,")
            if (at < 0) return 0
            // Example: "tel:555,,12*3#" gives "12*3#" after the first ",,", so 5. Commas and other
            // characters are not counted.
            return body.substring(at + 2).count { Character.isDigit(it) || it == '*' || it == '#' }
        }

        /** Estimated call seconds: tone time for [digits] plus 25 s. */
        fun estimateSecs(digits: Int) = Hlp.estSeconds(digits) + 25

        fun duration(secs: Int): String {
            if (secs <= 0) return "a few minutes"
            // The value is rounded up to a multiple of 5 s, so 42 gives "about 45 seconds" and 88
            // gives "about 90 seconds".
            if (secs < 90) { val r = ((secs + 4) / 5) * 5; return "about $r seconds" }
            // At 90 s and above: 90 gives "about 1 min 30 s", and 118 rounds to 120, giving "about
            // 2 min".
            val r = ((secs + 4) / 5) * 5; val m = r / 60; val s = r % 60
            return "about $m min" + if (s == 0) "" else " $s s"
        }

        /** In-call or in-communication audio mode means a call is holding the audio. */
        fun inCall(c: Context): Boolean = try {
            val am = c.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // A missing audio service counts as MODE_NORMAL, and any exception counts as not in a
            // call.
            val m = am?.mode ?: AudioManager.MODE_NORMAL
            m == AudioManager.MODE_IN_CALL || m == AudioManager.MODE_IN_COMMUNICATION
        } catch (e: Throwable) { false }
    }
}
