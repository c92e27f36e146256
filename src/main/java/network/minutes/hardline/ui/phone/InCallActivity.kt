/*
 * Runs a full-screen call screen from the calls that CallHub tracks. CallHub change callbacks, a
 * one-second tick while the screen is shown, and each new intent all lead to render(). render()
 * picks one primary call and rebuilds the status text, held-call row, SIM picker, keypad, control
 * tiles and answer buttons from that call's state. build() runs once in onCreate before anything
 * can render, because render touches the lateinit views. For wallet lines, meaning calls for which
 * CallHub.walletRun returns a run, the keypad and hold tile are hidden and tone-sending progress
 * is shown. A proximity listener, active from onStart to onStop, lays a black touch-swallowing
 * view over everything while an earpiece call is near the ear.
 */
package network.minutes.hardline.ui.phone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.telephony.PhoneNumberUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import network.minutes.hardline.R
import network.minutes.hardline.hlp.DtmfKeyer
import network.minutes.hardline.ui.Edge
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Tok

/**
 * Full-screen call UI. Shown over the lock screen, keeps the screen on, and blanks it when the
 * phone is held to the ear.
 */
class InCallActivity : Activity() {

    /**
     * Main-looper handler that carries the one-second tick and the delayed re-render after a call
     * ends; onDestroy clears every message on it.
     */
    private val h = Handler(Looper.getMainLooper())

    private lateinit var status: TextView
    private lateinit var title: TextView
    private lateinit var sub: TextView
    private lateinit var progress: TextView
    private lateinit var controls: LinearLayout
    private lateinit var answerRow: LinearLayout
    private lateinit var heldRow: LinearLayout
    private lateinit var keypadBox: LinearLayout
    private lateinit var keyed: TextView
    private lateinit var endButton: View
    private lateinit var accounts: LinearLayout
    private lateinit var blank: View

    /**
     * Set from EXTRA_KEYPAD, flipped by the Keypad tile and cleared by back. Even when true,
     * render shows the keypad only for an active non-wallet call.
     */
    private var keypadOpen = false
    /**
     * True between onStart and onStop. render re-checks proximity blanking only while this is set.
     */
    private var visible = false
    /**
     * Time at which render first found no call, or 0 while a call exists. It lets "Call ended"
     * stay on screen briefly before the task closes.
     */
    private var endedAt = 0L

