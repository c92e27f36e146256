package network.minutes.hardline.ui

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.TelecomManager
import android.widget.Toast
import network.minutes.hardline.R
import network.minutes.hardline.hlp.AcctChains
import network.minutes.hardline.hlp.CallPolicy
import network.minutes.hardline.hlp.EchoDuringCall
import network.minutes.hardline.hlp.FeeCaps
import network.minutes.hardline.hlp.FlashCliCodec
import network.minutes.hardline.hlp.FlashStateCodec
import network.minutes.hardline.hlp.TopUpCall
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.EchoDrop
import network.minutes.hardline.store.History
import network.minutes.hardline.store.OwnCoins
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.TopUpStore
import network.minutes.hardline.swap.SwapResultEcho
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.phone.CallHub
import network.minutes.hardline.ui.phone.PhoneRole
import network.minutes.hardline.ui.phone.WalletDial

/**
 * Screens incoming calls for Flash Lite replies: sync, balance, confirmation,
 * top-up and swap results, and full-flash series.
 *
 * A recognised reply is rejected silently and kept out of the call log; any
 * other call is allowed to ring normally.
 */
class ScreeningService : CallScreeningService() {

    // Flash Lite echo windows: how long after a request its reply call is accepted.
    private val FLASH_WINDOW_MS = 2 * 60 * 1000L
    private val BALANCE_WINDOW_MS = 2 * 60 * 1000L
    private val CONFIRM_WINDOW_MS = 5 * 60 * 1000L
    private val MAX_REDIALS = 2
    private val REDIAL_DELAY_MS = 4000L

    /** How long a full end-to-end flash awaits its reply series before aging out. */
    private val FULL_FLASH_WINDOW_MS = 5 * 60 * 1000L

    override fun onScreenCall(callDetails: Call.Details) {
        try {
            val number = callDetails.handle?.schemeSpecificPart
            // Remember the number so the call path can tell it was just screened.
            noteSeen(number)
            if (!screen(callDetails, number)) allow(callDetails)
        } catch (e: Exception) {
            // Fail open: the call rings, and is counted as a foreign call.
            try { OwnCallWatch.onForeignCall() } catch (_: Throwable) {}
            try { allow(callDetails) } catch (_: Exception) {}
        }
    }

    /** True if the call was handled here; otherwise left to ring normally. */
    private fun screen(details: Call.Details?, number: String?): Boolean {
        if (handleSync(details, number)) { echoed(number); return true }
        if (handleBalance(details, number)) { echoed(number); return true }
        if (handleRequestNotRead(details, number)) { echoed(number); delivered(); return true }
        if (handleTopUp(details, number)) { echoed(number); delivered(); return true }
        if (handleSwapResult(details, number)) { echoed(number); delivered(); return true }
        if (handleConfirm(details, number)) { echoed(number); delivered(); return true }
        if (handleFullFlashV2(details, number)) { echoed(number); return true }
        if (handleFullFlash(details, number)) { echoed(number); return true }
        // A late duplicate of a reply whose flow is no longer pending.
        if (handleLate(details, number)) {
            EchoReport.noteCall(this, number, true)
            OwnCallWatch.onEcho(this)
            return true
        }
        // A call arriving while one of our own calls is up.
        if (duringWalletCall(number)) {
            LockGuard.noteEcho()
            EchoReport.noteCall(this, number, true)
            decline(details)
            return true
        }
        // Anything else is a foreign call and rings as usual.
        try { EchoReport.noteCall(this, number, false) } catch (_: Exception) {}
        OwnCallWatch.onForeignCall()
        return false
    }

    /** Reject the call outright, skipping both the call log and the notification. */
    private fun decline(details: Call.Details?) {
        if (details == null) return
        respondToCall(details, CallScreeningService.CallResponse.Builder()
            .setDisallowCall(true)
            .setRejectCall(true)
            .setSkipCallLog(true)
            .setSkipNotification(true)
            .build())
    }

    /** Let a call ring normally. */
    private fun allow(details: Call.Details) {
        respondToCall(details, CallScreeningService.CallResponse.Builder().build())
    }

    /** A reply arrived and was consumed. */
    private fun delivered() {
        try { network.minutes.hardline.store.EchoStreak.noteDelivered(this) }
        catch (e: Exception) { /* counter is best-effort */ }
    }

