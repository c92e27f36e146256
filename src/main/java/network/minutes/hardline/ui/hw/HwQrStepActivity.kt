/*
 * Runs a two-phase QR exchange with an air-gapped device. A caller passes a step and its session
 * to `launch`, which stores them in the single `pending` slot and starts the activity. `onCreate`
 * reads that slot and opens one of two phases. The request phase shows the step's animated code,
 * with controls for its density. The scan phase shows a camera preview and reports progress as
 * parts of the reply arrive. `done` ends the session and closes the screen, and its `finished`
 * flag ignores any later call; `onDestroy` reports failure if the screen finishes without `done`.
 */
package network.minutes.hardline.ui.hw

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import network.minutes.hardline.R
import network.minutes.hardline.hw.core.AirGapPurpose
import network.minutes.hardline.hw.core.AirGapStep
import network.minutes.hardline.hw.core.HwPrompt
import network.minutes.hardline.hw.core.QrAnimation
import network.minutes.hardline.hw.core.QrProgress
import network.minutes.hardline.hw.qr.QrDensity
import network.minutes.hardline.hw.qr.UrAnimation
import network.minutes.hardline.hw.qr.android.AirGapBridge
import network.minutes.hardline.hw.qr.android.AnimatedQrView
import network.minutes.hardline.hw.qr.android.CameraQrScanner
import network.minutes.hardline.ui.Edge
import network.minutes.hardline.ui.Fx
import network.minutes.hardline.ui.LockGuard
import network.minutes.hardline.ui.ScanOverlay
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Kit.rounded
import network.minutes.hardline.ui.kit.Kit.weight
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.Tok.MUTED
import network.minutes.hardline.ui.kit.Tok.Type
import network.minutes.hardline.ui.kit.Tok.semibold

/**
 * QR exchange with an air-gapped device: first shows the animated request
 * code (when the step has one), then scans the device's reply with the camera.
 * The window is marked secure so the codes cannot be captured.
 */
class HwQrStepActivity : Activity() {

    private lateinit var session: AirGapBridge.Session
    private lateinit var step: AirGapStep
    private lateinit var root: FrameLayout
    /**
     * Holds a view only during the request phase; `onBackPressed` reads null here as "the camera
     * phase is showing".
     */
    private var qrView: AnimatedQrView? = null
    private var scanner: CameraQrScanner? = null
    /**
     * Holds a view only during the scan phase, so `onResume` and `onPermission` restart the camera
     * only in that phase.
     */
    private var surface: SurfaceView? = null
    /**
     * Kept across switches between phases, so returning to the code keeps the density the user
     * last picked.
     */
    private var density = QrDensity.NORMAL
    /**
     * Set by `done` and checked by `onDestroy`, so the session is not reported a second time from
     * this screen.
     */
    private var finished = false

