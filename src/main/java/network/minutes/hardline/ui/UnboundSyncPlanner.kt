package network.minutes.hardline.ui

import android.net.Uri
import network.minutes.hardline.hlp.EvmFlashRequestFrame
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.CallbackGate
import network.minutes.hardline.ui.kit.EchoRetry
import network.minutes.hardline.ui.kit.EchoWait

/**
 * The send screen's "Sync <network> by call": a sync that no sync screen of its own is bound to.
 * It plans one EVM request call for the chain being sent on (frame 96/97/85 with this wallet's
 * address), marks that chain's sync as pending so ScreeningService takes the 8008 call-back, and
 * places the call. The send screen repaints through its live state once the fee and nonce land.
 */
object UnboundSyncPlanner {

    fun run(a: SendActivity) {
        val item = a.asset
        // One call back at a time: a sync or balance read already in flight says so and stops here.
        if (EchoWait.refuseIfBusy(a)) return
        CallbackGate.check(a, CallbackGate.Kind.SYNC, null) {
            CallGate.check(a) {
                // No open wallet, no frame: the lock screen takes over.
                val frame = EvmFlashRequestFrame.build(a, item.chainId) ?: return@check LockGuard.routeOver(a)
                Prefs.setPendingFlashChain(a, item.chainId)
                val line = DialPlan.requestLine(a)
                val uri = Uri.parse("tel:" + Uri.encode("$line,,$frame", ",*+"))
                EchoRetry.noteRequest(a, EchoRetry.Kind.EVM_SYNC, uri)
                CallGate.dial(a, uri)
                History.addSync(a, item.symbol, item.network, line)
            }
        }
    }
}