    /** True when a call arriving while one of our own calls is up should be silently rejected. */
    private fun duringWalletCall(number: String?): Boolean {
        try {
            if (PhoneRole.held(this)) {
                if (EchoDuringCall.decide(
                        EchoDuringCall.isTelrpcReturn(number),
                        CallHub.walletCallUp(),
                        CallHub.upCount(),
                        CallHub.emergency(this)
                    ) == EchoDuringCall.Act.REJECT_SILENT) return true
            }
        } catch (_: Throwable) {}
        return false
    }

    private fun echoed(number: String?) {
        LockGuard.noteEcho()
        EchoReport.noteCall(this, number, true)
        try { OwnCallWatch.onEcho(this) } catch (_: Exception) {}
    }

    /**
     * Handle the reply to a balance request. Only acts when one is
     * really outstanding — an unsolicited call that happens to contain
     * a number is ignored.
     */
    private fun handleBalance(details: Call.Details?, number: String?): Boolean {
        if (!within(Prefs.pendingBalanceEchoAt(this), BALANCE_WINDOW_MS)) return false
        val echo = FlashCliCodec.parseBalance(number) ?: return false
        // Record against the exact key the request was marked with, not
        // whatever identity is current now.
        val key = Prefs.pendingBalanceEchoKey(this)
        if (key != null) {
            Prefs.setEchoBalance(this, key, echo.value, System.currentTimeMillis() / 1000)
            // Also stamp the request time it answered.
            Prefs.setEchoBalanceReqAt(this, key, Prefs.pendingBalanceEchoAt(this))
            Prefs.clearPendingBalanceEcho(this)
            network.minutes.hardline.store.SyncKeys.noteAccepted(this)
            LinkCheck.noteDelivered(this)
            History.addBalanceCheck(this, key.substringBefore('|'), "phone")
        } else {
            // No key to file it under: seal it instead.
            val drop = EchoDrop
            if (drop.sealing()) {
                drop.sealBalance(this, echo.value, Prefs.pendingBalanceEchoAt(this))
                network.minutes.hardline.store.SyncKeys.noteAccepted(this)
            }
        }
        decline(details)
        return true
    }

    /**
     * Handle the all-in-one sync reply: write nonce + fees for a sign flash.
     * Gated on a pending flash so an unsolicited sync call is ignored. A reply
     * whose fee fails the chain's cap is dropped with a notice.
     */
    private fun handleSync(details: Call.Details?, number: String?): Boolean {
        if (!within(Prefs.pendingFlashAt(this), FLASH_WINDOW_MS)) return false
        val p = FlashCliCodec.parseAnySync(number) ?: return false
        val now = System.currentTimeMillis()
        val chainId = Prefs.pendingFlashChain(this)
        val addr = Session.address ?: Prefs.address(this)
        if (chainId != 0L && FlashCliCodec.parse(number) != null &&
            !FeeCaps.evm8008Ok(chainId, p.maxFeeWei)) {
            val s = getString(R.string.fee35_sync_dropped)
            notifyOwner(s)
            decline(details); return true
        }
        if (chainId != 0L && addr != null) {
            Prefs.setEvmSync(this, chainId, addr, p.nonce, p.maxFeeWei, p.maxPrioWei, now / 1000)
            Prefs.clearPendingFlashChain(this)
            network.minutes.hardline.store.SyncKeys.noteAccepted(this)
            LinkCheck.noteDelivered(this)
        }
        decline(details)
        return true
    }

    /**
     * Handle a full end-to-end-flash reply series (v1 header and data frames).
     * Gated on a pending full flash so an unsolicited sync call is ignored.
     */
    private fun handleFullFlash(details: Call.Details?, number: String?): Boolean {
        if (!within(Prefs.pendingFullFlashAt(this), FULL_FLASH_WINDOW_MS)) return false
        val h = FlashCliCodec.parseSyncHeader(number)
        val d = if (h == null) FlashCliCodec.parseSyncData(number) else null
        if (h == null && d == null) return false
        val chainId = Prefs.pendingFullFlashChain(this)
        val addr = Prefs.pendingFullFlashAddr(this)
        // For chains 89 and 88 a header must carry the format revision the request expects.
        if (h != null && (chainId == "89" || chainId == "88") && h.fmtVer != Prefs.pendingFullFlashFmt(this)) return false
        if (chainId != null && addr != null) {
            if (h != null) Prefs.setFullFlashHeader(this, h.totalFrames, h.digitLen)
            if (d != null) Prefs.addFullFlashFrame(this, d.seq, d.data)
            Prefs.noteFullFlashRx(this)
            tryAssembleFullFlash(chainId, addr)
        }
        decline(details)
        return true
    }

