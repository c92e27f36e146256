/*
 * Derives one status value S for each kind of chain echo: full sync, single-id EVM sync and
 * balance read. It does this by reading request, receive and end timestamps from Prefs and
 * comparing them with the current clock. fullSync, evmSync and balance each first check for a
 * failure parked by EchoRetry, then pick a phase plus changesIn, the milliseconds until that phase
 * would next change. inFlight picks the newest active result, and refuseIfBusy uses it to block a
 * second action with a note. Nothing is cached: every call rereads Prefs and the clock, and key
 * returns true for the preference key prefixes listed in it.
 */
package network.minutes.hardline.ui.kit

import android.content.Context
import android.content.Intent
import network.minutes.hardline.hlp.FlashCliCodec
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.CreditActivity

/**
 * One model for every chain clock in the app: single-id EVM sync, balance reads
 * and full sync. Screens render what this returns.
 */
object EchoWait {

    /**
     * Lower bound for the single-id wait; single uses the larger of this and firstFrameMs.
     */
    const val SINGLE_WINDOW_MS = 120_000L
    /**
     * Once frames have arrived, a full sync stays live only while the last frame is younger than
     * this.
     */
    const val STALL_MS = 20_000L
    const val DONE_SHOW_MS = 60_000L
    const val MISSED_SHOW_MS = 600_000L
    const val FIRST_FRAME_MS = 120_000L
    /**
     * Replaces FIRST_FRAME_MS while EchoRetry holds the same kind and has not failed it.
     */
    private const val WATCHED_WAIT_MS = 230_000L

    /** shared body copy */
    const val KEEP_ON = "Please keep your phone on until the sync finishes."
    const val COST = "10 cents from your prepaid credit."
    const val SCAN_FREE = "Scanning a code from scan.example is free."

    enum class Kind { FULL_SYNC, EVM_SYNC, BALANCE }
    enum class Phase { NONE, WAITING, RECEIVING, DONE, MISSED, FAILED }

    data class S(
        val kind: Kind,
        val phase: Phase,
        val startedAt: Long = 0,
        val got: Int = 0,
        val total: Int = 0,
        val chainCode: String? = null,
        val chainId: Long = 0,           // for EVM_SYNC
        val assetKey: String? = null,    // for BALANCE
        val changesIn: Long = 0,         // ms until the phase changes
        val heard: Boolean = false,
        val retrying: Boolean = false,   // EchoRetry is asking again
    ) {
        /**
         * Only WAITING and RECEIVING block new actions; DONE, MISSED and FAILED are shown but do
         * not count as busy.
         */
        val active get() = phase == Phase.WAITING || phase == Phase.RECEIVING
    }

    /**
     * Computes all three states, keeps the active ones and returns the latest startedAt, or null
     * when none is active.
     */
    fun inFlight(c: Context): S? = listOf(fullSync(c), evmSync(c), balance(c)).filter { it.active }.maxByOrNull { it.startedAt }

    /**
     * Codes 89, 88 and 94 get their own wording; others go through chainName, so ("01",
     * "Fetching") gives "Fetching your Bitcoin state" and an unknown code gives "wallet state".
     */
    fun what(chainCode: String?, verb: String): String = when (chainCode) {
        "89" -> "$verb your price"
        "88" -> "$verb the contract's answer"
        "94" -> "$verb the line numbers"
        else -> "$verb your ${chainName(chainCode)} state"
    }

    fun chainName(chain: String?): String = when (chain) {
        "01" -> "Bitcoin"
        "10" -> "Solana"
        "11" -> "Tron"
        "12" -> "XRP"
        "13" -> "Litecoin"
        "14" -> "Dogecoin"
        "15" -> "Bitcoin Cash"
        "16" -> "Cardano"
        "18" -> "Cosmos Hub"
        "19" -> "Stellar"
        "20" -> "TON"
        "21" -> "Tezos"
        "22" -> "NEAR"
        "52" -> "Nano"
        "53" -> "Midnight"
        "88" -> "contract read"
        "89" -> "price"
        "94" -> "line numbers"
        else -> "wallet"
    }

    fun busyNote(s: S): String = when (s.kind) {
        // Full-sync wording depends on the chain code, while the other two kinds use one fixed
        // line each.
        Kind.FULL_SYNC -> when (s.chainCode) {
            "89" -> "A price is on its way. It usually lands within a minute of the call ending."
            "88" -> "A contract read is on its way. It usually lands within a minute of the call ending."
            else -> "A sync is on its way. It usually takes about 1½ minutes."
        }
        Kind.EVM_SYNC -> "A sync is on its way. It usually lands about 10 seconds after the call ends."
        Kind.BALANCE -> "A balance read is on its way. It usually lands about 10 seconds after the call ends."
    }

