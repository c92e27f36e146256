package network.minutes.hardline.ui.kit

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import network.minutes.hardline.hlp.CallPolicy
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.Notices
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.SyncKeys
import network.minutes.hardline.ui.LockGuard
import network.minutes.hardline.ui.MyNumber
import network.minutes.hardline.ui.OwnCallWatch
import network.minutes.hardline.ui.phone.PhoneRole
import network.minutes.hardline.ui.phone.WalletDial

/**
 * The pre-call gate. Before a call is placed, [check] looks for anything that would
 * block it and, if found, asks the user to retry or place the call anyway.
 *
 * Detection errs lenient. A state this cannot read is treated as fine, so a gate
 * false positive never strands a user from an action they intended.
 */
object CallGate {

    /** What, if anything, would block a call right now. */
    enum class Block { IN_CALL, AIRPLANE, NO_SIM, NO_SIGNAL }

    // Set for 60 s by "Place the call anyway" so the next check skips the blocker.
    // Kept in memory only.
    @Volatile private var overrideUntil: Long = 0L

    // One worker for the telephony read, kept off the calling thread with a hard
    // cap, so a telephony service that hangs can never freeze the tap.
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Checks for a blocker before running [go]. When clear, goes on through the
     * phone-app offer and the SIM hints; otherwise shows a sheet that either retries
     * (re-checks, since the cause may have cleared) or, on "Place the call anyway",
     * skips the check for a minute and goes on.
     */
    fun check(a: Activity, go: () -> Unit) {
        // While an override is live the blocker read is skipped entirely. The override covers
        // every call started within the minute, not just the one that set it.
        val b = if (System.currentTimeMillis() < overrideUntil) null else blocker(a)
        if (b == null) {
            // Clear: offer the phone-app role if due, then the SIM hints.
            phoneAppOfferThen(a) { simHintThen(a, go) }
            return
        }

        val (title, body) = message(b)
        val sheet = Sheet(a, title)
        sheet.note(body, Tok.Type.BODY, Tok.MUTED)

        var dismissed = false

        sheet.foot(Kit.primary(a, "Try again") {
            dismissed = true; sheet.dismiss()
            // Retry re-runs the whole gate and opens a fresh sheet if a blocker remains.
            check(a, go)
        }, top = 20)
        sheet.foot(
            Kit.textButton(a, "Place the call anyway", Tok.MUTED) {
                dismissed = true; sheet.dismiss()
                // 60 000 ms is 60 s.
                overrideUntil = System.currentTimeMillis() + 60_000
                phoneAppOfferThen(a) { simHintThen(a, go) }
            },
            top = 4, bottomPad = 48
        )

        sheet.show()
    }

    /**
     * Fires the call: wraps the tel URI, records it, then starts the dial with the
     * number rewritten by [localise].
     */
    fun dial(a: Activity, uri0: Uri) {
        // The wrapped URI is recorded by both watchers; only the dialler receives the localised
        // form.
        val uri = SyncKeys.wrapTel(a, uri0)
        LockGuard.noteCall(uri)
        OwnCallWatch.placed(a, uri); WalletDial.start(a, localise(uri))
    }

    /**
     * Re-emits the dialled number in the form given by [DialPlan.dialForm]. Only the
     * number part is rewritten; any `,` pause/DTMF suffix is kept. An unchanged
     * number returns the URI as it was.
     */
    fun localise(uri: Uri): Uri {
        // A URI with no scheme-specific part is dialled as it came.
        val ssp = uri.schemeSpecificPart ?: return uri
        // Split off a trailing pause/DTMF suffix (for example ",ext"); never touch it.
        val cut = ssp.indexOf(',')
        val num = if (cut < 0) ssp else ssp.substring(0, cut)
        val out = DialPlan.dialForm(num)
        // Returning the original avoids re-encoding a number that needs no change.
        if (out == num) return uri
        val rest = if (cut < 0) "" else ssp.substring(cut)
        // Commas, '*' and '+' stay literal; other characters such as '#' are percent-encoded. For
        // example, "tel:0044123,99" with the number rewritten to "+44123" becomes "tel:+44123,99".
        return Uri.parse("tel:" + Uri.encode(out + rest, ",*+"))
    }

    /**
     * The phone-app offer: when due, ask once, just before a call is placed, to make
     * TELRPC the phone app. The offer is marked as made as soon as it shows.
     */
    private fun phoneAppOfferThen(a: Activity, go: () -> Unit) {
        // A failing due check counts as not due, so the call still goes ahead.
        val due = try { PhoneRole.offerDue(a) } catch (_: Throwable) { false }
        if (!due) { go(); return }
        // Marked before showing, so a tap-out or crash never brings the offer back.
        PhoneRole.setOffered(a)

        val sheet = Sheet(a, "Make TELRPC the phone app?")
        sheet.note(
            "As the phone app, TELRPC sends its tones itself at a steady pace once the " +
                "line answers, and call backs never interrupt a send. TELRPC then also " +
                "shows your other calls. You can set this up later in Settings.",
            Tok.Type.BODY, Tok.MUTED)

        var acted = false
        // "Set up" ends the flow without dialling; the user places the call again afterwards.
        sheet.foot(Kit.primary(a, "Set up") {
            acted = true
            sheet.dismiss()
            PhoneRole.open(a)
        }, top = 20)

        sheet.foot(Kit.textButton(a, "Not now", Tok.MUTED) {
            sheet.dismiss()
        }, top = 4, bottomPad = 48)

        // Any dismissal other than "Set up" continues with the call.
        sheet.onDismiss { if (!acted) go() }
        sheet.show()
    }