    /**
     * End-to-end-flash v2 series: a header call followed by data frames,
     * assembled into a buffer and checked against the header's CRC.
     * The series' header, buffer, state and frame count are kept in the ff2 prefs.
     */
    private fun handleFullFlashV2(details: Call.Details?, number: String?): Boolean {
        if (!within(Prefs.pendingFullFlashAt(this), FULL_FLASH_WINDOW_MS)) return false
        val h2 = FlashCliCodec.parseSyncHeaderV2(number)
        val d2 = if (h2 == null) FlashCliCodec.parseSyncDataV2(number) else null
        if (h2 == null && d2 == null) return false
        val chainId = Prefs.pendingFullFlashChain(this)
        // A request without an address is sealed instead of delivered.
        val sealQuote = chainId != null && Prefs.pendingFullFlashAddr(this) == null
            && network.minutes.hardline.store.EchoDrop.sealing()
        val addr = Prefs.pendingFullFlashAddr(this) ?: if (sealQuote) "" else null
        val hdr = Prefs.ff2Header(this)
        if (h2 != null) {
            val incoming = "${h2.digitLen},${h2.crc},${h2.fmtVer}"
            if (chainId == null || h2.fmtVer == Prefs.pendingFullFlashFmt(this)) {
                if (chainId != null && addr != null) {
                    if (incoming != hdr) Prefs.setFf2(this, incoming, "", "rx", 0)
                    Prefs.touchPendingFullFlash(this); Prefs.noteFullFlashRx(this)
                    decline(details); return true
                }
                // No pending request, but the same header as the stored series.
                if (incoming == hdr) { decline(details); return true }
            }
            return false
        }
        val slot = d2!!
        if (hdr == null) return false
        val parts = hdr.split(",")
        val digitLen = parts[0].toIntOrNull() ?: return false
        val crc = parts[1].toIntOrNull() ?: return false
        val fmtVer = parts.getOrNull(2)?.toIntOrNull() ?: 2
        val p = FlashCliCodec.SyncHeaderV2(digitLen, crc, fmtVer)
        val buf = Prefs.ff2Buf(this)
        val state = Prefs.ff2State(this)
        val seen = Prefs.ff2Seen(this)
        val act = FlashCliCodec.V2Assembly.offer(buf, slot)
        if (state == "done") {
            if (act == FlashCliCodec.V2Assembly.Act.DUPLICATE) { decline(details); return true }
            return false
        }
        if (state == "broken") {
            // A broken series still swallows up to totalFrames + 2 calls.
            if (seen < p.totalFrames + 2) {
                Prefs.setFf2(this, hdr, buf, "broken", seen + 1)
                decline(details); return true
            }
            return false
        }
        if (chainId == null || addr == null) return false
        return when (act) {
            FlashCliCodec.V2Assembly.Act.DUPLICATE -> { Prefs.noteFullFlashRx(this); decline(details); true }
            FlashCliCodec.V2Assembly.Act.GAP -> {
                // A frame was missed: the buffer cannot recover, so the series is marked broken.
                Prefs.setFf2(this, hdr, buf, "broken", seen + 1)
                Prefs.clearPendingFullFlash(this); Prefs.noteFullFlashEnd(this, false, p.totalFrames)
                notifyOwner(if (chainId != "89" && chainId != "88")
                    "Sync by call missed one of its calls. Please tap Sync by call again."
                else "One of the call backs was missed, so this answer can't be used. Nothing was charged for it. Please ask again.")
                decline(details); true
            }
            FlashCliCodec.V2Assembly.Act.APPEND -> {
                val assembled = buf + slot.data
                when (val r = FlashCliCodec.V2Assembly.finish(p, assembled)) {
                    is FlashCliCodec.V2Assembly.Result.Incomplete -> {
                        Prefs.setFf2(this, hdr, assembled, "rx", seen + 1)
                        Prefs.touchPendingFullFlash(this)
                        Prefs.noteFullFlashRx(this)
                    }
                    is FlashCliCodec.V2Assembly.Result.CrcFail -> {
                        Prefs.setFf2(this, hdr, assembled, "broken", seen + 1)
                        Prefs.clearPendingFullFlash(this); Prefs.noteFullFlashEnd(this, false, p.totalFrames)
                        notifyOwner(if (chainId != "89" && chainId != "88")
                            "Sync by call arrived damaged and was not used. Please tap Sync by call again."
                        else "The answer arrived damaged and was not used. Please ask again.")
                    }
                    is FlashCliCodec.V2Assembly.Result.Blob -> {
                        if (sealQuote) {
                            network.minutes.hardline.store.EchoDrop.sealSeries(
                                this, chainId, p.fmtVer, r.bytes, Prefs.fullFlashReqAt(this))
                            network.minutes.hardline.store.SyncKeys.noteAccepted(this)
                            Prefs.setFf2(this, hdr, network.minutes.hardline.store.EchoDrop.scrubBuffer(assembled), "done", seen + 1)
                            Prefs.noteFullFlashEnd(this, true, p.totalFrames)
                            Prefs.clearPendingFullFlash(this)
                        } else {
                        // fmt_ver picks how the blob becomes the result.
                        val now = System.currentTimeMillis() / 1000
                        val hls2 = when (p.fmtVer) {
                            3 -> FlashStateCodec.buildHls2V3(chainId, addr, r.bytes)
                            4 -> applyDialPlan(addr, r.bytes)
                            5, 6 -> blobNote(r.bytes)
                            else -> FlashStateCodec.buildHls2V2(chainId, addr, r.bytes, now)
                        }
                        val adaErr = if (hls2 == null && chainId == "16" && p.fmtVer == 2)
                            FlashStateCodec.adaRefusal(r.bytes, now) else null
                        Prefs.setFf2(this, hdr, network.minutes.hardline.store.HiddenStore.isOpen()
                            .let { if (it) network.minutes.hardline.store.EchoDrop.scrubBuffer(assembled) else assembled }, "done", seen + 1)
                        Prefs.noteFullFlashEnd(this, hls2 != null, p.totalFrames)
                        if (hls2 != null) {
                            Prefs.setFullFlashResult(this, chainId, hls2)
                            network.minutes.hardline.store.SyncKeys.noteAccepted(this)
                        } else if (chainId == "89" || chainId == "88") {
                            notifyOwner(if (chainId == "89")
                                "The price didn't arrive in full. Nothing was charged for it. Please get a new price."
                            else "The contract's answer didn't arrive in full. Please read it again.")
                        } else notifyOwner(when (adaErr) {
                            "params" -> "Cardano's fees have changed. Please update the app, or use the scan method. Nothing was sent."
                            "clock" -> "Your phone's date and time look wrong, so Cardano can't be sent yet. Set the time automatically in Settings, then sync again."
                            else -> "Sync by call could not be read. Please tap Sync by call again."
                        })
                        Prefs.clearPendingFullFlash(this)
                        }
                    }
                }
                decline(details); true
            }
        }
    }

