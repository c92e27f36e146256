package network.minutes.hardline.ui.kit

import android.app.Activity
import android.content.Context
import android.net.Uri
import network.minutes.hardline.hlp.CallPolicy
import network.minutes.hardline.hlp.CreditLink
import network.minutes.hardline.hlp.EchoRetryPolicy
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.EchoReport
import network.minutes.hardline.ui.LockGuard
import network.minutes.hardline.ui.OwnCallWatch
import network.minutes.hardline.ui.phone.WalletDial

/**
 * Asks the line again when the echo of a sync or balance request does not come back, as
 * [EchoRetryPolicy] decides, and parks the request as failed when asking again is no use. One
 * request is watched at a time, in the er_* preferences.
 */
object EchoRetry {

    enum class Kind { FULL_SYNC, EVM_SYNC, BALANCE }

    /** The watched request: its kind, when it was first asked, and when it failed (0 while not). */
    data class State(val kind: Kind, val reqAt: Long, val failedAt: Long)

    private fun p(c: Context) = Prefs.raw(c)

    fun state(c: Context): State? {
        val kind = p(c).getString("er_kind", null)?.let { k -> Kind.values().firstOrNull { it.name == k } } ?: return null
        return State(kind, p(c).getLong("er_req_at", 0L), p(c).getLong("er_failed_at", 0L))
    }

    /** Places a request call to [line] through the gates, marks it pending with [mark] and watches it. */
    fun place(a: Activity, kind: Kind, line: String, frame: String, mark: () -> Unit) {
        CallbackGate.check(a, CallbackGate.Kind.SYNC, null) {
            CallGate.check(a) {
                val uri = Uri.parse("tel:" + Uri.encode("$line,,$frame", ",*+"))
                mark()
                noteRequest(a, kind, uri)
                EchoReport.arm(a)
                CallGate.dial(a, uri)
            }
        }
    }

    /** Starts watching a request just placed with [uri]. */
    fun noteRequest(c: Context, kind: Kind, uri: Uri) {
        val now = System.currentTimeMillis()
        p(c).edit().putString("er_kind", kind.name).putString("er_uri", uri.toString())
            .putLong("er_req_at", now).putLong("er_at", now).putLong("er_retry_at", 0L).putInt("er_n", 0)
            .putLong("er_failed_at", 0L).putInt("er_reject", 0).putInt("er_skip", 0).putInt("er_early", -1)
            .putLong("er_evm", if (kind == Kind.EVM_SYNC) Prefs.pendingFlashChain(c) else 0L)
            .putString("er_asset", if (kind == Kind.BALANCE) Prefs.pendingBalanceEchoKey(c) else null)
            .apply()
    }

    fun failed(c: Context, kind: Kind): Boolean = state(c)?.let { it.kind == kind && it.failedAt > 0L } == true

    /** True while a request of [kind] has been asked again and has not failed. */
    fun retrying(c: Context, kind: Kind): Boolean =
        state(c)?.let { it.kind == kind && it.failedAt == 0L && p(c).getInt("er_n", 0) > 0 } == true

    fun failedByReject(c: Context): Boolean = failedAt(c) > 0L && rejectReason(c) > 0

    /** The line's "not read" reason (FlashCliCodec 8004: 1 CRC, 2 incomplete, 3 unknown, 4 not linked, 5 no credit). */
    fun rejectReason(c: Context): Int = p(c).getInt("er_reject", 0)

    /** Why asking again was skipped: a CallPolicy REDIAL_SKIP_* code, 0 when it was not. */
    fun retrySkipped(c: Context): Int = p(c).getInt("er_skip", 0)

    fun earlyEndSecs(c: Context): Int = p(c).getInt("er_early", -1)

    fun failedAt(c: Context): Long = p(c).getLong("er_failed_at", 0L)

    /** The line could not read the request: a garbled or cut frame is asked again at once, anything else has failed. */
    fun onGridReject(c: Context, code: Int) {
        state(c) ?: return
        val e = p(c).edit().putInt("er_reject", code)
        if (code == 1 || code == 2) e.putLong("er_retry_at", System.currentTimeMillis())
        else e.putLong("er_failed_at", System.currentTimeMillis())
        e.apply()
    }

    private fun pending(c: Context, kind: Kind): Boolean = when (kind) {
        Kind.FULL_SYNC -> Prefs.pendingFullFlashChain(c) != null
        Kind.EVM_SYNC -> Prefs.pendingFlashChain(c) != 0L
        Kind.BALANCE -> Prefs.pendingBalanceEchoKey(c) != null
    }

    /** Asks again when it is time; true when a call was placed. */
    fun tick(c: Context): Boolean {
        val s = state(c) ?: return false
        if (s.failedAt > 0L || !pending(c, s.kind)) return false
        val now = System.currentTimeMillis()
        val at = p(c).getLong("er_at", 0L)
        val end = Prefs.raw(c).getLong("tel_return_at", 0L)
        val blocker = CallGate.blocker(c)
        val attempts = p(c).getInt("er_n", 0)
        when (EchoRetryPolicy.INSTANCE.decide(now, at, end, blocker == CallGate.Block.IN_CALL, p(c).getLong("er_retry_at", 0L), attempts)) {
            EchoRetryPolicy.Act.WAIT -> return false
            EchoRetryPolicy.Act.FAILED -> {
                p(c).edit().putLong("er_failed_at", now).putInt("er_early", CallPolicy.earlyEndSecs(at, end)).apply()
                return false
            }
            EchoRetryPolicy.Act.RETRY -> {
                val skip = CallPolicy.redialFor(blocker?.name, DialPlan.readySimCount())
                if (skip != CallPolicy.REDIAL_DIAL) {
                    p(c).edit().putInt("er_skip", skip).putLong("er_failed_at", now).apply()
                    return false
                }
                val uri = Uri.parse(p(c).getString("er_uri", null) ?: return false)
                p(c).edit().putInt("er_n", attempts + 1).putLong("er_at", now).putLong("er_retry_at", 0L).apply()
                // The reply window opens again for the new call.
                when (s.kind) {
                    Kind.FULL_SYNC -> Prefs.touchPendingFullFlash(c)
                    Kind.EVM_SYNC -> Prefs.setPendingFlashChain(c, Prefs.pendingFlashChain(c))
                    Kind.BALANCE -> Prefs.setPendingBalanceEcho(c, Prefs.pendingBalanceEchoKey(c) ?: return false)
                }
                LockGuard.noteCall(uri)
                OwnCallWatch.placed(c, uri)
                WalletDial.placeInBackground(c, CallGate.localise(uri))
                return true
            }
        }
    }

    /** The chain tag and address of the watched request, for the credit-link checks. */
    fun requested(c: Context): Pair<Char?, String?>? {
        val s = state(c) ?: return null
        return when (s.kind) {
            Kind.EVM_SYNC -> CreditLink.EVM_TAG to Session.address
            Kind.BALANCE -> {
                val tag = p(c).getString("er_asset", null)?.substringBefore('|')?.uppercase()?.let { CreditLink.TAGS[it] }
                (tag ?: CreditLink.EVM_TAG) to (if (tag == null) Session.address else null)
            }
            Kind.FULL_SYNC -> null to Prefs.pendingFullFlashAddr(c)
        }
    }
}
