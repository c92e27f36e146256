package network.minutes.hardline.ui.kit

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import network.minutes.hardline.R
import network.minutes.hardline.ui.ConfirmSend
import network.minutes.hardline.ui.Fx

/**
 * A bottom sheet: a draggable handle, header / body / sticky footer slots, swipe-down dismisses
 * past a threshold, IME-aware, and a wrap-content sheet is capped at 92% of the root height with
 * the footer fixed outside the body's scroll region when content overflows.
 * Tap-outside, system-back, swipe-down, and explicit [dismiss] all run the dismissal hooks.
 */
class Sheet(private val a: Activity, title: String?, private val full: Boolean = false, private val scroll: Boolean = true) {

    private val dlg = Dialog(a, android.R.style.Theme_Translucent_NoTitleBar)
    private val root = FrameLayout(a)
    val panel: LinearLayout = Kit.col(a)
    /* everything below the header is content; consumers add children via body.addView directly.
       Inside the scroll wrapper by default; with scroll = false it sits directly under the header. */
    val body: LinearLayout = Kit.col(a)
    val footer: LinearLayout = Kit.col(a)
    val header: LinearLayout = Kit.row(a)
    private var onDismissed: (() -> Unit)? = null
    private val hooks = ArrayList<() -> Unit>()
    private val density = a.resources.displayMetrics.density
    private var scrollView: ScrollView? = null
    /**
     * Values are rounded to the nearest pixel. For example, 4dp at density 2.625 becomes 11px.
     */
    private fun dp(v: Int) = (v * density + 0.5f).toInt()
    private var closing = false

    init {
        dlg.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE) /* sheets with sensitive text can't be screenshotted */
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        root.setBackgroundColor(Tok.SCRIM)
        root.setOnClickListener { dismiss() }

        panel.setBackgroundResource(R.drawable.sheet_bg)
        // Marking the panel clickable makes it consume taps. Otherwise they would fall through to
        // the root's tap-to-dismiss listener.
        panel.isClickable = true
        val handle = View(a).apply { setBackgroundResource(R.drawable.sheet_handle) }
        val hp = LinearLayout.LayoutParams(dp(32), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(8) }
        panel.addView(handle, hp)

        /* header: the title, or a flexible spacer when there is none */
        header.setPadding(dp(20), dp(12), dp(8), dp(4))
        header.minimumHeight = dp(52)
        if (title != null) header.addView(Kit.text(a, title, Tok.Type.TITLE).apply { accessibilityHeading(this) }, Kit.weight())
        else header.addView(View(a), LinearLayout.LayoutParams(0, 1, 1f))
        panel.addView(header)

        /* body wrapper. The bottom safe-area inset goes to the panel's padding, not the footer's. */
        body.setPadding(0, dp(4), 0, dp(8))
        if (scroll) {
            /* full-height sheets flex-fill below the header; others wrap content and are capped below */
            scrollView = ScrollView(a).apply {
                isFillViewport = false
                overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                addView(body)
            }
            panel.addView(scrollView, LinearLayout.LayoutParams(-1, if (full) 0 else -2, if (full) 1f else 0f))
        } else {
            panel.addView(body, LinearLayout.LayoutParams(-1, if (full) 0 else -2, if (full) 1f else 0f))
        }

        /* footer: sticky action strip outside the body's scroll region. Its bottom padding is
           independent of the panel-level inset, so the nav-bar gap is filled by the panel's sheet_bg. */
        footer.setPadding(dp(20), 0, dp(20), dp(16))
        panel.addView(footer)

        val screenH = a.resources.displayMetrics.heightPixels
        val hh = if (full) FrameLayout.LayoutParams.MATCH_PARENT else FrameLayout.LayoutParams.WRAP_CONTENT
        val flp = FrameLayout.LayoutParams(-1, hh, Gravity.BOTTOM)
        // Full-height sheets leave an 8% gap at the top. For example, a 2000px screen gives a
        // 160px top margin.
        if (full) flp.topMargin = (screenH * 0.08f).toInt()
        root.addView(panel, flp)