    private fun tryAssembleFullFlash(chainId: String, addr: String) {
        val hdr = Prefs.fullFlashHeader(this) ?: return
        val totalFrames = hdr.first; val digitLen = hdr.second
        // Place frames by their 2-digit seq; assemble ONLY if all totalFrames present.
        val bySeq = arrayOfNulls<String>(totalFrames)
        for (raw in Prefs.fullFlashFrames(this)) {
            if (raw.length < 2) continue
            val seq = raw.substring(0, 2).toIntOrNull() ?: continue
            if (seq in 0 until totalFrames) bySeq[seq] = raw.substring(2)
        }
        if (bySeq.any { it == null }) return   // still waiting on frames
        // Reassemble the digits and trim to digit_len.
        val digits = bySeq.joinToString("").let { if (it.length >= digitLen) it.substring(0, digitLen) else it }
        val blob = FlashCliCodec.digitsToBytes(digits)
        val hls2 = if (chainId == "89" || chainId == "88") blobNote(blob) else FlashStateCodec.buildHls2(chainId, addr, blob)
        if (hls2 == null) return               // not buildable → leave pending
        Prefs.noteFullFlashEnd(this, true, totalFrames)
        Prefs.setFullFlashResult(this, chainId, hls2)
        network.minutes.hardline.store.SyncKeys.noteAccepted(this)
        Prefs.clearPendingFullFlash(this)       // delivered — stop waiting on this series
    }