    /**
     * Dual-SIM devices only: explain once that Android picks the SIM for TELRPC's
     * calls. Single-SIM devices never see this.
     */
    private fun simHintThen(a: Activity, go: () -> Unit) {
        // Fewer than two ready SIMs, or the hint already shown, goes straight to the next step.
        // The chain order is offer, SIM hint, SIM change, abroad warning, then the call.
        if (DialPlan.readySimCount() < 2 || Prefs.simHintShown(a)) {
            confirmIfSimChanged(a, go); return
        }
        // Marked before showing, so the hint appears at most once.
        Prefs.setSimHintShown(a)
        val sheet = Sheet(a, "Two SIMs")
        sheet.note(
            "Android chooses the SIM for TELRPC calls: your default calling SIM, or it asks " +
                "each time. Pick the SIM that can call international numbers.",
            Tok.Type.BODY, Tok.MUTED
        )
        sheet.foot(Kit.primary(a, "Continue") { sheet.dismiss() }, top = 20)
        // Any dismissal, tap-out included, continues the chain.
        sheet.onDismiss { confirmIfSimChanged(a, go) }
        sheet.show()
    }

    /** Lets [MyNumber] confirm a changed SIM, then goes on to the abroad guard. */
    private fun confirmIfSimChanged(a: Activity, go: () -> Unit) {
        MyNumber.confirmIfSimChanged(a) { abroadThen(a, go) }
    }

    /**
     * Abroad guard: warns once per key from [CallPolicy.abroadKey] before a call
     * abroad or to an international number.
     */
    private fun abroadThen(a: Activity, go: () -> Unit) {
        val sim = DialPlan.simIso(); val net = DialPlan.netIso()
        val cls = CallPolicy.abroad(sim, net, DialPlan.roaming(), DialPlan.hasLocalLine(a, sim))
        val key = CallPolicy.abroadKey(cls, sim, net)
        // A null key means no warning applies. A new key, such as another country pair, warns
        // again.
        if (key == null || Notices.abroadShown(a, key)) { go(); return }
        Notices.setAbroadShown(a, key)
        // Class 1 gets the roaming text; every other class with a key gets the
        // international-number text.
        val (title, body) = if (cls == 1)
            "You're abroad" to
                "Your carrier's roaming rate applies to TELRPC calls. A Bitcoin send is about " +
                    "2 short calls, and a sync can bring a few " +
                    "silent call-backs."
        else
            "TELRPC will call an international number" to
                "There is no TELRPC line in your country yet, so your carrier bills these as " +
                    "international calls. Check that your SIM can call abroad."
        val sheet = Sheet(a, title)
        sheet.note(body, Tok.Type.BODY, Tok.MUTED)
        sheet.foot(Kit.primary(a, "Continue") { sheet.dismiss() }, top = 20)
        sheet.onDismiss { go() } // a tap-out must never strand the call
        sheet.show()
    }

    fun message(b: Block): Pair<String, String> = when (b) {
        Block.IN_CALL -> Pair(
            "End your current call first",
            "TELRPC places its own call. Hang up the call you are on, then try again."
        )
        Block.AIRPLANE -> Pair(
            "Airplane mode is on",
            "Nothing was sent. Turn off airplane mode, then try again. If you use " +
                "Wi-Fi calling, you can place the call anyway."
        )
        Block.NO_SIGNAL -> Pair(
            "No signal",
            "Nothing was sent. Move to better coverage, then try again."
        )
        Block.NO_SIM -> Pair(
            "No SIM",
            "TELRPC calls need a SIM that can make calls. Insert one, then try again."
        )
    }

    /**
     * The first applicable cause in priority order, or null when the call would go
     * through. Reads that throw are treated as fine: the gate must never block a call
     * because it could not read state.
     */
    fun blocker(c: Context): Block? {
        // Any active call or communication session, ringing included.
        try {
            val am = c.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // A missing AudioManager reads as mode 0, the normal mode, and counts as clear.
            when (am?.mode ?: 0) {
                // Checks run in priority order: active call, then airplane mode, then telephony.
                // The first hit wins.
                AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION,
                AudioManager.MODE_RINGTONE -> return Block.IN_CALL
            }
        } catch (_: Throwable) { /* unreadable => treat as clear */ }

        // Airplane mode, global setting (no permission required to read it).
        try {
            // An unset setting defaults to 0, meaning off.
            if (Settings.Global.getInt(c.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0)
                return Block.AIRPLANE
        } catch (_: Throwable) { /* unreadable => treat as clear */ }

        // Telephony: no usable SIM, or effectively no signal. Best effort behind a hard
        // timeout, so a hanging telephony read can't freeze the UI.
        return telephonyBlock(c)
    }

    private fun telephonyBlock(c: Context): Block? {
        return try {
            // Waits at most 800 ms. A timed-out read is not cancelled and keeps the single worker
            // busy, so later reads queue behind it, also time out, and count as clear.
            worker.submit(Callable {
                val tm = c.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    ?: return@Callable null
                // Both conditions must hold, so an empty default slot doesn't block while another
                // SIM is ready.
                if (tm.simState == TelephonyManager.SIM_STATE_ABSENT
                    && DialPlan.readySimCount() <= 0) return@Callable Block.NO_SIM
                // Signal: an empty network operator code is taken as no signal.
                val noOperator = tm.networkOperator.isNullOrEmpty()
                if (noOperator) Block.NO_SIGNAL else null
            })[800, TimeUnit.MILLISECONDS]
        } catch (_: Throwable) { null } // hang/throw => lenient: treat as clear
    }
}
