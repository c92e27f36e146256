package network.minutes.hardline.ui.phone

import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService

/**
 * The in-call service Android binds while TELRPC holds the ROLE_DIALER role.
 * Every call is handed to [CallHub], which either takes it itself or has the
 * call screen shown.
 */
class TelrpcInCallService : InCallService() {

    override fun onCreate() {
        super.onCreate()
        CallHub.service = this
        PhoneRole.syncLauncher(this)
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        // Set again for each call, so the hub points at the instance that is delivering calls.
        CallHub.service = this
        // the hub may take the call itself; otherwise show the call screen.
        // A throw in the hub counts as not taken.
        val claimed = try {
            CallHub.onAdded(this, call)
        } catch (_: Throwable) { false }
        // A call the hub does not claim, or that threw in the hub, still gets the call screen.
        if (!claimed) CallHub.showUi(this)
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        // A throw in onRemoved is ignored, so idle still runs once the last call is gone.
        try { CallHub.onRemoved(this, call) } catch (_: Throwable) {}
        if (!CallHub.hasCalls()) CallHub.idle()
    }

    override fun onCallAudioStateChanged(state: CallAudioState) {
        super.onCallAudioStateChanged(state)
        CallHub.audio = state
        CallHub.changed()
    }

    override fun onBringToForeground(showDialpad: Boolean) {
        super.onBringToForeground(showDialpad)
        CallHub.showUi(this, showDialpad)
    }

    override fun onDestroy() {
        // only unregister ourself: another instance may already have taken over
        if (CallHub.service === this) CallHub.service = null
        super.onDestroy()
    }
}
