package network.minutes.hardline.batch

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.LockGuard
import network.minutes.hardline.ui.OwnCallWatch
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.phone.WalletDial

/**
 * Walks a stored [Batch] one call at a time on a main-thread tick: places
 * each job's call, watches for the line's answer and moves on, pauses or
 * finishes the list depending on what came back.
 */
object BatchRunner {

    /**
     * Delay between ticks while there is still work to drive.
     */
    private const val TICK_MS = 1_500L
    /**
     * Minimum wait before the next call is placed after one is settled or retried.
     */
    private const val GAP_MS = 6_000L
    /**
     * Extra time after a call's expected end before it counts as unanswered.
     */
    private const val GRACE_MS = 90_000L
    /**
     * Re-signs allowed per job when the line reports an updated sequence.
     */
    private const val MAX_RESIGNS = 2

    /** Calls placed with one signature before the runner gives up on it. */
    private const val MAX_CALLS_PER_SIGNATURE = 2

    private val handler = Handler(Looper.getMainLooper())
    private var app: Context? = null
    /**
     * Guards against posting a second copy of the loop. Everything here runs on the main thread,
     * so a plain flag is enough.
     */
    private var looping = false

    /** Called after every change to the stored batch, so a screen can redraw. */
    var onChange: (() -> Unit)? = null

    // ---- public controls --------------------------------------------------

    /** Starts the loop if it is not already running. */
    fun ensure(ctx: Context) {
        // The application context outlives any screen that calls in, so the loop never holds an
        // activity.
        app = ctx.applicationContext
        if (!looping) { looping = true; handler.post(loop) }
    }

    /**
     * Takes effect on the next tick. A call already in flight is seen through first.
     */
    fun requestPause(ctx: Context) {
        edit(ctx) { it.pauseRequested = true }
        ensure(ctx)
    }

    fun resume(ctx: Context) {
        edit(ctx) {
            it.phase = "running"
            it.pauseReason = ""
            it.pauseJob = null
            it.pauseRequested = false
        }
        ensure(ctx)
    }

    fun requestStop(ctx: Context) {
        edit(ctx) { it.stopRequested = true }
        ensure(ctx)
    }

    /** Cancels everything not yet placed and finishes the list. */
    fun stopNow(ctx: Context) = edit(ctx) { cancelOpen(it); finish(it) }

    fun skip(ctx: Context, jobId: String) {
        edit(ctx) { b ->
            val job = b.job(jobId) ?: return@edit
            // An "unknown" job keeps its status, so its outcome is never recorded as skipped.
            if (job.status != "unknown") {
                job.status = "skipped"
                job.detail = "Skipped by you."
            } else {
                job.detail = "Not confirmed. You chose to move on; check your balance."
            }
            // Later payments on this chain are re-signed, since this one's sequence may now go
            // unused.
            if (job.mode == "evm") markResign(b, job.chainId)
        }
        resume(ctx)
    }

    fun markSent(ctx: Context, jobId: String) {
        edit(ctx) { b ->
            val job = b.job(jobId) ?: return@edit
            job.status = "sent"
            job.detail = "Marked as sent by you."
            if (job.mode == "evm") {
                // Advance the stored nonce past this payment if it still points at it.
                val key = Prefs.evmNonceKey(job.chainId, job.owner)
                // Only moves the nonce forward from this payment's own value. For example, stored
                // 5 and job nonce 5 becomes 6, but a stored 6 is left alone.
                if (Prefs.raw(ctx).getLong(key, 0L) == job.nonce)
                    Prefs.raw(ctx).edit().putLong(key, job.nonce + 1L).apply()
                Prefs.clearPendingSent(ctx, job.chainId, job.owner)
            }
        }
        resume(ctx)
    }

    fun callAgain(ctx: Context, jobId: String) {
        edit(ctx) { b ->
            val job = b.job(jobId)
            if (job != null) {
                job.status = "ready"
                // Resets the retry budget and tried lines but keeps the same signed payment.
                job.attempts = 0
                job.notBefore = 0L
                job.tried.clear()
                job.detail = "Calling again with the same signed payment."
            }
        }
        resume(ctx)
    }

    private fun edit(ctx: Context, mutate: (Batch) -> Unit) {
        // With no stored batch nothing is saved and onChange is not called.
        val b = BatchStore.load(ctx) ?: return
        mutate(b)
        BatchStore.save(ctx, b)
        changed()
    }

