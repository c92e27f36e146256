package network.minutes.hardline.hw.qr.android

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import network.minutes.hardline.hw.core.AirGapStep
import network.minutes.hardline.hw.core.AirGapUi
import network.minutes.hardline.hw.core.HwPrompt

/**
 * `AirGapUi` that hands each air-gap step to the UI and blocks the (worker) sign
 * thread until the session finishes. MUST be called off the main thread.
 *
 * - [present]: show the step on the main thread. The [Session] passed along is
 *   how the UI reports completion/cancel (call [Session.finish]).
 * - [onPrompt]: route device prompts to your UI (toast/notification/log).
 */
class AirGapBridge(
    private val present: (AirGapStep, Session) -> Unit,
    private val onPrompt: (HwPrompt) -> Unit = {},
    /** Max wait for the operator before treating it as a cancel; 0 or less = wait forever. */
    private val timeoutMinutes: Long = 15,
) : AirGapUi {

    /** Completion latch shared with the UI. */
    class Session internal constructor(private val latch: CountDownLatch) {
        @Volatile var completed: Boolean = false
            private set
        /** Called when the session ends (true = completed, false = cancelled); only the first call counts. */
        fun finish(completed: Boolean) {
            // completed is written before countDown so the thread released by the latch reads the
            // final value. Once the count is zero, later calls do nothing.
            if (latch.count > 0) { this.completed = completed; latch.countDown() }
        }
    }

    private val main = Handler(Looper.getMainLooper())

    override fun airGap(step: AirGapStep): Boolean {
        // Blocking the main thread would deadlock, because present is posted to the main thread
        // and would never run while the latch is awaited.
        check(Looper.myLooper() != Looper.getMainLooper()) { "QR signing blocks; call it from a background thread" }
        val latch = CountDownLatch(1)
        val session = Session(latch)
        main.post { present(step, session) }
        val got = if (timeoutMinutes > 0) latch.await(timeoutMinutes, TimeUnit.MINUTES) else { latch.await(); true }
        // A late finish from the UI after a timeout is ignored because the latch is already at
        // zero.
        if (!got) session.finish(false)   // treat an operator timeout as a cancel
        return session.completed
    }

    // Posted rather than called, so onPrompt always runs on the main thread and the sign thread
    // never waits on it.
    override fun onConfirmOnDevice(what: HwPrompt) { main.post { onPrompt(what) } }
}