    /**
     * Shows one neutral note when something is already in flight. Returns true
     * when the action must NOT start.
     */
    fun refuseIfBusy(a: android.app.Activity): Boolean {
        // When nothing is active, this returns false without showing anything.
        val busy = inFlight(a) ?: return false
        Snack.show(a, busyNote(busy), Snack.Kind.NEUTRAL)
        return true
    }

    fun costLine(a: android.app.Activity, scanFree: Boolean): android.widget.TextView =
        Kit.text(a, if (scanFree) "$COST $SCAN_FREE" else COST, Tok.Type.CAPTION, Tok.MUTED)

    /** m:ss since the given time, never negative */
    fun elapsed(since: Long): String {
        // The clamp makes a future start time read 0:00; 125 seconds gives "2:05".
        val secs = ((System.currentTimeMillis() - since) / 1000L).coerceAtLeast(0L)
        return "${secs / 60}:" + (secs % 60).toString().padStart(2, '0')
    }

    fun openTopUp(a: android.app.Activity) {
        a.startActivity(Intent(a, CreditActivity::class.java))
    }

    /** A failure parked by EchoRetry shows as FAILED for MISSED_SHOW_MS. */
    private fun failedState(c: Context, kind: EchoRetry.Kind, now: Long): S? {
        // Yields a FAILED state only when EchoRetry marks this kind failed and has a stored state.
        if (!EchoRetry.failed(c, kind)) return null
        val state = EchoRetry.state(c) ?: return null
        val since = now - state.failedAt
        // A failedAt in the future or 10 minutes or more in the past gives no state; a failure 4
        // minutes ago gives changesIn of 360000.
        if (since !in 0L until MISSED_SHOW_MS) return null
        val echoKind = when (kind) {
            EchoRetry.Kind.FULL_SYNC -> Kind.FULL_SYNC
            EchoRetry.Kind.EVM_SYNC -> Kind.EVM_SYNC
            EchoRetry.Kind.BALANCE -> Kind.BALANCE
        }
        // Only the EVM kind carries a chain id, read from the er_evm preference.
        val chainId = if (kind == EchoRetry.Kind.EVM_SYNC) Prefs.raw(c).getLong("er_evm", 0L) else 0L
        // startedAt comes from the retry state's request time, not from the pending request.
        return S(echoKind, Phase.FAILED, state.reqAt, chainId = chainId, changesIn = MISSED_SHOW_MS - since)
    }

    // An echo being asked again (not yet failed) waits longer for its first frame
    private fun firstFrameMs(c: Context, kind: EchoRetry.Kind): Long {
        val state = EchoRetry.state(c)
        return if (state != null && state.kind == kind && state.failedAt == 0L) WATCHED_WAIT_MS else FIRST_FRAME_MS
    }

    private fun single(c: Context, kind: Kind, pending: Boolean, reqAt: Long): S {
        val now = System.currentTimeMillis()
        // Not pending, no timestamp, or a request dated ahead of the clock all give NONE.
        if (!pending || reqAt == 0L || now < reqAt) return S(kind, Phase.NONE)
        val waited = now - reqAt
        val retryKind = if (kind == Kind.BALANCE) EchoRetry.Kind.BALANCE else EchoRetry.Kind.EVM_SYNC
        // While a watched retry runs, the window is 230 s. At 100 s waited the result is WAITING
        // with 130000 left. At 300 s it is MISSED with 530000 left, and past 830 s it is NONE.
        val window = maxOf(SINGLE_WINDOW_MS, firstFrameMs(c, retryKind))
        return when {
            waited < window -> S(kind, Phase.WAITING, startedAt = reqAt, changesIn = window - waited, retrying = EchoRetry.retrying(c, retryKind))
            waited < window + MISSED_SHOW_MS -> S(kind, Phase.MISSED, startedAt = reqAt, changesIn = window + MISSED_SHOW_MS - waited)
            else -> S(kind, Phase.NONE)
        }
    }

    fun evmSync(c: Context): S {
        val chain = Prefs.pendingFlashChain(c)
        val reqAt = Prefs.pendingFlashAt(c)
        val fail = failedState(c, EchoRetry.Kind.EVM_SYNC, System.currentTimeMillis())
        // A parked failure wins over the pending request; otherwise chainId is copied in even when
        // the phase is NONE.
        return fail ?: single(c, Kind.EVM_SYNC, chain != 0L, reqAt).copy(chainId = chain)
    }

    fun balance(c: Context): S {
        val key = Prefs.pendingBalanceEchoKey(c)
        // A failed balance takes its asset key from er_asset, not from the pending key.
        failedState(c, EchoRetry.Kind.BALANCE, System.currentTimeMillis())?.let { return it.copy(assetKey = Prefs.raw(c).getString("er_asset", null)) }
        return single(c, Kind.BALANCE, key != null, Prefs.pendingBalanceEchoAt(c)).copy(assetKey = key)
    }

