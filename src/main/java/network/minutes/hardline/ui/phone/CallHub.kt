package network.minutes.hardline.ui.phone

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.widget.Toast
import network.minutes.hardline.hlp.DtmfKeyer
import network.minutes.hardline.hlp.EchoDuringCall
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.EchoReport
import network.minutes.hardline.ui.LockGuard
import network.minutes.hardline.ui.ScreeningService
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Holds the live calls reported by the [InCallService] and notifies UI
 * listeners on the main thread when anything about them changes.
 *
 *  • **calls** — every call added and not yet removed.
 *  • **wallet** — the per-call TELRPC run that keys DTMF tones (see
 *    [DtmfKeyer]). The keyer is driven from its own HandlerThread.
 *  • **listeners** — callbacks invoked on the main thread by [changed].
 */
@SuppressLint("MissingPermission")
object CallHub {

    private var keyThread: HandlerThread? = null
    private val keyHandler: Handler by lazy {
        // The thread is started before its looper is read. A refused priority change is ignored,
        // and the keyer runs at default priority.
        HandlerThread("telrpc-dtmf").also { it.start(); keyThread = it }.let {
            runCatching {
                android.os.Process.setThreadPriority(
                    it.threadId, android.os.Process.THREAD_PRIORITY_AUDIO,
                )
            }
            Handler(it.looper)
        }
    }

    private val main by lazy { Handler(Looper.getMainLooper()) }

    private val calls = CopyOnWriteArrayList<Call>()

    /** States in which a call counts as up. */
    private val UP_STATES = setOf(
        Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_ACTIVE,
        Call.STATE_HOLDING, Call.STATE_PULLING_CALL, Call.STATE_SELECT_PHONE_ACCOUNT,
    )

    /** Counts the calls other than [call] that are in one of [UP_STATES]. */
    fun upCount(call: Call? = null): Int =
        calls.count { it != call && st(it) in UP_STATES }
    @Volatile var audio: CallAudioState? = null
    @Volatile var service: InCallService? = null

    /** ----- listeners */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    fun listen(f: () -> Unit) { listeners += f }
    fun unlisten(f: () -> Unit) { listeners -= f }
    /**
     * Each listener's failure is swallowed so the rest still run. The copy-on-write set lets a
     * listener unlisten from inside its own callback.
     */
    fun changed() { main.post { for (f in listeners) runCatching { f() } } }

    /** ----- calls */

    fun all(): List<Call> = calls.toList()
    fun hasCalls(): Boolean = calls.isNotEmpty()
    fun st(c: Call): Int = c.state

    /** Whether the telephony service treats this number as an emergency
     *  number; any failure reads as "not emergency". */
    fun isEmergencyNumber(ctx: Context, number: String?): Boolean {
        if (number.isNullOrBlank()) return false
        runCatching {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return@runCatching
            // runCatching is inline, so this return leaves isEmergencyNumber with true. The
            // return@runCatching above only ends the block.
            if (tm.isEmergencyNumber(number)) return true
        }
        return false
    }

    /** Whether any current call is an emergency call, by its properties
     *  or by its number. */
    fun emergency(ctx: Context): Boolean = calls.any { c ->
        val d = c.details ?: return@any false
        d.hasProperty(Call.Details.PROPERTY_EMERGENCY_CALLBACK_MODE) ||
            d.hasProperty(Call.Details.PROPERTY_NETWORK_IDENTIFIED_EMERGENCY_CALL) ||
            isEmergencyNumber(ctx, d.handle?.schemeSpecificPart)
    }

