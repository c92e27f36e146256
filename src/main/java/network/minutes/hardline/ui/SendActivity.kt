package network.minutes.hardline.ui

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.kit.CallOverlay
import network.minutes.hardline.ui.kit.LiveState

/**
 * Send screen, in three stages:
 *
 *  1. RECIPIENT — who is being paid
 *  2. AMOUNT    — how much
 *  3. CALL      — the send itself
 */
class SendActivity : Activity() {

    companion object {
        /** Whether sends go through the relay flows. */
        const val RELAY_FLOWS = false

        /** How long a send may stay unconfirmed while waiting before the no-echo notice shows. */
        private const val NO_ECHO_MS = 5 * 60_000L

        private const val EARLY_MS = 8_000L
    }

    enum class Stage { RECIPIENT, AMOUNT, CALL }

    private var acctMemo: String? = null
    private var acctMemoFor: String? = null
    private var balanceOnPrimary = false
    private var builtFrame: String? = null
    private var builtTxid: String? = null
    private var callSettled = false
    private var explorerHost: LinearLayout? = null
    private var ownPayeeOk: String? = null
    private var pendingTel: Uri? = null
    private var placedAt = 0L
    private var retryOnPrimary = false
    private var scannedDestTag: Long? = null
    private var scannedTagFor: String? = null
    private var startOverOnPrimary = false
    private var topUpOnPrimary = false

    private var lineUsed: String = ""
    private var lastTo = ""
    private var lastAmt = ""
    private val triedGateways = ArrayList<String>()
    private val overlay by lazy { CallOverlay(this) }

    /** The asset this screen is sending. */
    private lateinit var asset: SendItem

    private var reference = 0

    private var stage = Stage.RECIPIENT

    private var callPhase = ""
    /**
     * Live updates run the same outcome check as the 1.5 s poll, so a result can appear between
     * ticks.
     */
    private val live = LiveState(this) { maybeShowInclusionResult() }
    private val outcomePoll = Handler(Looper.getMainLooper())

    /** Polls for the send's outcome every 1.5 s; while waiting, shows the no-echo notice once
     * the pending confirmation is older than [NO_ECHO_MS]. */
    private val outcomeTick = object : Runnable {
        override fun run() {
            maybeShowInclusionResult()
            // The no-echo notice applies only while the call phase is "waiting".
            if (callPhase == "waiting") {
                val pendingConfirmAt = Prefs.pendingConfirmAt(this@SendActivity)
                // A zero timestamp means no confirmation is pending, so the notice is skipped.
                // Otherwise it shows once 300,000 ms (five minutes) have passed, and again on
                // every later tick while the phase stays "waiting".
                if (pendingConfirmAt > 0L && System.currentTimeMillis() - pendingConfirmAt >= NO_ECHO_MS) {
                    showNoEcho()
                }
            }
            // Reposts itself on every run, so polling continues every 1.5 s on the main thread
            // until the callback is removed from outcomePoll.
            outcomePoll.postDelayed(this, 1500L)
        }
    }

    /**
     * Returns a one-line hint on what a valid recipient address looks like for the asset's kind.
     * The 0x kinds name the asset's own network.
     */
    private fun addressShape(): String = when (asset.kind) {
        SendKind.NATIVE, SendKind.ERC20, SendKind.USDC_COMPACT ->
            "${asset.network} addresses start with 0x and are 42 characters long."
        SendKind.SOL_NATIVE, SendKind.SOL_USDC ->
            "Solana addresses are 32 to 44 letters and numbers."
        SendKind.TRX_NATIVE, SendKind.TRX_USDT -> "Tron addresses start with T."
        SendKind.BTC_UTXO -> "Bitcoin addresses start with bc1, 1 or 3."
        SendKind.LTC_UTXO -> "Litecoin addresses start with ltc1, L or M."
        SendKind.BCH_UTXO ->
            "Bitcoin Cash addresses start with bitcoincash:q or bitcoincash:p (or just q or p)."
        SendKind.DOGE_UTXO -> "Dogecoin addresses start with D."
        SendKind.NANO -> "Nano addresses start with nano_ and are 65 characters long."
        // Chain codes 18 to 21 pick their own hints; any other ACCT chain code gets the NEAR hint.
        SendKind.ACCT -> when (asset.chainCode) {
            "18" -> "Cosmos Hub addresses start with cosmos1."
            "19" -> "Stellar addresses start with G and are 56 characters long."
            "20" -> "TON addresses start with UQ or EQ and are 48 characters long."
            "21" -> "Tezos addresses start with tz1, tz2 or tz3."
            else -> "NEAR accounts are a name such as alice.near, or 64 letters and numbers."
        }
        SendKind.ADA_UTXO -> "Cardano addresses start with addr1."
        SendKind.XRP_NATIVE -> "XRP addresses start with r."
        SendKind.MIDNIGHT -> "Midnight addresses start with mn_addr1."
        else -> "Check it with the person you are paying."
    }
}