        /* wide windows center the sheet at a comfortable reading width instead of letting it span
           the full screen. */
        val maxW = dp(600)
        root.addOnLayoutChangeListener { _, l, _, r, _, _, _, _, _ ->
            val w = r - l
            val target = if (w > maxW) maxW else -1
            // The layout params are updated only when the target changes. Setting them on every
            // pass would request a fresh layout each time and loop.
            if (flp.width != target) {
                flp.width = target; flp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                // Posting defers the change out of the current layout pass.
                panel.post { panel.layoutParams = flp }
            }
        }

        /* wrap-content tall sheets that overflow still need to keep the footer pinned: clamp panel
           height to 92% of the root and switch the wrapper's scroll flex to weight 1. */
        if (!full) panel.post {
            // This runs once after the first layout. If the root is not measured yet (height 0),
            // the clamp is skipped. For example, a root of 2000px caps the panel at 1840px.
            val maxH = (root.height * 0.92f).toInt()
            if (maxH > 0 && panel.height > maxH) {
                flp.height = maxH
                panel.layoutParams = flp
                // Giving the wrapper weight 1 at height 0 lets it shrink and scroll, so the footer
                // stays visible. With `scroll = false` there is no wrapper and only the panel
                // height is clamped.
                scrollView?.layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
            }
        }
        root.setOnApplyWindowInsetsListener { _, insets ->
            var top = 0; var bottom = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val sys = insets.getInsets(WindowInsets.Type.systemBars())
                val ime = insets.getInsets(WindowInsets.Type.ime())
                // The IME usually overlaps the navigation bar, so the larger of the two bottom
                // insets is used.
                top = sys.top; bottom = maxOf(sys.bottom, ime.bottom)  // the IME raises the bottom padding
            } else { top = insets.systemWindowInsetTop; bottom = insets.systemWindowInsetBottom }
            root.setPadding(0, top, 0, 0) /* status bar above the scrim; scrim covers the nav-bar zone */
            panel.setPadding(0, 0, 0, bottom) /* panel sheet_bg fills the nav-bar gap */
            insets
        }

        installDrag(handle)
        dlg.setContentView(root)
        // The window spans the whole screen so the scrim covers everything behind the sheet.
        dlg.window?.setLayout(-1, -1)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            // Without this the decor would consume the insets before the root's listener could
            // apply them itself.
            dlg.window?.let { it.setDecorFitsSystemWindows(false) }
        /* back dismisses with the animation; every dismissal runs the hooks */
        dlg.setOnKeyListener { _, code, ev ->
            if (code == KeyEvent.KEYCODE_BACK && ev.action == KeyEvent.ACTION_UP) { dismiss(); true } else false
        }
        // Every close path ends here. The hooks run before the `onDismiss` callback.
        dlg.setOnDismissListener {
            hooks.forEach { it() }
            onDismissed?.invoke()
        }
    }

    /* titles are accessibility headings */
    private fun accessibilityHeading(v: TextView) {
        v.isAccessibilityHeading = true
    }

    /** Sets the callback that runs on every dismissal (back, tap-outside, explicit). */
    fun onDismiss(f: () -> Unit): Sheet { onDismissed = f; return this }

    /** Adds [v] to the body with 20dp side margins, a [topMargin] and a height [h] in dp (or WRAP_CONTENT). */
    fun <T : View> padded(v: T, topMargin: Int = 12, h: Int = LinearLayout.LayoutParams.WRAP_CONTENT): T {
        // `WRAP_CONTENT` acts as a sentinel here. Any other value of `h` is treated as dp.
        body.addView(v, LinearLayout.LayoutParams(-1, if (h == LinearLayout.LayoutParams.WRAP_CONTENT) -2 else dp(h)).apply { this.topMargin = dp(topMargin); leftMargin = dp(20); rightMargin = dp(20) })
        return v
    }

    /** Stages [v] into the sticky footer with a [top] margin and an optional minimum height [bottomPad]. */
    fun <T : View> foot(v: T, top: Int = 12, bottomPad: Int = 56): T {
        // A `bottomPad` of zero or less leaves the view's own minimum height untouched.
        if (bottomPad > 0) v.minimumHeight = dp(bottomPad)
        footer.addView(v, LinearLayout.LayoutParams(-1, -2).apply { this.topMargin = dp(top) })
        return v
    }

    val isShowing: Boolean get() = dlg.isShowing && !closing

    /**
     * Any exception from `dismiss` is swallowed, so a late `dismiss` (for example from an
     * animation end action) cannot crash.
     */
    private fun safeDismiss() { try { if (dlg.isShowing) dlg.dismiss() } catch (_: Exception) {} }

    private fun installDrag(handle: View) {
        var startY = 0f
        val h = View.OnTouchListener { _, ev ->
            if (closing) return@OnTouchListener true
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { startY = ev.rawY; true }
                // `rawY` is used because the handle moves with the panel, so view-relative Y would
                // drift during the drag. Upward drags are clamped at the resting position.
                MotionEvent.ACTION_MOVE -> { panel.translationY = (ev.rawY - startY).coerceAtLeast(0f); true }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // The dismiss threshold is a quarter of the panel height. For example, a 400px
                    // panel closes when released past 100px; otherwise it springs back.
                    if (panel.translationY > panel.height * 0.25f) dismiss()
                    else panel.animate().translationY(0f).setDuration(200).setInterpolator(Fx.ENTER).start(); true
                }
                else -> false
            }
        }
        handle.setOnTouchListener(h)
        header.setOnTouchListener(h) /* the header is a drag zone too */
    }

    fun show(): Sheet {
        dlg.show()
        // With motion off, the sheet appears at rest with the scrim fully opaque.
        if (!Fx.motionOn(a)) return this
        // The scrim starts transparent and the panel starts hidden until its height is known after
        // layout, so it never flashes at its resting position.
        root.background.alpha = 0
        panel.visibility = View.INVISIBLE
        panel.post {
            panel.translationY = panel.height.toFloat()
            panel.visibility = View.VISIBLE
            panel.animate().translationY(0f).setDuration(280).setInterpolator(Fx.ENTER).start()
            ValueAnimator.ofInt(0, 255).apply { duration = 280; addUpdateListener { root.background.alpha = it.animatedValue as Int } }.start()
        }
        return this
    }

    fun dismiss() {
        // Once set, `closing` is never cleared. This ignores repeated taps, back presses or drags
        // for the life of the sheet, and makes `isShowing` report false during the exit animation.
        if (closing) return
        closing = true
        // With motion off, or with a dialog that never showed, close at once without animating.
        if (!Fx.motionOn(a) || !dlg.isShowing) { safeDismiss(); return }
        panel.animate().translationY(panel.height.toFloat()).setDuration(200).setInterpolator(Fx.EXIT).withEndAction { safeDismiss() }.start()
        ValueAnimator.ofInt(255, 0).apply { duration = 200; addUpdateListener { root.background?.alpha = it.animatedValue as Int } }.start()
    }

    /* a text line in the body; danger and warning colours get emphasised, politely announced text */
    fun note(s: CharSequence, t: Tok.Type = Tok.Type.BODY_S, color: Int = Tok.MUTED, top: Int = 4): TextView =
        Kit.text(a, s, t, color).also {
            if (color == Tok.DANGER || color == Tok.WARN) {
                // Danger text switches to `DANGER_TEXT`, and warning text switches to the regular
                // text colour.
                it.setTextColor(if (color == Tok.DANGER) Tok.DANGER_TEXT else Tok.TEXT); it.typeface = Tok.medium
                it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            body.addView(it, Kit.matchWrap(top, a).apply { leftMargin = dp(20); rightMargin = dp(20) })
        }

    fun error(top: Int = 8): TextView = Kit.helper(a).also {
        /* appended to the body below the existing rows */
        body.addView(it, Kit.matchWrap(top, a).apply { leftMargin = dp(20); rightMargin = dp(20) })
    }

    companion object {
        /**
         * Modal yes/no composite: a message note, a primary (or destructive) action and a cancel
         * text button, then show(). [onCancel] / [cancel] / [onCancelOnDismiss] cover the call-site
         * variations; [reverse] puts the cancel button above the action.
         *
         * Pass [eyebrowOverride] (and optionally [fingerprint]) to show them in the shared info
         * banner below the message.
         */
        fun confirm(
            a: Activity,
            title: String,
            message: CharSequence,
            yes: String,
            destructive: Boolean = false,
            cancel: String = a.getString(R.string.cancel),
            onCancel: (() -> Unit)? = null,
            eyebrowOverride: CharSequence? = null,
            fingerprint: CharSequence? = null,
            onCancelOnDismiss: Boolean = false,
            reverse: Boolean = false,
            onYes: () -> Unit,
        ): Sheet {
            val s = Sheet(a, title)
            /* the message uses the note idiom; extra material goes into a Banner. */
            s.note(message, Tok.Type.BODY, Tok.MUTED)
            if (eyebrowOverride != null) Kit.addGroup(s.body, Banner.view(a, Banner.Kind.INFO, eyebrowOverride, fingerprint), 16)
            /* with onCancelOnDismiss, a dismissal hook cancels so back / tap-outside also fire;
               the buttons set the latch first to keep the callbacks mutually exclusive. */
            var resolved = false
            // This hook runs from the dismiss listener, so back and tap-outside end up here too.
            // The `resolved` latch makes sure `onCancel` fires at most once and never after a
            // button has already handled the choice.
            if (onCancelOnDismiss) s.hooks.add { if (!resolved) { resolved = true; onCancel?.invoke() } }
            // `resolved` is set before `dismiss()` so the hook that `dismiss()` eventually
            // triggers is skipped. `onYes` runs while the exit animation is still playing.
            val ok = if (destructive) Kit.destructive(a, label = yes) { resolved = true; s.dismiss(); onYes() }
                else Kit.primary(a, yes) { resolved = true; s.dismiss(); onYes() }
            val no = Kit.textButton(a, cancel, if (destructive) Tok.TEXT else Tok.MUTED) { resolved = true; s.dismiss(); onCancel?.invoke() }
            if (reverse) { s.foot(no, 20, 48); s.foot(ok, 4) } else { s.foot(ok, 20); s.foot(no, 4, 48) }
            return s.show()
        }

        /**
         * Info-only sibling of [confirm]: just the message + a single OK button that dismisses.
         * [onDone] fires after the dismiss.
         *
         * Pass [bannerKind] to show the message as a [Banner] of that kind inside the sheet;
         * without it the plain note pattern of [confirm] is used.
         */
        fun info(
            a: Activity,
            title: String,
            message: CharSequence,
            ok: String = "OK",
            bannerKind: Banner.Kind? = null,
            onDone: (() -> Unit)? = null,
        ): Sheet {
            val s = Sheet(a, title)
            if (bannerKind == null) {
                s.note(message, Tok.Type.BODY, Tok.MUTED)
            } else {
                // The message text is split into an eyebrow and a body for the banner.
                val (eyebrow, body) = ConfirmSend.split(message.toString())
                Kit.addGroup(s.body, Banner.view(a, bannerKind, eyebrow, body), 4)
            }
            // `onDone` runs as soon as `dismiss()` returns, which with motion on is before the
            // exit animation ends.
            s.foot(Kit.primary(a, ok) { s.dismiss(); onDone?.invoke() }, 20)
            return s.show()
        }
    }
}