    /**
     * Kept as one lambda instance so the same reference passed to CallHub.listen can later be
     * passed to unlisten.
     */
    private val refresh: () -> Unit = { render() }
    /**
     * Re-renders once a second, which keeps the elapsed-time status moving. It reposts itself, so
     * onStop has to remove it or it keeps running while hidden.
     */
    private val tick = object : Runnable {
        override fun run() { render(); h.postDelayed(this, 1000L) }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Show over the keyguard, wake the screen and keep it on.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The keypad can be requested at launch; onNewIntent can later open it but never closes
        // it.
        keypadOpen = intent.getBooleanExtra(EXTRA_KEYPAD, false)

        build()
        Edge.fit(this)
        // Listening starts only after build(), so a refresh can never reach views that do not
        // exist yet.
        CallHub.listen(refresh)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_KEYPAD, false)) keypadOpen = true
        render()
    }

    /**
     * Posting tick renders almost at once and then every second; proximity(true) registers the
     * sensor only while the screen is shown.
     */
    override fun onStart() { super.onStart(); visible = true; h.post(tick); proximity(true) }
    override fun onStop() { super.onStop(); visible = false; h.removeCallbacks(tick); proximity(false) }
    /**
     * Unlistening comes first so no refresh lands during teardown, and removing all messages also
     * drops a pending post-end re-render.
     */
    override fun onDestroy() { CallHub.unlisten(refresh); h.removeCallbacksAndMessages(null); super.onDestroy() }

    private fun dp(v: Int) = Tok.dp(this, v)

    // ---- build ---------------------------------------------------------------------------------

    private fun build() {
        val root = FrameLayout(this).apply { setBackgroundColor(Tok.INK) }
        val col = Kit.col(this).apply { setPadding(dp(20), dp(32), dp(20), dp(24)) }

        status = Kit.text(this, "", Tok.Type.BODY, Tok.MUTED, true).apply { gravity = Gravity.CENTER; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        title = Kit.text(this, "", Tok.Type.HEADLINE).apply { gravity = Gravity.CENTER; maxLines = 2 }
        sub = Kit.text(this, "", Tok.Type.BODY_S, Tok.MUTED).apply { gravity = Gravity.CENTER }
        progress = Kit.text(this, "", Tok.Type.BODY, Tok.TEXT, true).apply { gravity = Gravity.CENTER; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }

        col.addView(status, Kit.matchWrap(0, this))
        col.addView(title, Kit.matchWrap(8, this))
        col.addView(sub, Kit.matchWrap(6, this))
        col.addView(progress, Kit.matchWrap(16, this))

        heldRow = Kit.row(this).apply { gravity = Gravity.CENTER_VERTICAL }
        col.addView(heldRow, Kit.matchWrap(20, this))

        accounts = Kit.col(this)
        col.addView(accounts, Kit.matchWrap(16, this))

        // Zero-size spacer with weight 1 takes the spare height, pushing the keypad, controls,
        // answer row and end button toward the bottom.
        col.addView(View(this), LinearLayout.LayoutParams(0, 0, 1f))

        keyed = Kit.text(this, "", Tok.Type.TITLE, Tok.TEXT, true).apply { gravity = Gravity.CENTER; maxLines = 1 }
        keypadBox = Kit.col(this).apply {
            addView(keyed, Kit.matchWrap(0, this@InCallActivity))
            // The three callbacks append the pressed key to keyed, start a tone and stop it. Tones
            // go only to a non-wallet primary call, and runCatching keeps a Telecom error from
            // escaping the click.
            addView(DialPad(
                this@InCallActivity,
                { keyed.append(it.toString()) },
                { code ->
                    val c = primary()
                    if (c != null && !CallHub.isWallet(c)) runCatching { c.playDtmfTone(code) }
                },
                { val c = primary(); if (c != null && !CallHub.isWallet(c)) runCatching { c.stopDtmfTone() } },
            ), Kit.matchWrap(8, this@InCallActivity))
        }
        col.addView(keypadBox, Kit.matchWrap(8, this))

        controls = Kit.row(this).apply { gravity = Gravity.TOP }
        col.addView(controls, Kit.matchWrap(16, this))

        answerRow = Kit.row(this)
        col.addView(answerRow, Kit.matchWrap(16, this))

        // Looks up the primary call at click time, so it ends whichever call is shown then, not
        // the one present at build time.
        endButton = Kit.destructive(this, "End call") { primary()?.let { end(it) } }.apply {
            setCompoundDrawablesRelativeWithIntrinsicBounds(tinted(R.drawable.ic_call_end, Tok.DANGER), null, null, null)
            compoundDrawablePadding = dp(8)
        }
        col.addView(endButton, LinearLayout.LayoutParams(-1, dp(56)).apply { topMargin = dp(20) })

        root.addView(col, FrameLayout.LayoutParams(-1, -1))

        // The near-ear blanking layer, added last so it covers everything.
        blank = View(this).apply {
            setBackgroundColor(Color.BLACK); visibility = View.GONE
            // Consume every touch.
            isClickable = true; setOnTouchListener { _, _ -> true }
        }
        root.addView(blank, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
    }

    // ---- render --------------------------------------------------------------------------------

    private fun render() {
        // Once finishing, no views are touched and no further re-render is scheduled.
        if (isFinishing) return
        val call = primary()
        if (call == null) {
            // Only the first pass with no call clears the views; later passes just check the
            // timer. Example: the end is seen at time t, the 950 ms repost runs near t+950, which
            // is over 900, so the task closes. An earlier tick or refresh only schedules another
            // check.
            if (endedAt == 0L) {
                endedAt = System.currentTimeMillis(); status.text = "Call ended"
                controls.removeAllViews(); answerRow.removeAllViews(); endButton.visibility = View.GONE
                keypadBox.visibility = View.GONE; heldRow.removeAllViews()
            }
            if (System.currentTimeMillis() - endedAt > 900) finishAndRemoveTask()
            else h.postDelayed({ render() }, 950)
            return
        }
        // Any live call resets the end timer, so a later hang-up starts a fresh countdown.
        endedAt = 0L
        val state = CallHub.st(call)
        val wallet = CallHub.walletRun(call)

        title.text = if (wallet != null) "TELRPC line" else displayName(call)
        status.text = statusText(call, state)
        // A wallet line shows its number here and any other call shows its account label. sub
        // hides when the text is empty, for example when the number is withheld.
        val detail = if (wallet != null) number(call) else accountLabel(call) ?: ""
        sub.text = detail
        sub.visibility = if (sub.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Tone-sending progress, only for a wallet line.
        progress.text = if (wallet != null) walletLine(wallet, state) else ""
        progress.visibility = if (wallet != null) View.VISIBLE else View.GONE

        renderHeld(call)
        renderAccounts(call, state)

        val incoming = state == Call.STATE_RINGING
        // Requires the keypad to be open and the call to be ACTIVE and not a wallet line; a
        // ringing call already fails the ACTIVE check.
        keypadBox.visibility = if (keypadOpen && !incoming && wallet == null && state == Call.STATE_ACTIVE) View.VISIBLE else View.GONE
        renderControls(call, state, isWallet = wallet != null)
        renderAnswer(call, incoming)
        endButton.visibility = if (incoming || state == Call.STATE_DISCONNECTED) View.GONE else View.VISIBLE

        if (visible) proximity(true)   // toggle off if the earpiece route has gone away
    }

    /**
     * Rebuilt from scratch on every render, so the tiles always reflect the latest audio and call
     * state. No tiles appear while ringing, disconnected or waiting for a SIM choice.
     */
    private fun renderControls(call: Call, state: Int, isWallet: Boolean) {
        controls.removeAllViews()
        if (state == Call.STATE_RINGING || state == Call.STATE_DISCONNECTED || state == Call.STATE_SELECT_PHONE_ACCOUNT) return
        val audio = CallHub.audio
        val muted = audio?.isMuted == true
        val tiles = ArrayList<View>()
        // The click uses the muted value captured when the tile was built and asks for the
        // opposite; the next render rebuilds the tile with the new state.
        tiles += tile(R.drawable.ic_mic_off, if (muted) "Muted" else "Mute", on = muted) { CallHub.setMuted(!muted) }
        if (!isWallet) {
            tiles += tile(R.drawable.ic_dialpad, "Keypad", on = keypadOpen, enabled = state == Call.STATE_ACTIVE) {
                keypadOpen = !keypadOpen; render()
            }
        }
        // With no audio state yet, the route is taken as earpiece, so the tile reads "Phone".
        val route = audio?.route ?: CallAudioState.ROUTE_EARPIECE
        tiles += tile(R.drawable.ic_speaker, routeName(route), on = route == CallAudioState.ROUTE_SPEAKER) { nextRoute(route) }
        val can = call.details
        // The hold tile needs either hold capability flag and a non-wallet call.
        if (can != null && (can.can(Call.Details.CAPABILITY_HOLD) || can.can(Call.Details.CAPABILITY_SUPPORT_HOLD)) && !isWallet) {
            val held = state == Call.STATE_HOLDING
            tiles += tile(R.drawable.ic_pause, if (held) "Resume" else "Hold", on = held) {
                runCatching { if (held) call.unhold() else call.hold() }
            }
        }
        controls.addView(Kit.actionRow(this, tiles), LinearLayout.LayoutParams(-1, -2))
    }

    private fun renderAnswer(call: Call, incoming: Boolean) {
        answerRow.removeAllViews()
        if (!incoming) return
        // Passing false and null rejects the call without sending a text reply.
        val decline = Kit.destructive(this, "Decline") { runCatching { call.reject(false, null) } }
        val answer = Kit.primary(this, "Answer") { runCatching { call.answer(VideoProfile.STATE_AUDIO_ONLY) } }
        answerRow.addView(Kit.pair(this, decline, answer), LinearLayout.LayoutParams(-1, -2))
    }

    private fun renderHeld(call: Call) {
        heldRow.removeAllViews()
        // Only the first holding call other than the primary one is listed. Swap is offered only
        // while the primary call is active. It holds the primary call and then unholds the other,
        // each in its own runCatching so a failure in one step still tries the other.
        val held = CallHub.all().firstOrNull { it != call && CallHub.st(it) == Call.STATE_HOLDING } ?: return
        val who = if (CallHub.isWallet(held)) "TELRPC line" else displayName(held)
        heldRow.addView(Kit.text(this, "On hold: $who", Tok.Type.BODY_S, Tok.MUTED), Kit.weight())
        val active = CallHub.st(call) == Call.STATE_ACTIVE
        if (active) heldRow.addView(Kit.textButton(this, "Swap") {
            runCatching { call.hold() }; runCatching { held.unhold() }
        })
    }

    private fun renderAccounts(call: Call, state: Int) {
        accounts.removeAllViews()
        if (state != Call.STATE_SELECT_PHONE_ACCOUNT) return
        // The candidate SIMs come from the call extras under "selectPhoneAccountAccounts". A
        // missing list counts as empty and produces the no-SIM message. An account whose label
        // cannot be read is shown as "SIM". Passing false to phoneAccountSelected does not make
        // the choice the default.
        val accs = call.details?.extras
            ?.getParcelableArrayList<PhoneAccountHandle>("selectPhoneAccountAccounts")
            ?: ArrayList()
        val tm = getSystemService(TelecomManager::class.java)
        val rows = accs.map { acc ->
            val label = runCatching { tm?.getPhoneAccount(acc)?.label?.toString() }.getOrNull() ?: "SIM"
            Kit.settingsRow(this, R.drawable.ic_sim, label) {
                runCatching { call.phoneAccountSelected(acc, false) }
            }
        }
        if (rows.isEmpty()) {
            accounts.addView(Kit.text(this, "No SIM can place this call.", Tok.Type.BODY, Tok.MUTED)); return
        }
        Kit.addGroup(accounts, Kit.groupList(this, rows, 56))
    }

    // ---- formatting ----------------------------------------------------------------------------

    private fun primary(): Call? {
        // Chooses by state priority, not list order: every state in this array is tried in turn,
        // and the first call in CallHub.all() order that has that state wins. Example: with one
        // holding and one ringing call, the ringing call is primary and the holding one goes to
        // the held row. Calls in states not listed are never chosen, and if no call qualifies
        // render treats the call as ended.
        val all = CallHub.all()
        val order = intArrayOf(Call.STATE_RINGING, Call.STATE_SELECT_PHONE_ACCOUNT, Call.STATE_DIALING,
            Call.STATE_CONNECTING, Call.STATE_PULLING_CALL, Call.STATE_ACTIVE, Call.STATE_HOLDING,
            Call.STATE_DISCONNECTING, Call.STATE_DISCONNECTED)
        for (s in order) all.firstOrNull { CallHub.st(it) == s }?.let { return it }
        return null
    }

    private fun statusText(call: Call, state: Int): String = when (state) {
        // A ringing call reads as "Call waiting" when CallHub.upCount for it is above zero.
        Call.STATE_RINGING -> if (CallHub.upCount(call) > 0) "Call waiting" else "Incoming call"
        Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_PULLING_CALL -> "Calling"
        Call.STATE_ACTIVE -> elapsed(call)
        Call.STATE_HOLDING -> "On hold"
        Call.STATE_SELECT_PHONE_ACCOUNT -> "Choose a SIM for this call"
        Call.STATE_DISCONNECTING -> "Ending"
        // Uses the disconnect cause label when it has visible text, and falls back to "Call ended"
        // otherwise.
        Call.STATE_DISCONNECTED -> call.details?.disconnectCause?.label?.toString()?.takeIf { it.isNotBlank() } ?: "Call ended"
        else -> ""
    }

    private fun elapsed(call: Call): String {
        // A missing or non-positive connect time shows "Connected". Example: 3725 s gives
        // "1:02:05" and 125 s gives "2:05". Negative spans from clock changes clamp to 0, and
        // Locale.ROOT keeps the digits ASCII.
        val since = call.details?.connectTimeMillis ?: 0L
        if (since <= 0) return "Connected"
        val s = ((System.currentTimeMillis() - since) / 1000).coerceAtLeast(0)
        return if (s >= 3600) "%d:%02d:%02d".format(Locale.ROOT, s / 3600, (s / 60) % 60, s % 60)
        else "%d:%02d".format(Locale.ROOT, s / 60, s % 60)
    }

    private fun displayName(call: Call): String {
        // Restricted and payphone presentations win outright. Next comes the caller name, used
        // only if it is non-blank and allowed. Then the formatted number, and finally "Unknown
        // number".
        val d = call.details ?: return "Unknown"
        if (d.handlePresentation == TelecomManager.PRESENTATION_RESTRICTED) return "Private number"
        if (d.handlePresentation == TelecomManager.PRESENTATION_PAYPHONE) return "Payphone"
        return d.callerDisplayName?.takeIf { it.isNotBlank() && d.callerDisplayNamePresentation == TelecomManager.PRESENTATION_ALLOWED }
            ?: number(call).ifBlank { "Unknown number" }
    }

    /**
     * The call's number, formatted for the user's region.
     *
     * Presentation is checked first, and only the ALLOWED value is ever shown.
     */
    private fun number(call: Call): String {
        val d = call.details ?: return ""
        if (d.handlePresentation != TelecomManager.PRESENTATION_ALLOWED) return ""
        // Takes the part after the URI scheme, for a tel: handle the dialled string. If formatting
        // throws or returns null, the raw string is shown instead.
        val raw = d.handle?.schemeSpecificPart ?: return ""
        return runCatching { PhoneNumberUtils.formatNumber(raw, java.util.Locale.getDefault().country) }
            .getOrNull() ?: raw
    }

    private fun accountLabel(call: Call): String? = runCatching {
        // This return leaves accountLabel itself with null; any exception during the lookup also
        // yields null, which render shows as an empty subtitle.
        val acc = call.details?.accountHandle ?: return null
        getSystemService(TelecomManager::class.java)?.getPhoneAccount(acc)?.label?.toString()
    }.getOrNull()

    /** Progress of the tones sent on a wallet line. */
    private fun walletLine(run: CallHub.WalletRun, state: Int): String {
        val k = run.keyer
        // Order matters. DONE is checked first, then ABORTED with tones still unsent. An abort
        // after every tone was keyed falls through to the later branches. Any other non-idle phase
        // shows progress only while the call is ACTIVE, and everything else reads as waiting.
        return when {
            k.phase == DtmfKeyer.Keyer.Phase.DONE -> "All tones sent. Keep the call open until the line hangs up."
            k.phase == DtmfKeyer.Keyer.Phase.ABORTED && k.keyed < k.total -> "The call ended before all the tones were sent."
            k.phase != DtmfKeyer.Keyer.Phase.IDLE && state == Call.STATE_ACTIVE ->
                if (k.phase == DtmfKeyer.Keyer.Phase.SETTLE) "The line answered. Sending in a moment."
                else "Sending tones: ${k.keyed} of ${k.total}"
            else -> "Waiting for the line to answer"
        }
    }

    private fun routeName(route: Int) = when (route) {
        CallAudioState.ROUTE_SPEAKER -> "Speaker"
        CallAudioState.ROUTE_BLUETOOTH -> "Bluetooth"
        CallAudioState.ROUTE_WIRED_HEADSET -> "Headset"
        else -> "Phone"
    }

    private fun nextRoute(route: Int) {
        // Cycles through the routes CallHub reports. Example: with [earpiece, speaker, bluetooth]
        // and speaker current (index 1), bluetooth is next; from bluetooth it wraps to earpiece. A
        // current route missing from the list gives index -1 plus 1, so the first route.
        val available = CallHub.routes()
        if (available.isEmpty()) return
        val next = available[(available.indexOf(route) + 1) % available.size]
        CallHub.setRoute(next)
    }

    /**
     * Rejects a ringing call and disconnects anything else; the trailing let discards the Result
     * so the function returns Unit.
     */
    private fun end(call: Call) = runCatching {
        if (CallHub.st(call) == Call.STATE_RINGING) call.reject(false, null) else call.disconnect()
    }.let { }

    /**
     * mutate() gives this drawable its own state, so tinting it does not recolour other users of
     * the same resource.
     */
    private fun tinted(res: Int, color: Int): android.graphics.drawable.Drawable? =
        getDrawable(res)?.mutate()?.apply { setTint(color); setBounds(0, 0, dp(22), dp(22)) }

    private fun tile(rid: Int, label: String, on: Boolean, enabled: Boolean = true, onClick: () -> Unit): View {
        val tile = Kit.tile(this, rid, label) { onClick() }
        // Reaches into the tile's view tree for the first child's first child. If that is not an
        // ImageView the safe casts yield null and the tint is simply skipped.
        val row = (tile.getChildAt(0) as? ViewGroup)?.getChildAt(0) as? ImageView
        row?.imageTintList = android.content.res.ColorStateList.valueOf(
            if (on) Tok.CONFIRM else Tok.TEXT)
        Kit.setTileEnabled(tile, enabled)
        // Screen readers hear ", on" appended when the tile is active, since the tint colour alone
        // does not convey that state.
        tile.contentDescription = label + if (on) ", on" else ""
        return tile
    }

    // ---- near-ear blanking ---------------------------------------------------------------------

    private var sensorOn = false

    /** Only the earpiece route blanks the screen on proximity, never the speaker. */
    private fun proximity(on: Boolean) {
        val sm = getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        if (on && !sensorOn) {
            val sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: return
            // The result of registerListener becomes sensorOn, so a failed registration is retried
            // on the next call.
            sensorOn = sm.registerListener(near, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        } else if (!on && sensorOn) {
            sm.unregisterListener(near); sensorOn = false; showBlank(false)
        }
        // Because render calls this on every pass while visible, switching to speaker or another
        // route lifts the blank without waiting for a new sensor event.
        if (on && !earpieceCall()) showBlank(false)
    }

    private fun earpieceCall(): Boolean {
        // Only active, dialing or connecting calls count, and an unknown audio route is taken as
        // earpiece.
        val call = primary() ?: return false
        val state = CallHub.st(call)
        if (state != Call.STATE_ACTIVE && state != Call.STATE_DIALING && state != Call.STATE_CONNECTING) return false
        return (CallHub.audio?.route ?: CallAudioState.ROUTE_EARPIECE) == CallAudioState.ROUTE_EARPIECE
    }

    private val near = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            val sensor = e.sensor ?: return
            // The reading must be under both the sensor's maximum range and 5, so a sensor that
            // reports its maximum when nothing is near never blanks the screen.
            val covered = e.values.isNotEmpty() && e.values[0] < sensor.maximumRange && e.values[0] < 5f
            showBlank(covered && earpieceCall())
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    private fun showBlank(on: Boolean) {
        // Returns early when already in the requested state, so repeated sensor events do not
        // rewrite the window attributes.
        if ((blank.visibility == View.VISIBLE) == on) return
        blank.visibility = if (on) View.VISIBLE else View.GONE
        val lp = window.attributes
        // Drop the brightness to zero while blanked.
        lp.screenBrightness = if (on) 0f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = lp
    }

    // Swallow all touches while the display is blanked.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        if (blank.visibility == View.VISIBLE) true else super.dispatchTouchEvent(ev)

    override fun onBackPressed() {
        // Back first closes an open keypad and does nothing else.
        if (keypadOpen) { keypadOpen = false; render(); return }
        // Keep the call running; only send the screen to the back.
        moveTaskToBack(true)
    }

    companion object {
        /**
         * Boolean intent extra that opens the keypad; read in onCreate and onNewIntent.
         */
        const val EXTRA_KEYPAD = "keypad"
    }
}