    /** Registers a new call; returns true when a ringing incoming call was
     *  rejected silently instead. Emergencies are never rejected. */
    @Throws(IOException::class)
    fun onAdded(ctx: Context, call: Call): Boolean {
        val incoming = call.details?.callDirection == Call.Details.DIRECTION_INCOMING
        if (incoming && st(call) == Call.STATE_RINGING) {
            val handle = call.details?.handle?.schemeSpecificPart
            // emergency(ctx) looks only at calls already tracked, since this call is not added
            // yet. The new call is checked by its own properties.
            val emergent = emergency(ctx) || (call.details?.let {
                it.hasProperty(Call.Details.PROPERTY_EMERGENCY_CALLBACK_MODE) ||
                    it.hasProperty(Call.Details.PROPERTY_NETWORK_IDENTIFIED_EMERGENCY_CALL)
            } ?: false)
            // Numbers the screening service has not just seen go through its
            // intake; a number it takes in is rejected quietly.
            if (!emergent && !ScreeningService.sawRecently(handle) &&
                runCatching {
                    ScreeningService.intake(ctx, handle)
                }.getOrDefault(false)
            ) {
                rejectQuietly(ctx, call); return true
            }
            val arriving = handle
            val act = EchoDuringCall.decide(
                EchoDuringCall.isTelrpcReturn(arriving),
                walletCallUp(),
                upCount(call),
                emergent,
            )
            if (act == EchoDuringCall.Act.REJECT_SILENT) {
                runCatching { EchoReport.noteCall(ctx, arriving, true) }
                LockGuard.noteEcho()
                rejectQuietly(ctx, call); return true
            }
        }
        // Rejected calls return before this point, so they are never tracked or given a callback.
        calls += call
        // Callbacks arrive on the main thread.
        call.registerCallback(callback, main)
        // An outgoing call may be a pending TELRPC dial; if so it gets a
        // wallet run, started at once if the call is already active.
        val pending = if (!incoming) WalletDial.claim(call.details) else null
        if (pending != null) {
            walletRuns[call] = WalletRun(call, pending)
            // A call already active when added gets no ACTIVE state change, so keying is started
            // by hand.
            if (st(call) == Call.STATE_ACTIVE) onState(call, Call.STATE_ACTIVE)
        }
        changed()
        return false
    }