    private val device get() = step.vendor.displayName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // When `LockGuard.bounced` returns true, creation stops before any content is set.
        if (LockGuard.bounced(this)) return
        // The slot is not cleared here; `done` clears it. When no handoff is waiting, the activity
        // closes at once.
        val p = pending
        if (p == null) { finish(); return }
        step = p.first; session = p.second
        root = FrameLayout(this).apply { setBackgroundColor(Tok.INK) }
        setContentView(root)
        Edge.fit(this)
        // Nothing to show: go straight to the camera.
        if (step.show == null) showScan() else showRequest()
    }

    override fun onPause() {
        super.onPause()
        // Only the camera stops with the screen; resume restarts it.
        scanner?.stop()
    }
    override fun onResume() {
        super.onResume()
        // The camera restarts only if the scan phase is up and camera permission is held.
        if (surface != null && scanner != null &&
            checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        ) scanner?.start(surface!!.holder)
    }

    override fun onDestroy() {
        super.onDestroy()
        qrView?.stop(); stopScan()
        // `isFinishing` is false when the activity is destroyed only to be recreated, so the
        // session stays open in that case. A real close that skipped `done` reports failure.
        if (!finished && isFinishing && ::session.isInitialized) session.finish(false)
    }

    override fun onBackPressed() {
        // From the scan phase, back returns to the request code unless connecting.
        if (step.show != null && qrView == null && step.purpose != AirGapPurpose.CONNECT) {
            showRequest(); return
        }
        done(false)
    }

    // ---- phase 1: request -----------------------------------------------------

    private fun showRequest() {
        // Clears `surface` so that a later resume or permission grant cannot start the camera
        // behind the code.
        stopScan()
        // Full brightness makes the code easier for the device's camera to read; the scan phase
        // turns the override off again.
        maxBrightness(true)
        root.removeAllViews()
        root.addView(col().apply {
            setPadding(dp(16), 0, dp(16), dp(16))
            addView(topBar(getString(R.string.hwqr_show_title, device)))
            addView(text(
                getString(
                    if (step.purpose == AirGapPurpose.SIGN_MESSAGE) R.string.hwqr_show_body_msg
                    else R.string.hwqr_show_body_tx,
                    device,
                ),
                Type.BODY, MUTED,
            ))
            val av = AnimatedQrView(this@HwQrStepActivity).also {
                qrView = it
                it.contentDescription =
                    "Animated code for your $device. Scan it with the device."
            }
            // Zero height with weight 1 gives the code all the height the other rows leave free.
            addView(av, LinearLayout.LayoutParams(MATCH, 0, 1f).apply {
                topMargin = dp(16)
            })
            av.show(animationFor(density))
            addView(row().apply {
                addView(textButton(getString(R.string.hwqr_bigger)) {
                    changeDensity(QrDensity.LOWER)
                })
                addView(View(context), LinearLayout.LayoutParams(0, 0, 1f))
                addView(textButton(getString(R.string.hwqr_denser), MUTED) {
                    changeDensity(QrDensity.HIGHER)
                })
            }, LinearLayout.LayoutParams(MATCH, WRAP))
            // The camera opens from this button.
            addView(primary(getString(R.string.hwqr_next_scan)) { showScan() },
                LinearLayout.LayoutParams(MATCH, dp(56)).apply { topMargin = dp(8) })
        })
    }

    /**
     * Each tap moves the density one level toward the target. From HIGHER, "bigger" goes to
     * NORMAL, and a second tap goes to LOWER. At LOWER, further "bigger" taps stay at LOWER.
     */
    private fun changeDensity(target: QrDensity) {
        density = if (target == QrDensity.LOWER) {
            if (density == QrDensity.HIGHER) QrDensity.NORMAL else QrDensity.LOWER
        } else {
            if (density == QrDensity.LOWER) QrDensity.NORMAL else QrDensity.HIGHER
        }
        qrView?.show(animationFor(density))
    }

    /**
     * Only `UrAnimation` is rescaled; other animation types are returned as they are. `base!!`
     * relies on callers reaching this method only when `step.show` is set.
     */
    private fun animationFor(density: QrDensity): QrAnimation {
        val base = step.show
        if (base is UrAnimation) {
            // The fragment size is scaled by the density factor and truncated to an integer. For
            // example, a factor of 0.5 turns 201 bytes into 100. The frame rate and UR payload
            // stay the same.
            return UrAnimation(base.ur, (base.fragmentBytes * density.factor).toInt(), base.framesPerSecond)
        }
        return base!!
    }

    // ---- phase 2: the camera ----------------------------------------------------

    private fun showScan() {
        // Setting `qrView` to null marks the screen as being in the camera phase for
        // `onBackPressed`.
        qrView?.stop(); qrView = null
        maxBrightness(false)
        root.removeAllViews()
        root.setBackgroundColor(0xFF050505.toInt())

        // `surface` is assigned before the scanner exists, so the start calls below and in
        // `onPermission` find its holder.
        surface = SurfaceView(this).also { root.addView(it, FrameLayout.LayoutParams(MATCH, MATCH)) }
        val overlay = ScanOverlay(this)
        root.addView(overlay, FrameLayout.LayoutParams(MATCH, MATCH))
        root.addView(topBar(
            getString(
                if (step.purpose == AirGapPurpose.CONNECT) R.string.hwqr_connect_title
                else R.string.hwqr_scan_title,
                device,
            ),
            onDark = true,
        ), FrameLayout.LayoutParams(MATCH, dp(56), Gravity.TOP))
        val sheet = col().apply {
            background = rounded(0xCC050505.toInt(), dp(12).toFloat()) // footer scrim
            setPadding(dp(16), dp(12), dp(16), dp(12))
            val body = text(
                getString(
                    if (step.purpose == AirGapPurpose.CONNECT) R.string.hwqr_connect_body
                    else R.string.hwqr_scan_body,
                    device,
                ),
                Type.BODY, ON_DARK_TEXT,
            )
            addView(body)
            val progress = ProgressBar(
                this@HwQrStepActivity, null, android.R.attr.progressBarStyleHorizontal,
            ).apply { max = 100; visibility = View.INVISIBLE }
            addView(progress)
            val partsLabel = text("", Type.CAPTION, ON_DARK_MUTED)
            addView(partsLabel)
            // The "show again" button appears only for steps that have a request code to return
            // to.
            if (step.show != null) {
                addView(textButton(getString(R.string.hwqr_show_again), ON_DARK_TEXT) {
                    showRequest()
                })
            }

            // A new scanner is built each time this phase opens. The previous one was already
            // stopped by `stopScan` in `showRequest`.
            scanner = CameraQrScanner(
                step.receiver,
                onProgress = {
                    when (it) {
                        is QrProgress.Partial -> {
                            progress.visibility = View.VISIBLE
                            // Converts the fraction to a percentage, so 0.42 sets the bar to 42 of
                            // its max of 100.
                            progress.progress = (it.fraction * 100).toInt()
                            partsLabel.text = getString(
                                R.string.hwqr_parts, it.partsReceived, it.partsExpected,
                            )
                        }
                        is QrProgress.Refused -> Snack.show(this@HwQrStepActivity, it.userMessage)
                        else -> Unit
                    }
                },
                onComplete = {
                    Fx.confirm(overlay)
                    overlay.flash()
                    progress.progress = 100
                    // Short pause so the confirmation is visible before closing.
                    overlay.postDelayed({ done(true) }, 160)
                },
                onCameraError = { body.text = it },
            )

            root.addView(this, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM).apply {
                setMargins(dp(16), 0, dp(16), dp(32))
            })
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 7 is matched in `onRequestPermissionsResult`, which starts the camera
            // once the user grants access.
            PermissionGate.request(this, Manifest.permission.CAMERA, 7)
        } else scanner!!.start(surface!!.holder)
    }

    // ---- plumbing ------------------------------------------------------------

    // Kit's builders with this screen as their context.
    private fun col() = Kit.col(this)
    private fun row() = Kit.row(this)
    private fun dp(v: Int) = Tok.dp(this, v)
    private fun text(v: CharSequence, style: Type, color: Int) = Kit.text(this, v, style, color)
    private fun textButton(label: String, color: Int = Tok.TEXT, onTap: (View) -> Unit) = Kit.textButton(this, label, color, onTap)
    private fun primary(label: String, onTap: (View) -> Unit) = Kit.primary(this, label, onTap)
    private fun iconButton(res: Int, desc: String, tint: Int, onTap: (View) -> Unit) = Kit.iconButton(this, res, desc, tint, onTap)

    /**
     * Stops and releases the camera, and clears `surface` so lifecycle callbacks treat the scan
     * phase as gone.
     */
    private fun stopScan() { scanner?.stop(); scanner = null; surface = null }

    private fun maxBrightness(on: Boolean) {
        // The attributes are assigned back to the window because the change takes effect only on
        // reassignment. BRIGHTNESS_OVERRIDE_NONE returns control to the system setting.
        window.attributes = window.attributes.also {
            it.screenBrightness =
                if (on) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
    }

    private fun topBar(title: String, onDark: Boolean = false): View {
        val ink = if (onDark) ON_DARK_TEXT else Tok.TEXT
        return row().apply {
            // Closing from either phase counts as a failed step.
            val close = iconButton(R.drawable.ic_close, getString(R.string.hwqr_close), ink) { done(false) }
            setPadding(dp(4), 0, dp(16), 0)
            addView(close)
            val heading = text(title, Type.BODY_L, ink).apply { typeface = semibold }
            addView(heading, weight().apply { leftMargin = dp(4) })
        }
    }

    /**
     * The `finished` guard makes repeat calls do nothing. This covers the delayed success call
     * landing after a close tap, or the reverse.
     */
    private fun done(success: Boolean) {
        if (finished) return
        finished = true
        session.finish(success)
        // The slot is cleared only if it still holds this session, so a newer `launch` that has
        // already replaced it keeps its handoff.
        if (pending?.second === session) pending = null
        finish()
    }

    /**
     * A grant starts the camera only if the scan phase is still showing. An empty result array
     * counts as a denial.
     */
    private fun onPermission(grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Starts only while the scan phase is showing.
            if (surface != null) scanner?.start(surface!!.holder)
        } else {
            PermissionGate.afterDenial(this, Manifest.permission.CAMERA)
            Snack.show(this, getString(R.string.hwqr_no_camera))
        }
    }

    override fun onRequestPermissionsResult(
        code: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        // Any other request code is handled as a camera denial.
        if (code == 7) onPermission(grantResults)
        else {
            PermissionGate.afterDenial(this, Manifest.permission.CAMERA)
            Snack.show(this, getString(R.string.hwqr_no_camera))
        }
    }

    companion object {
        /** Single-slot handoff of the step and its session to the activity. */
        @Volatile private var pending: Pair<AirGapStep, AirGapBridge.Session>? = null

        /** Text colours on the dark camera scrim. */
        private const val ON_DARK_TEXT = android.graphics.Color.WHITE
        /**
         * Muted caption colour used for the parts counter on the dark footer.
         */
        private const val ON_DARK_MUTED = 0xFFA3A3A0.toInt()

        fun launch(ctx: Context, step: AirGapStep, session: AirGapBridge.Session) {
            // A session still waiting in the slot is ended with failure before the new one
            // replaces it. Otherwise it would never be reported.
            pending?.second?.finish(false) // end a session that is still waiting
            pending = step to session
            // NEW_TASK is required because `bridge` launches from the application context rather
            // than from an activity.
            ctx.startActivity(
                Intent(ctx, HwQrStepActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        /** Bridge that opens this screen for each step and reports device
         * prompts through [onStatus]. */
        fun bridge(ctx: Context, onStatus: (String) -> Unit = {}) = AirGapBridge(
            present = { step, session -> launch(ctx.applicationContext, step, session) },
            onPrompt = { prompt: HwPrompt ->
                onStatus(ctx.getString(R.string.hwqr_status_device))
            },
        )
    }
}