    fun fullSync(c: Context): S {
        val now = System.currentTimeMillis()
        val reqAt = Prefs.fullFlashReqAt(c)
        val code = Prefs.fullFlashReqChain(c)
        val idle = S(Kind.FULL_SYNC, Phase.NONE, chainCode = code)
        // Without a request time and chain, or with a request ahead of the clock, the state is
        // idle before any failure is checked.
        if (reqAt == 0L || code == null || now < reqAt) return idle

        failedState(c, EchoRetry.Kind.FULL_SYNC, now)?.let { return it.copy(chainCode = code) }

        // Only an end that isn't older than the request may answer
        val endAt = Prefs.fullFlashEndAt(c)
        // A successful end shows DONE with got equal to total for 60 s, then idle. A failed end
        // shows MISSED with heard set for 10 minutes.
        if (endAt >= reqAt) {
            val total = Prefs.fullFlashEndTotal(c)
            val ended = now - endAt
            if (Prefs.fullFlashEndOk(c)) {
                if (ended < DONE_SHOW_MS) {
                    return S(Kind.FULL_SYNC, Phase.DONE, reqAt, total, total, code, changesIn = DONE_SHOW_MS - ended)
                }
            } else if (ended < MISSED_SHOW_MS) {
                return S(Kind.FULL_SYNC, Phase.MISSED, reqAt, 0, total, code, changesIn = MISSED_SHOW_MS - ended, heard = true)
            }
            return idle
        }

        // Progress counts only while the pending chain matches the requested code; otherwise the
        // result is idle.
        if (Prefs.pendingFullFlashChain(c) == code) {
            val (got, total) = progress(c)
            val rxAt = Prefs.fullFlashLastRx(c)
            // No frame since the request means nothing has been heard yet, so the first-frame
            // window applies instead of the stall timer.
            if (rxAt < reqAt) {
                val waited = now - reqAt
                val firstFrame = firstFrameMs(c, EchoRetry.Kind.FULL_SYNC)
                return when {
                    waited < firstFrame -> S(Kind.FULL_SYNC, Phase.WAITING, startedAt = reqAt, chainCode = code, changesIn = firstFrame - waited, retrying = EchoRetry.retrying(c, EchoRetry.Kind.FULL_SYNC))
                    waited < firstFrame + MISSED_SHOW_MS -> S(Kind.FULL_SYNC, Phase.MISSED, startedAt = reqAt, chainCode = code, changesIn = firstFrame + MISSED_SHOW_MS - waited)
                    else -> idle
                }
            }
            val silent = now - rxAt
            return when {
                // RECEIVING needs a known total above zero. With 5 s of silence, changesIn is
                // 15000; with 25 s, the state is MISSED with 595000 left.
                silent < STALL_MS -> S(Kind.FULL_SYNC, if (total > 0) Phase.RECEIVING else Phase.WAITING, reqAt, got, total, code, changesIn = STALL_MS - silent)
                silent < STALL_MS + MISSED_SHOW_MS -> S(Kind.FULL_SYNC, Phase.MISSED, reqAt, got, total, code, changesIn = STALL_MS + MISSED_SHOW_MS - silent, heard = true)
                else -> idle
            }
        }
        return idle
    }

    private fun progress(c: Context): Pair<Int, Int> {
        // a live v2 flash is counted from its buffer
        Prefs.ff2Header(c)?.let { hex ->
            if (Prefs.ff2State(c) == "rx") {
                // The v2 header is read as comma-separated parts; a missing or non-numeric part
                // becomes 0 before SyncHeaderV2 is built.
                val h = hex.split(",")
                val total = FlashCliCodec.SyncHeaderV2(h.getOrNull(0)?.toIntOrNull() ?: 0, h.getOrNull(1)?.toIntOrNull() ?: 0).totalFrames
                // Each frame takes 10 characters of the buffer, so length 95 counts 9 frames,
                // capped at the header's total.
                return minOf(Prefs.ff2Buf(c).length / 10, total) to total
            }
        }
        // Without a v1 header, progress is 0 of 0.
        val (total, _) = Prefs.fullFlashHeader(c) ?: return 0 to 0
        // A stored frame counts when its first two characters parse to an id from 0 up to total
        // minus one.
        val got = Prefs.fullFlashFrames(c).count { it.take(2).toIntOrNull()?.let { id -> id in 0..<total } == true }
        return got to total
    }

    /** true for preference keys of the registers read here */
    fun key(k: String): Boolean =
        k.startsWith("ff_") || k.startsWith("ff2_") || k.startsWith("flash_pending_")
            || k.startsWith("bal_echo_pending_") || k.startsWith("er_")
}