    private fun changed() {
        // A failing listener must not break the edit or the loop.
        try { onChange?.invoke() } catch (_: Exception) {}
    }

    // ---- the loop ----------------------------------------------------------

    private val loop = object : Runnable {
        override fun run() {
            val ctx = app ?: run { looping = false; return }
            var again = true
            // An exception leaves again true, so a failing tick is retried instead of ending the
            // loop.
            try { again = step(ctx) } catch (_: Exception) {}
            if (again) handler.postDelayed(this, TICK_MS) else looping = false
        }
    }

    /** One tick. Returns true while there is still work to drive. */
    private fun step(ctx: Context): Boolean {
        val b = BatchStore.load(ctx) ?: return false
        // Any other phase ends the loop. ensure restarts it after resume.
        if (b.phase != "running") return false

        // A call is in flight: watch for its answer or its deadline.
        val calling = b.jobs.firstOrNull { it.status == "calling" }
        // This check comes before stop and pause, so neither interrupts a call that has already
        // been placed.
        if (calling != null) { watch(ctx, b, calling); return true }

        if (b.stopRequested) {
            // Anything not yet placed is cancelled.
            cancelOpen(b)
            finish(b)
            BatchStore.save(ctx, b); changed(); return false
        }
        if (b.pauseRequested) {
            // Cleared first so the saved paused batch does not pause again after resume.
            b.pauseRequested = false
            pause(ctx, b, "user", null)
            return false
        }

        // Open jobs are driven strictly in list order.
        val job = b.jobs.firstOrNull { it.status == "ready" || it.status == "resign" }
        if (job == null) {
            finish(b); BatchStore.save(ctx, b); changed(); return false
        }

        // Re-signing takes a tick of its own. The job is placed on a later tick, not this one.
        if (job.status == "resign") {
            val err = BatchSigner.resignChain(ctx, b, job.chainId)
            // A locked state pauses without marking the job failed.
            if (err == "locked") { pause(ctx, b, "locked", job.id); return false }
            if (err != null) {
                job.detail = err; job.status = "failed"
                pause(ctx, b, "failed", job.id); return false
            }
            job.detail = "Signed again with the account's current sequence."
            BatchStore.save(ctx, b); changed()
            return true
        }

        // The loop keeps ticking while the gap runs out.
        if (System.currentTimeMillis() < job.notBefore) return true
        if (ctx.checkSelfPermission(Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED) {
            pause(ctx, b, "permission", job.id)
            return false
        }
        place(ctx, b, job)
        return true
    }

    private fun cancelOpen(b: Batch) {
        for (j in b.jobs)
            if (j.status == "ready" || j.status == "resign") {
                j.status = "cancelled"
                j.detail = "Not placed. The list was stopped."
            }
    }

    private fun finish(b: Batch) {
        b.phase = "done"
        b.finishedAt = System.currentTimeMillis()
    }

    private fun pause(ctx: Context, b: Batch, reason: String, jobId: String?) {
        b.phase = "paused"
        b.pauseReason = reason
        b.pauseJob = jobId
        BatchStore.save(ctx, b); changed()
    }

    // ---- placing -----------------------------------------------------------

    private fun place(ctx: Context, b: Batch, job: Job) {
        // Prefer a line not yet tried for this job; once every line has been
        // tried, start over with any line.
        val d = DialPlan
        // Null means every line has been tried for this job, so the history is cleared and any
        // line is accepted.
        val line = d.pickBest(ctx, job.tried) ?: run {
            job.tried.clear()
            d.pickBest(ctx) ?: d.pick(ctx)
        }
        job.line = line
        // Keeps tried free of duplicates.
        if (line !in job.tried) job.tried.add(line)

        // Each comma is a dialling pause before the frame is keyed.
        val uri = Uri.parse("tel:" + Uri.encode(line + ",," + job.frame, ",*+"))
        // Markers the answer to this call is matched against.
        Prefs.clearConfirmResult(ctx)
        Prefs.setPendingConfirm(ctx, job.txid, job.networkName)
        if (job.mode == "evm") {
            Prefs.setPendingConfirmScope(ctx, job.chainId, job.owner)
            Prefs.setPendingSent(ctx, job.chainId, job.owner, job.nonce)
        } else Prefs.setPendingConfirmScope(ctx, 0L, "")
        Prefs.setRedial(ctx, uri.toString())

        if (!dial(ctx, uri)) {
            // No dialler, or permission gone. Stop where we are rather than
            // mark a call placed that never happened.
            job.detail = "The phone would not place the call. Check calling is allowed, then resume."
            pause(ctx, b, "permission", job.id)
            return
        }

        val now = System.currentTimeMillis()
        // The ref is the counter before the bump, so every placement, redial included, gets its
        // own ref.
        job.ref = Prefs.counter(ctx)
        Prefs.bumpCounter(ctx)
        // History is written once per job; a redial is the same transaction.
        if (!job.everPlaced) {
            val index = BatchValidate.index(ctx)
            for (rid in job.rowIds) {
                val row = b.row(rid) ?: continue
                val net = index[BatchNetworks.normalise(row.code)]
                val sym = net?.item?.symbol ?: ""
                History.addSend(
                    ctx, row.address.trim(), "${row.amount.trim()} $sym", job.ref, line,
                    net?.item?.network, job.txid.ifBlank { null })
            }
        }
        job.everPlaced = true
        job.attempts += 1
        job.status = "calling"
        job.placedAt = now
        // For example, an estimate of 40 s gives 65 s of carriage. The deadline then falls 155 s
        // after placing.
        job.expectEndAt = now + carriage(job)
        job.deadlineAt = job.expectEndAt + GRACE_MS
        job.detail = if (job.attempts > 1) "Calling again with the same signed payment."
        else "Calling. The payment is being keyed as tones."
        BatchStore.save(ctx, b); changed()
    }

    /** Estimated keying time plus a fixed 25 second margin, in milliseconds. */
    private fun carriage(job: Job): Long =
        (Hlp.estSeconds(job.frame.length + job.line.length) + 25) * 1000L

    private fun dial(ctx: Context, uri: Uri): Boolean {
        if (ctx.checkSelfPermission(Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED) return false
        return try {
            // Without a telecom service the call is reported as not placed.
            ctx.getSystemService(TelecomManager::class.java) ?: return false
            LockGuard.noteCall(uri)
            OwnCallWatch.placed(ctx, uri)
            WalletDial.placeInBackground(ctx, CallGate.localise(uri))
            true
        } catch (_: Exception) { false }
    }

    // ---- watching the line -------------------------------------------------

    private fun watch(ctx: Context, b: Batch, job: Job) {
        val now = System.currentTimeMillis()
        // While the call is still expected to run, keep its pending marker fresh.
        if (now < job.expectEndAt) {
            // Refreshed only while the pending marker still belongs to this job.
            if (Prefs.pendingConfirmTxid(ctx) == job.txid) Prefs.touchPendingConfirm(ctx)
        }

        val state = Prefs.confirmResultState(ctx)
        if (state != null) {
            // Transaction ids are compared without regard to case.
            if (!Prefs.confirmResultTxid(ctx).equals(job.txid, ignoreCase = true)) {
                // An answer for another transaction; drop it and keep waiting.
                Prefs.clearConfirmResult(ctx)
                return
            }
            // Cleared before handling, so the same answer is never acted on twice.
            Prefs.clearConfirmResult(ctx)
            onAnswer(ctx, b, job, state, now)
            return
        }

        // The deadline only counts when no answer arrived on this tick.
        if (now > job.deadlineAt) onNoAnswer(ctx, b, job, now)
    }

    private fun onAnswer(ctx: Context, b: Batch, job: Job, state: String, now: Long) {
        val evm = job.mode == "evm"
        when (state) {
            "resending" -> {
                // The line asked for it again; push the deadlines out by
                // another carriage.
                job.detail = "The line asked for it again. Redialling the same signed payment."
                // Adds 4 s on top of a fresh carriage for the redial.
                job.expectEndAt = now + 4_000L + carriage(job)
                job.deadlineAt = job.expectEndAt + GRACE_MS
            }
            "resend-exhausted" -> {
                // The line could not read it, so nothing was sent and the same
                // signed payment can be tried on another line.
                DialPlan.recordOutcome(ctx, job.line, false)
                // attempts counts every placement, including the first. A limit of 2 allows one
                // retry on another line.
                if (job.attempts < MAX_CALLS_PER_SIGNATURE) {
                    job.status = "ready"
                    job.notBefore = now + GAP_MS
                    job.detail = "The line could not read it clearly, so nothing was sent. Trying another line with the same signed payment."
                } else {
                    job.status = "failed"
                    job.detail = "The line could not read it after several tries. Nothing was sent."
                    // An evm job pauses the list here; other modes go on to the next job.
                    if (evm) { pause(ctx, b, "failed", job.id); return }
                    else nextAfter(b, now)
                }
            }
            "no-credit" -> {
                // Nothing was sent; the list stops with the remaining payments
                // still signed.
                job.status = "failed"
                job.detail = "No broadcast credit. Nothing was sent. Top up at " +
                    "linecast.example/topup, then call again."
                pause(ctx, b, "failed", job.id)
                return
            }
            "maintenance" -> {
                job.status = "failed"
                job.detail = "LINECAST is down for maintenance. Nothing was sent " +
                    "and no credit was used. Please try again later. " +
                    "linecast.example has the latest news."
                pause(ctx, b, "failed", job.id)
                return
            }
            "included" -> {
                job.status = "confirmed"
                job.detail = "Confirmed. The line broadcast the exact transaction signed here."
                DialPlan.recordOutcome(ctx, job.line, true)
                nextAfter(b, now)
            }
            "nonce-fixed" -> {
                when {
                    // Ambiguous jobs are never re-signed, and no job is re-signed more than
                    // MAX_RESIGNS times.
                    evm && !job.ambiguous && job.resigns < MAX_RESIGNS -> {
                        job.resigns += 1
                        // This job is still "calling", so it is switched to "resign" along with
                        // the other open jobs on its chain.
                        markResign(b, job.chainId)
                        // Nothing was sent. Sign again under the account's
                        // current sequence.
                        job.detail = "Nothing was sent. The line updated this account's sequence, so the payment will be signed again."
                        job.notBefore = now + GAP_MS
                    }
                    evm -> {
                        // The sequence has moved past this payment, so it was
                        // probably sent already.
                        job.status = "unknown"
                        job.detail = "Not confirmed. The account's sequence has moved past this payment, so it was probably sent. Check your balance before paying it again."
                        markResign(b, job.chainId)
                        nextAfter(b, now)
                    }
                    else -> {
                        job.status = "failed"
                        job.detail = "The line did not send it. Nothing was sent."
                        nextAfter(b, now)
                    }
                }
            }
            else -> {
                // Any state not listed here is treated as an answer for another transaction.
                job.ambiguous = true
                job.status = "unknown"
                job.detail = "An answer came back for a different transaction. Check your balance before paying this again."
                if (evm) { pause(ctx, b, "unknown", job.id); return }
                else nextAfter(b, now)
            }
        }
        BatchStore.save(ctx, b); changed()
    }

    private fun onNoAnswer(ctx: Context, b: Batch, job: Job, now: Long) {
        // Marked ambiguous so markResign never re-signs a payment that may already have gone out.
        job.ambiguous = true
        if (job.mode == "evm") {
            if (job.attempts >= MAX_CALLS_PER_SIGNATURE) {
                // No answer to any call; the outcome is left to the user.
                job.status = "unknown"
                job.detail = "No answer came back after two calls. It may or may not have gone through."
                pause(ctx, b, "unknown", job.id)
                return
            } else {
                job.status = "ready"
                job.notBefore = now + GAP_MS
                job.detail = "No answer came back. Calling again with the same signed payment."
            }
        } else {
            // Other sends are marked sent after one call and not placed again.
            job.status = "sent"
            job.detail = "Placed. No confirmation came back; check your balance to be sure."
            nextAfter(b, now)
        }
        BatchStore.save(ctx, b); changed()
    }

    private fun nextAfter(b: Batch, now: Long) {
        // Keep a gap before the next open job is placed.
        val following = b.jobs.firstOrNull { it.status == "ready" || it.status == "resign" }
        // Only ever pushes notBefore later, never earlier.
        if (following != null && following.notBefore < now + GAP_MS)
            following.notBefore = now + GAP_MS
    }

    // ---- marks -------------------------------------------------------------

    private fun markResign(b: Batch, chainId: Long) {
        // Re-signing skips ambiguous jobs and every job not on this chain.
        for (j in b.jobs)
            if (j.mode == "evm" && j.chainId == chainId && !j.ambiguous
                && (j.status == "ready" || j.status == "resign" || j.status == "calling"))
                j.status = "resign"
    }
}