    /** Handle Flash Lite's "request not read" reply. Only acts when a
     *  request is actually awaiting a reply, so an unrelated call is untouched. */
    private fun handleRequestNotRead(details: Call.Details?, number: String?): Boolean {
        val code = FlashCliCodec.parseRequestNotRead(number) ?: return false
        val gate = (within(Prefs.pendingBalanceEchoAt(this), BALANCE_WINDOW_MS)
            && Prefs.pendingBalanceEchoKey(this) != null) ||
            (within(Prefs.pendingFlashAt(this), FLASH_WINDOW_MS) && Prefs.pendingFlashChain(this) != 0L) ||
            (within(Prefs.pendingFullFlashAt(this), FULL_FLASH_WINDOW_MS)
                && Prefs.pendingFullFlashChain(this) != null)
        if (!gate) return false   // not awaiting one → leave it alone
        network.minutes.hardline.ui.kit.EchoRetry.onGridReject(this, code)
        if (code == 1) PhoneRole.noteGarbled(this)
        // True when the only outstanding request is the free sync request.
        val creditBehind = Prefs.pendingFlashChain(this) != 0L &&
            Prefs.pendingFlashAt(this) == network.minutes.hardline.store.SyncKeys.freeRequestAt(this) &&
            (!within(Prefs.pendingBalanceEchoAt(this), BALANCE_WINDOW_MS) ||
                Prefs.pendingBalanceEchoKey(this) == null) &&
            (!within(Prefs.pendingFullFlashAt(this), FULL_FLASH_WINDOW_MS) ||
                Prefs.pendingFullFlashChain(this) == null)
        if (code == 4 && !creditBehind) {
            val pending = try {
                LinkCheck.classify(this, code)
            } catch (e: Exception) { null }
            if (pending == null ||
                pending == network.minutes.hardline.hlp.NoCreditRule.Case.PHONE_NOT_LINKED) {
                network.minutes.hardline.store.SyncKeys.noteRefused(this)
            }
        }
        decline(details)
        val ctx = applicationContext
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // Retry the request; when no retry was made, nor one by a screen's own tick, drop the
            // pending requests.
            var retried = false
            try { retried = network.minutes.hardline.ui.kit.EchoRetry.tick(ctx) } catch (_: Exception) {}
            val asked = network.minutes.hardline.ui.kit.EchoRetry.state(ctx)?.let { network.minutes.hardline.ui.kit.EchoRetry.retrying(ctx, it.kind) } == true
            if (!retried && !asked) {
                Prefs.clearPendingBalanceEcho(ctx)
                Prefs.clearPendingFlashChain(ctx)
                Prefs.clearPendingFullFlash(ctx)
            }
        }, REDIAL_DELAY_MS)
        return true
    }

    /**
     * Top-up result reply. Recognised only while a top-up is being listened
     * for; a failure is recorded only when it names our txid.
     */
    private fun handleTopUp(details: Call.Details?, number: String?): Boolean {
        val res = TopUpCall.parse(number) ?: return false
        if (!network.minutes.hardline.store.TopUpStore.listening(this)) return false
        val ourTxid = network.minutes.hardline.store.TopUpStore.txid(this)
        when (res) {
            is TopUpCall.Result.Credited -> {
                network.minutes.hardline.store.TopUpStore.setResult(
                    this, "C:${res.cents}")
                network.minutes.hardline.store.Prefs.setCreditSeen(this)
            }
            is TopUpCall.Result.Failed -> {
                if (ourTxid != null && res.matches(ourTxid)) {
                    network.minutes.hardline.store.TopUpStore.setResult(this, "F")
                }
                // A Failed reply carrying some other txid is dropped.
            }
        }
        decline(details)
        return true
    }

    /**
     * Swap result reply. Recognised only while a swap watch is open; recorded
     * against the watched txid when it belongs to it.
     */
    private fun handleSwapResult(details: Call.Details?, number: String?): Boolean {
        val p = FlashCliCodec.parseConfirmation(number) ?: return false
        if (!FlashCliCodec.isSwapResultSubtype(p.subtype)) return false
        if (!network.minutes.hardline.store.SwapStore.watchOpen(this)) return false
        val parsed = SwapResultEcho.parse(number)
        if (parsed == null) { decline(details); return true }
        val ourTxid = network.minutes.hardline.store.SwapStore.watchTxid(this)
        if (ourTxid != null) {
            val belongs = when (parsed) {
                is SwapResultEcho.Result.NotSwapped -> parsed.matches(ourTxid)
                is SwapResultEcho.Result.Swapped -> true
            }
            if (belongs) {
                network.minutes.hardline.store.SwapStore.setResult(this, ourTxid, number ?: "")
                try {
                    network.minutes.hardline.store.History.noteSwapEcho(
                        this, ourTxid, number ?: "")
                } catch (e: Exception) { /* best-effort */ }
            }
        }
        decline(details)
        return true
    }

    /** Handle a send's confirmation call. Only acts when a send is actually
     *  awaiting one; the outcome is recorded against the pending txid. */
    private fun handleConfirm(details: Call.Details?, number: String?): Boolean {
        if (!within(Prefs.pendingConfirmAt(this), CONFIRM_WINDOW_MS)) return false
        val p = FlashCliCodec.parseConfirmation(number) ?: return false
        if (!FlashCliCodec.knownConfirmSubtype(p.subtype)) {
            decline(details); return true
        }
        // Swap results are not send outcomes.
        if (FlashCliCodec.isSwapResultSubtype(p.subtype)) {
            decline(details); return true
        }
        val txid = Prefs.pendingConfirmTxid(this)
        if (txid == null && number != null) {
            // No send to file it under: seal it instead.
            val drop = EchoDrop
            if (drop.sealing()) drop.sealConfirm(this, number, Prefs.pendingConfirmAt(this))
        }
        if (txid != null) {
            val net = Prefs.pendingConfirmNet(this)
            val chain = Prefs.pendingConfirmChain(this)
            val owner = Prefs.pendingConfirmOwner(this)
            when (p.subtype) {
                2 -> {
                    // Resend, up to MAX_REDIALS times.
                    PhoneRole.noteGarbled(this)
                    val to = Prefs.redialTel(this)
                    if (to != null && Prefs.redialCount(this) < MAX_REDIALS) {
                        Prefs.bumpRedial(this)
                        // Re-arm the window so the redial's reply is still accepted.
                        Prefs.touchPendingConfirm(this)
                        Prefs.setConfirmResult(this, "resending", txid, net)
                        redialSoon(to)
                    } else {
                        Prefs.setConfirmResult(this, "resend-exhausted", txid, net)
                        OwnCoins.dropPending(this)
                        Prefs.clearRedial(this)
                        if (chain != 0L && owner != null) Prefs.clearPendingSent(this, chain, owner)
                        Prefs.clearPendingConfirm(this)
                    }
                }
                3 -> {
                    // The reply carries the sender's correct next nonce.
                    if (chain != 0L && owner != null) {
                        Prefs.raw(this).edit().putLong(Prefs.evmNonceKey(chain, owner), p.ref.toLong()).apply()
                        Prefs.noteChainNonce(this, chain, owner, p.ref.toLong(), System.currentTimeMillis())
                        Prefs.clearPendingSent(this, chain, owner)
                    }
                    if (net == AcctChains.Chain.ATOM.network) {
                        Prefs.raw(this).edit()
                            .putLong(ATOM_SEQ_FIX, p.ref.toLong())
                            .putString(ATOM_SEQ_FIX_TX, txid)
                            .apply()
                    }
                    OwnCoins.dropPending(this)
                    Prefs.setConfirmResult(this, "nonce-fixed", txid, net)
                    Prefs.clearRedial(this)
                    Prefs.clearPendingConfirm(this)
                }
                4 -> {
                    // No credit.
                    OwnCoins.dropPending(this)
                    if (chain != 0L && owner != null) Prefs.clearPendingSent(this, chain, owner)
                    Prefs.setConfirmResult(this, "no-credit", txid, net)
                    Prefs.setNoCreditUnlinked(this,
                        FlashCliCodec.noCreditUnlinked(p.ref) && chain == 0L)
                    Prefs.clearRedial(this)
                    Prefs.clearPendingConfirm(this)
                    Prefs.clearCredit(this)
                }
                5 -> {
                    // Maintenance.
                    OwnCoins.dropPending(this)
                    if (chain != 0L && owner != null) Prefs.clearPendingSent(this, chain, owner)
                    Prefs.setConfirmResult(this, "maintenance", txid, net)
                    Prefs.clearRedial(this)
                    Prefs.clearPendingConfirm(this)
                }
                6 -> {
                    // Stale state: resend via the raw fallback number if one is set.
                    val fallbackTo = Prefs.rawFallbackTel(this)
                    if (fallbackTo != null) {
                        Prefs.setRedial(this, fallbackTo)
                        Prefs.setRawFallback(this, null)
                        Prefs.touchPendingConfirm(this)
                        Prefs.setConfirmResult(this, "resending-raw", txid, net)
                        redialSoon(fallbackTo)
                    } else if (acctNet(net)) {
                        Prefs.setConfirmResult(this, "acct-stale", txid, net)
                        Prefs.clearRedial(this)
                        Prefs.clearPendingConfirm(this)
                    } else {
                        Prefs.setConfirmResult(this, "resend-exhausted", txid, net)
                        OwnCoins.dropPending(this)
                        Prefs.clearRedial(this)
                        Prefs.clearPendingConfirm(this)
                    }
                }
                7 -> {
                    Prefs.setConfirmResult(this, if (acctNet(net)) "acct-stale" else "sol-stale", txid, net)
                    Prefs.clearRedial(this)
                    Prefs.setRawFallback(this, null)
                    Prefs.clearPendingConfirm(this)
                }
                else -> {
                    // Included or failed: match on txid before adopting the nonce.
                    val matched = p.matches(txid)
                    if (matched && chain != 0L && owner != null) {
                        val sentNonce = Prefs.pendingSentNonce(this, chain, owner)
                        val nonceKey = Prefs.evmNonceKey(chain, owner)
                        if (sentNonce >= 0L && Prefs.raw(this).getLong(nonceKey, 0L) == sentNonce) {
                            Prefs.raw(this).edit().putLong(nonceKey, sentNonce + 1L).apply()
                        }
                        Prefs.clearPendingSent(this, chain, owner)
                    }
                    if (matched) {
                        OwnCoins.onConfirmIncluded(this, txid)
                    }
                    if (matched) {
                        Prefs.setCreditSeen(this)
                    } else {
                        OwnCoins.dropPending(this)
                    }
                    Prefs.setConfirmResult(this, if (matched) "included" else "mismatch", txid, net)
                    Prefs.clearRedial(this)
                    Prefs.clearPendingConfirm(this)
                }
            }
            // Mirror the outcome onto the matching History entry.
            try {
                val state = Prefs.confirmResultState(this)
                if (state != null) History.adoptOutcome(this, txid, state)
            } catch (_: Exception) {}
        }
        decline(details)
        return true
    }

    /** A recognisable reply arriving after its request is no longer pending:
     *  hidden when CallPolicy says its family should stay quiet. */
    private fun handleLate(details: Call.Details?, number: String?): Boolean {
        if (number == null || number.isBlank()) return false
        val p = FlashCliCodec.parseConfirmation(number)
        val family = when {
            p != null && FlashCliCodec.isSwapResultSubtype(p.subtype) -> CallPolicy.Family.SWAP_RESULT
            TopUpCall.parse(number) != null -> CallPolicy.Family.TOPUP_RESULT
            FlashCliCodec.parseConfirmation(number) != null -> CallPolicy.Family.SEND_OUTCOME
            FlashCliCodec.parseBalance(number) != null -> CallPolicy.Family.BALANCE
            FlashCliCodec.parseAnySync(number) != null -> CallPolicy.Family.EVM_SYNC
            FlashCliCodec.parseRequestNotRead(number) != null -> CallPolicy.Family.REQUEST_REFUSED
            FlashCliCodec.parseSyncHeader(number) != null || FlashCliCodec.parseSyncData(number) != null ||
                FlashCliCodec.parseSyncHeaderV2(number) != null || FlashCliCodec.parseSyncDataV2(number) != null ->
                CallPolicy.Family.SERIES
            else -> return false
        }
        val now = System.currentTimeMillis()
        if (!CallPolicy.lateQuiet(family, now, Prefs.pendingConfirmAt(this),
                Prefs.pendingFlashAt(this), Prefs.pendingBalanceEchoAt(this),
                maxOf(Prefs.pendingFullFlashAt(this), Prefs.fullFlashReqAt(this)),
                Prefs.raw(this).getLong("swap_w_at", 0L), TopUpStore.at(this))) return false
        LockGuard.noteEcho()
        decline(details)
        return true
    }

    private fun blobNote(b: ByteArray): String = "B:" + b.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    private fun within(at: Long, windowMs: Long): Boolean =
        at != 0L && System.currentTimeMillis() - at in 0 until windowMs

    /** Build the result for a fmt_ver 4 blob through DialPlan. */
    private fun applyDialPlan(addr: String, blob: ByteArray): String? =
        DialPlan.applySigned(this, addr, blob)

    private fun attachFor(c: Context): ScreeningService { attachBaseContext(c); return this }

    /**
     * Redial after a short delay, unless CallPolicy says to skip; a skip is
     * recorded with its reason and the owner is told.
     */
    private fun redialSoon(to: String) {
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val gate = CallGate
                val blocker = gate.blocker(this)
                val name = blocker?.name
                val sims = DialPlan.readySimCount()
                val skip = CallPolicy.redialFor(name, sims,
                    Prefs.raw(this).getString(REDIAL_HELD_TEL, null) == to)
                if (skip != 0) {
                    val editor = Prefs.raw(this).edit()
                        .putLong(REDIAL_SKIPPED_AT, System.currentTimeMillis())
                        .putInt(REDIAL_SKIP_WHY, skip)
                    if (CallPolicy.holdsSend(skip)) editor.putString(REDIAL_HELD_TEL, to)
                    editor.apply()
                    notifyOwner(if (CallPolicy.holdsSend(skip)) "TELRPC: " + CallPolicy.skipMessage(skip, "send")
                        else if (skip == 1) "TELRPC: open the app and tap Call again when your call ends. Nothing was sent yet."
                        else "TELRPC: open the app and tap Call again to finish sending. Nothing was sent yet.")
                    return@postDelayed
                }
                if (checkSelfPermission("android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED) {
                    val telecom = getSystemService(TelecomManager::class.java)
                    val uri = Uri.parse(to)
                    LockGuard.noteCall(uri)
                    OwnCallWatch.placed(this, uri)
                    if (telecom != null) {
                        WalletDial.placeInBackground(this, gate.localise(uri))
                    }
                    if (telecom != null) {
                        Prefs.raw(this).edit().putLong(REDIAL_PLACED_AT, System.currentTimeMillis()).apply()
                    }
                }
            } catch (_: Exception) {}
        }, REDIAL_DELAY_MS)
    }

    /** Toast from the screening service (no Activity context). */
    private fun notifyOwner(msg: String) {
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            try { Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show() }
            catch (_: Exception) {}
        }
    }

    companion object {
        /** The number of a redial that was held back instead of placed. */
        const val REDIAL_HELD_TEL = "redial_held"

        /** When the last redial was placed automatically (ms since epoch). */
        const val REDIAL_PLACED_AT = "redial_placed_at"

        /** When a scheduled redial was skipped instead of placed, and why
         *  (a CallPolicy code). */
        const val REDIAL_SKIP_WHY = "redial_skip_why"
        const val REDIAL_SKIPPED_AT = "redial_skipped_at"

        /** Atom sequence from a nonce-fix confirmation, and the txid it answered. */
        const val ATOM_SEQ_FIX = "acct_atom_seq_fix"
        const val ATOM_SEQ_FIX_TX = "acct_atom_seq_fix_tx"

        /** The last number seen by the screener and when (elapsed realtime). */
        @Volatile private var seenNumber: String? = null
        @Volatile private var seenAt: Long = 0L
        private const val SEEN_MS = 15_000L

        fun noteSeen(number: String?) {
            seenNumber = number ?: ""
            seenAt = SystemClock.elapsedRealtime()
        }
        fun sawRecently(number: String?): Boolean =
            seenNumber == (number ?: "") && SystemClock.elapsedRealtime() - seenAt < SEEN_MS

        /** True for the networks of the account chains and a few others handled the same way. */
        fun acctNet(net: String?): Boolean {
            return AcctChains.Chain.values().any { it.network == net }
                || net == "Bitcoin Cash" || net == "Nano" || net == "Midnight"
        }

        /** Runs the [screen] decision for a number without a call to respond to. */
        fun intake(ctx: Context, number: String?): Boolean {
            noteSeen(number);
            return ScreeningService().attachFor(ctx.applicationContext).screen(null, number)
        }
    }
}