    /** Runs on the main thread once a wallet call's outcome has been logged. */
    private fun afterWalletCall(ctx: android.content.Context, p: DtmfKeyer.Progress) {
        // Stamp when the wallet call returned.
        runCatching {
            // Wall-clock milliseconds, written asynchronously.
            Prefs.raw(ctx).edit().putLong("tel_return_at", System.currentTimeMillis()).apply()
        }
        if (p.cutShort) {
            // The call ended before the whole sequence was keyed.
            runCatching {
                Toast.makeText(
                    ctx.applicationContext,
                    "The call ended before all the tones were sent, so the line could not read it.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
        changed()
    }

    private fun onState(call: Call, state: Int) {
        // Only calls with a wallet run react. Without a bound service there is no context, and the
        // state change is ignored.
        val w = walletRuns[call] ?: return
        val ctx = service ?: return
        when (state) {
            Call.STATE_ACTIVE -> {
                keyHandler.post {
                    // Start keying once the line is up, if the keyer says so.
                    if (w.keyer.onActive(SystemClock.uptimeMillis())) scheduleTone(w)
                }
            }
            // Holding or ending the call ends the wallet run.
            Call.STATE_DISCONNECTED -> { finishWallet(ctx, call) }
            Call.STATE_DISCONNECTING -> { finishWallet(ctx, call) }
            android.telecom.Call.STATE_HOLDING -> { finishWallet(ctx, call) }
        }
    }

    /** Silences the ringer and rejects the call, ignoring failures. */
    private fun rejectQuietly(ctx: Context, call: Call) {
        runCatching {
            ctx.getSystemService(TelecomManager::class.java)?.silenceRinger()
        }
        // Rejects without a reply message.
        runCatching { call.reject(false, null) }
    }

    /** Ends the call's wallet run on the worker thread and reports its
     *  outcome once, whichever path gets here first. */
    private fun finishWallet(ctx: android.content.Context, call: Call) {
        val w = walletRuns[call] ?: return
        // The finish runs on the keyer thread but the map entry is removed here at once. The
        // posted block already holds the run, so it still completes. A holding or disconnecting
        // call keeps its entry, and a later state change finishes it again.
        keyHandler.post { finishWalletRun(w, call, ctx) }
        // Drop the run once the call is over or no longer tracked.
        if (st(call) == Call.STATE_DISCONNECTED || !calls.contains(call))
            walletRuns.remove(call)
    }

    private fun finishWalletRun(w: WalletRun, call: Call, ctx: android.content.Context) {
        // The run is the message token, so this cancels only this run's pending ticks.
        keyHandler.removeCallbacksAndMessages(w)
        // Cut a tone that is still sounding.
        if (w.keyer.toneOn) runCatching { call.stopDtmfTone() }
        val p = w.keyer.abort()
        // Finishing can happen more than once per run (holding, disconnecting, disconnected,
        // removal), so this flag keeps the log entry and the follow-up to exactly one.
        if (!w.reported) {
            w.reported = true
            WalletCallLog.note(ctx, p)
            main.post { afterWalletCall(ctx, p) }
        }
    }

    fun onRemoved(ctx: Context, call: Call) {
        runCatching { call.unregisterCallback(callback) }
        // Ends any wallet run still attached to this call.
        finishWallet(ctx, call)
        calls -= call
        changed()
    }
    fun idle() {
        // Runs are cleared only when no call remains.
        if (calls.isNotEmpty()) return
        walletRuns.clear()
    }

    /** Brings up the in-call screen, optionally with the keypad open. */
    fun showUi(ctx: Context, keypad: Boolean = false) {
        runCatching {
            // NEW_TASK lets a non-activity context, such as the service, start the screen. A
            // failed start is ignored.
            ctx.startActivity(
                Intent(ctx, InCallActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("keypad", keypad),
            )
        }
    }

    /** ----- wallet: TELRPC execution -------------------------------------- */

    class WalletRun(val call: Call, val pending: WalletDial.Pending) {
        val keyer = DtmfKeyer.Keyer(pending.plan.frame, pending.timing)
        // Set once the outcome has been reported, so it is reported only once.
        @Volatile var reported = false
    }
    private val walletRuns = ConcurrentHashMap<Call, WalletRun>()

    /** Posts the run's next keyer tick at the time the keyer asks for. */
    private fun scheduleTone(w: WalletRun) {
        // The run is the message token, so finishing a run cancels only its
        // own ticks.
        keyHandler.postAtTime({ step(w) }, w, w.keyer.nextAtMs)
    }

    private fun step(w: WalletRun) {
        val k = w.keyer
        // A tick that lands after the call left ACTIVE does nothing and posts no further tick.
        if (k.finished || st(w.call) != Call.STATE_ACTIVE) return
        when (val cmd = k.advance(SystemClock.uptimeMillis())) {
            is DtmfKeyer.Keyer.Cmd.Start -> {
                // A tone that fails to start is skipped rather than stalling
                // the sequence.
                runCatching { w.call.playDtmfTone(cmd.symbol) }
            }
            // The UI is repainted after each tone ends.
            DtmfKeyer.Keyer.Cmd.Stop -> { runCatching { w.call.stopDtmfTone() }; changed() }
            DtmfKeyer.Keyer.Cmd.None -> {}
        }
        // Keep ticking until the keyer is done, then repaint.
        if (!k.finished) scheduleTone(w) else changed()
    }

    fun walletRun(call: Call): WalletRun? = walletRuns[call]
    fun walletKeying(): Boolean =
        walletRuns.values.any { !it.keyer.finished && st(it.call) != Call.STATE_DISCONNECTED }

    /** Whether a wallet call is still up, i.e. neither disconnected nor
     *  disconnecting. */
    fun walletCallUp(): Boolean = walletRuns.keys.any {
        // A held wallet call still counts as up.
        st(it) != Call.STATE_DISCONNECTED && st(it) != Call.STATE_DISCONNECTING
    }

    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            onState(call, state); changed()
        }
        override fun onDetailsChanged(call: Call, details: Call.Details) { changed() }
        override fun onConferenceableCallsChanged(call: Call, c: MutableList<Call>) { changed() }
    }
    /** Whether this call is a wallet dial. */
    fun isWallet(call: Call): Boolean = walletRuns.containsKey(call)

    /** Audio routes the current call supports, earpiece and speaker when
     *  the audio state is not known yet. */
    fun routes(): List<Int> {
        // With no audio state the mask is earpiece plus speaker, giving [ROUTE_EARPIECE,
        // ROUTE_SPEAKER]. The output order is fixed by the list below, not by the mask.
        val mask = audio?.supportedRouteMask ?: (CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER)
        return listOf(CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_WIRED_HEADSET,
            CallAudioState.ROUTE_BLUETOOTH, CallAudioState.ROUTE_SPEAKER).filter { mask and it != 0 }
    }
    fun setRoute(route: Int) { runCatching { service?.setAudioRoute(route) } }
    fun setMuted(m: Boolean) { runCatching { service?.setMuted(m) } }
}
