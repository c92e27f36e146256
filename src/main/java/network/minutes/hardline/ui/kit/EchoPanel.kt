/*
 * Mirrors the running or most recent call-back wait from EchoWait as a vertical panel: a title, a
 * progress line, a two-line note, an outcome card and a set of action buttons. Once attached, it
 * re-renders every second on the main looper and whenever a preference key accepted by
 * EchoWait.key changes; detaching stops both. Each render first hides every optional control, then
 * the phase branch turns on only the ones it needs, so nothing carries over from an earlier phase.
 * Failed and missed waits are also passed to the streak rule and may get a report link under the
 * card.
 */
package network.minutes.hardline.ui.kit

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import network.minutes.hardline.R
import network.minutes.hardline.hlp.CallPolicy
import network.minutes.hardline.hlp.CreditLink
import network.minutes.hardline.hlp.EchoStreakRule
import network.minutes.hardline.hlp.NoCreditRule
import network.minutes.hardline.store.EchoStreak
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.BatteryGuide
import network.minutes.hardline.ui.ChainSendUi
import network.minutes.hardline.ui.CreditLinkActivity
import network.minutes.hardline.ui.EchoReport
import network.minutes.hardline.ui.LinkCheck
import network.minutes.hardline.ui.TopUpByCall

/**
 * Renders an [EchoWait.S] into one of the screens.
 *
 * `mine` says whether a given state belongs to this screen. `gated` views are disabled
 * while a wait is running.
 *
 * @param onAgain run by the main button for a plain retry. Null hides that button.
 */
class EchoPanel(
    private val activity: Activity,
    /** Does this screen own a given [EchoWait.S]? */
    private val mine: (EchoWait.S) -> Boolean,
    private val gated: List<View>,
    private val againLabel: String = "Sync again",
    private val onAgain: (() -> Unit)? = null,
    /** Offers a code instead of the call. Null leaves the offer off this screen. */
    private val scanInstead: (() -> Unit)? = null,
    /** Entry by hand in place of the call. Null hides the button. */
    private val byHand: (() -> Unit)? = null
) : LinearLayout(activity) {

    /**
     * Set by renderOutcome when it adds the SIM row; nothing in this class resets it, so the row
     * is added to the card at most once even though failures are re-rendered every tick.
     */
    private var simAdded = false

    private val card = Banner.Card(activity)
    private val title = Kit.text(activity, "", Tok.Type.BODY_L, Tok.TEXT, bold = true)
    private val bar = ProgressLine(activity)
    private val meta = Kit.text(activity, "", Tok.Type.BODY_S, Tok.MUTED, bold = true)
    /**
     * The click acts on flags left by the latest render: link mode wins over top-up mode, and only
     * when neither is set does it run onAgain. If onAgain is null, the click does nothing. render
     * clears both flags before each phase branch, so a mode lasts only while the failure that set
     * it is on screen.
     */
    private val again = Kit.primary(activity, label = againLabel) {
        if (linkMode) activity.startActivity(Intent(activity, CreditLinkActivity::class.java))
        else if (topUpMode) EchoWait.openTopUp(activity)
        else onAgain?.invoke()
    }
    /** The main button opens credit linking instead of retrying. */
    private var linkMode = false
    /**
     * Result of LinkCheck.classify for the failure whose start time is in caseFor. It is null when
     * classify threw, which render treats as PHONE_NOT_LINKED.
     */
    private var case: NoCreditRule.Case? = null
    /** Start time of the wait [case] was classified for, so it is looked up once per failure. */
    private var caseFor = -1L

    /**
     * Forwards to scanInstead. render shows this only when scanInstead is set, this screen owns
     * the wait, and the wait failed or was missed.
     */
    private val scanAlt = Kit.textButton(activity,
        activity.getString(R.string.e35_scan_instead), Tok.TEXT) {
        scanInstead?.invoke()
    }

    /**
     * Same visibility rule as scanAlt, keyed on byHand instead.
     */
    private val handAlt = Kit.textButton(activity,
        activity.getString(R.string.c36_by_hand), Tok.TEXT) {
        byHand?.invoke()
    }

    /** Shown next to the top-up action when there is no credit. */
    private val byCall = Kit.textButton(activity,
        activity.getString(R.string.b22_topup_by_call), Tok.TEXT) {
        // Shown only in the no-credit failure branch, next to the main button in top-up mode, and
        // only on the owning screen.
        TopUpByCall.open(activity)
    }

    /** The main button opens top-up instead of retrying. */
    private var topUpMode = false
    /**
     * Lives in More's body rather than the main column. The generic failure and missed branches
     * show it for waits this screen owns.
     */
    private val topUp = Kit.textButton(activity, "Add credit", Tok.TEXT) {
        EchoWait.openTopUp(activity)
    }
    /**
     * Holds the explanation lines each phase sets through setLines, plus the top-up and battery
     * buttons added to its body.
     */
    private val more = More(activity)
    /**
     * Added to More's body in init only when BatteryGuide.brand() is non-null. Otherwise render
     * still toggles its visibility, but it has no parent and never appears.
     */
    private val battery = Kit.textButton(activity, "Battery settings", Tok.TEXT) {
        BatteryGuide.show(activity)
    }
    /**
     * Appended as an extra explanation line in several failure branches of render.
     */
    private val STATUS_LINE = "Check dialback.example/status to see whether the line is up."
    /**
     * Holds at most one report link. render builds it only when this container is empty and clears
     * it when the report no longer applies, so the link is not rebuilt every second.
     */
    private val reportHost = Kit.col(activity)

    /**
     * Fixed child order: card, title, bar, note, main button, byCall, scanAlt, handAlt, report
     * host, More. The panel and the optional buttons start hidden, and the first render decides
     * what shows.
     */
    init {
        orientation = VERTICAL
        visibility = GONE
        // A polite live region lets accessibility services announce title changes, such as the
        // elapsed count, without cutting off current speech.
        title.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        addView(card, Kit.matchWrap())
        addView(title, Kit.matchWrap())
        // The progress line is a fixed 2 dp strip with a 12 dp gap above it.
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, Tok.dp(activity, 2)).apply {
            topMargin = Tok.dp(activity, 12)
        })
        addView(meta, Kit.matchWrap(8, activity))
        // Fixed line counts keep the card from reflowing while it updates.
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        meta.minLines = 2
        meta.maxLines = 2
        meta.ellipsize = TextUtils.TruncateAt.END
        addView(again, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = Tok.dp(activity, 16)
        })
        addView(byCall, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = Tok.dp(activity, 4); gravity = Gravity.CENTER_HORIZONTAL
        })
        byCall.visibility = GONE
        addView(scanAlt, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = Tok.dp(activity, 4); gravity = Gravity.CENTER_HORIZONTAL
        })
        scanAlt.visibility = GONE
        addView(handAlt, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        handAlt.visibility = GONE
        addView(reportHost, Kit.matchWrap(4, activity))
        addView(more, Kit.matchWrap(8, activity))
        // The negative start margin shifts the text button 12 dp toward the start edge. The
        // battery button and the report link use the same offset.
        more.body.addView(topUp, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = Tok.dp(activity, 4)
            marginStart = -Tok.dp(activity, 12)
        })
        if (BatteryGuide.brand() != null) more.body.addView(battery,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = Tok.dp(activity, 4)
                marginStart = -Tok.dp(activity, 12)
            })
        // Gives the main button a 56 dp minimum height regardless of its label.
        again.minimumHeight = Tok.dp(activity, 56)
        // The title and note already carry progress in text, for example "3 of 8", so the bar is
        // skipped by accessibility services.
        bar.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Handler on the main looper, used for the tick, for renders triggered by preference changes,
     * and for the prompt posted by noteEnded.
     */
    private val h = Handler(Looper.getMainLooper())
    /**
     * Each tick renders and then reschedules itself a second later while attached. That keeps the
     * elapsed counters in the title and note moving even when no preference changes.
     */
    private val tick = object : Runnable {
        override fun run() {
            render()
            if (attached) h.postDelayed(this, 1000L)
        }
    }
    // True while attached; the tick stops once it is cleared.
    private var attached = false
    /**
     * Android reports a cleared preferences file with a null key, so that case also re-renders.
     * Posting defers the render to a later main-thread message instead of running it inside the
     * callback.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || EchoWait.key(key)) h.post { render() }
    }

    /**
     * Removing the tick before posting it keeps a reattach from starting a second one-second loop
     * alongside the first.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        Prefs.raw(activity).registerOnSharedPreferenceChangeListener(listener)
        h.removeCallbacks(tick)
        h.post(tick)
    }

    /**
     * attached is cleared first so a tick already running does not reschedule.
     * removeCallbacksAndMessages(null) then drops pending ticks, posted renders and any posted
     * prompt.
     */
    override fun onDetachedFromWindow() {
        attached = false
        Prefs.raw(activity).unregisterOnSharedPreferenceChangeListener(listener)
        h.removeCallbacksAndMessages(null)
        bar.stop()
        super.onDetachedFromWindow()
    }

    /**
     * Phase of the last visible render; set to null whenever the panel hides. render compares
     * against it so the DONE announcement fires only on entering DONE.
     */
    private var lastPhase: EchoWait.Phase? = null

    /** What is being synced, and which one. */
    private fun headline(s: EchoWait.S): String =
        if (s.chainCode == "94") "Refreshing the line numbers…"
        else "Syncing your ${EchoWait.chainName(s.chainCode)}…"

    /**
     * Records a failed or missed wait that counts toward the streak, and may offer the
     * codes instead of the call.
     */
    private fun noteEnded(s: EchoWait.S) {
        // Called on every render while a failed or missed wait is shown, so the same wait arrives
        // here repeatedly. EchoStreak is given its startedAt to tell waits apart.
        try {
            // For a missed wait, the reject flag, skip code and early-end value are passed as
            // false, 0 and -1 rather than read from EchoRetry.
            val fatal = s.phase == EchoWait.Phase.FAILED
            if (EchoStreakRule.counts(
                    if (fatal) EchoStreakRule.End.FAILED else EchoStreakRule.End.MISSED,
                    s.heard,
                    fatal && EchoRetry.failedByReject(activity),
                    if (fatal) EchoRetry.retrySkipped(activity) else 0,
                    if (fatal) EchoRetry.earlyEndSecs(activity) else -1)) {
                // Records the non-arrival keyed by the wait's start time whenever the streak rule
                // counts this ending.
                EchoStreak.noteNonArrival(activity, s.startedAt)
                // The prompt is considered only on the owning screen, and only when takePrompt
                // agrees for this start time.
                if (mine(s) && EchoStreak.takePrompt(activity, s.startedAt))
                    // Posted so the prompt opens after the current render returns, and rechecked
                    // against isFinishing because the activity may be closing by then.
                    h.post { if (!activity.isFinishing) CodesFirst.prompt(activity, scanInstead) }
            }
        } catch (_: Exception) { }
    }

    /** Shows an ended wait on the card in place of the title. */
    private fun renderOutcome(t: String, sent: String, reason: String,
                              kind: Banner.Kind = Banner.Kind.ERROR) {
        // The card carries the outcome text, so the title is hidden and the note emptied to avoid
        // showing stale progress under it.
        title.visibility = View.GONE
        meta.text = ""
        card.set(kind, t, sent, reason)
        // When failureRow returns null, simAdded stays false and the row is requested again on the
        // next outcome render.
        if (!simAdded) SimChoice.failureRow(activity)?.let {
            // Added once per panel.
            simAdded = true
            card.extra.addView(it, Kit.matchWrap(12, activity))
        }
    }

    /**
     * Picks the wait to show, decides whether the panel is visible, resets the optional controls,
     * fills them per phase, then handles the report link and the streak. Safe to call repeatedly;
     * the tick calls it every second.
     */
    fun render() {
        // Renders for a closing activity are skipped entirely.
        if (activity.isFinishing) return
        // Runs before the wait state is read, so anything it advances is seen by this render. Its
        // exceptions are ignored.
        try { EchoRetry.tick(activity) } catch (_: Exception) { }
        // Non-null only while a wait is running. A running wait is shown whichever screen owns it;
        // finished ones are shown only on their owner.
        val s = EchoWait.inFlight(activity)
        // Locked while a wait runs.
        gated.forEach { it.isEnabled = s == null; it.alpha = if (s == null) 1f else 0.4f }
        // The running wait, else the newest finished one of this screen's.
        val shown = s ?: listOf(EchoWait.fullSync(activity), EchoWait.evmSync(activity),
            EchoWait.balance(activity))
            .filter {
                (it.phase == EchoWait.Phase.DONE || it.phase == EchoWait.Phase.MISSED
                    || it.phase == EchoWait.Phase.FAILED) && mine(it)
            }
            .maxByOrNull { it.startedAt }
        // Also hidden while a send is holding the screen.
        if (shown == null || shown.phase == EchoWait.Phase.NONE
            || (shown.phase == EchoWait.Phase.DONE && shown.kind != EchoWait.Kind.FULL_SYNC)
            || ChainSendUi.isHolding(activity)) {
            // Hidden when there is nothing to show, the phase is NONE, a non-full-sync read
            // finished, or a send holds the screen. For example, a balance read in DONE hides the
            // panel, while a full sync in DONE stays up as "up to date".
            ChainSendUi.setSyncing(activity, false)
            // Resetting lastPhase means the next DONE shown counts as newly reached.
            visibility = View.GONE; bar.stop(); lastPhase = null; return
        }
        // Captured before the panel turns visible. If the panel appears already in DONE, the
        // "landed" announcement is skipped.
        val wasHidden = visibility != View.VISIBLE
        visibility = View.VISIBLE
        // Syncing is reported only for an active full sync, not for balance or other reads.
        ChainSendUi.setSyncing(activity, shown.active && shown.kind == EchoWait.Kind.FULL_SYNC)
        // Every optional control and both button modes are reset here. The phase branches below
        // only switch on what they need.
        again.visibility = View.GONE
        linkMode = false
        topUpMode = false
        byCall.visibility = View.GONE
        // Fallback actions are offered only for failed or missed waits, and only on the owning
        // screen.
        val offerByHand = shown.phase == EchoWait.Phase.FAILED || shown.phase == EchoWait.Phase.MISSED
        scanAlt.visibility = if (scanInstead != null && mine(shown) && offerByHand) View.VISIBLE else View.GONE
        handAlt.visibility = if (byHand != null && mine(shown) && offerByHand) View.VISIBLE else View.GONE
        topUp.visibility = View.GONE
        battery.visibility = View.GONE
        bar.visibility = View.VISIBLE
        meta.setTextColor(Tok.MUTED)

        // Failed and missed branches fill the card through renderOutcome. Every other phase clears
        // it and brings the title back.
        if (shown.phase != EchoWait.Phase.FAILED && shown.phase != EchoWait.Phase.MISSED) {
            card.clear()
            title.visibility = View.VISIBLE
        }
        // Only DONE may widen the title, to two lines for custom copy; other phases force a single
        // line.
        if (shown.phase != EchoWait.Phase.DONE) title.maxLines = 1

        // The "keep your phone on" note is appended to the note line for every kind except balance
        // reads.
        val disclosure = if (shown.kind == EchoWait.Kind.BALANCE) "" else " Keep your phone on."
        // When true, some waiting and failure texts come from separate string resources.
        val onUs = EchoStreak.usPhone(activity)
        when (shown.phase) {
            EchoWait.Phase.WAITING -> {
                title.text = when {
                    shown.retrying -> "Still waiting. Asking the line once more…"
                    shown.kind == EchoWait.Kind.FULL_SYNC ->
                        "${headline(shown)} ${EchoWait.elapsed(shown.startedAt)}"
                    else ->
                        "Waiting for the call back… ${EchoWait.elapsed(shown.startedAt)}"
                }
                // A pulse rather than a fraction, since the number of parts is not known yet while
                // waiting.
                bar.pulse()
                meta.text = "${if (shown.kind == EchoWait.Kind.FULL_SYNC)
                    "About 1½ minutes." else "Usually about 10 seconds after the call ends."}$disclosure"
                // Replaces the whole note, including the disclosure, with a single resource
                // string.
                if (onUs) meta.text = activity.getString(R.string.u37_wait_note)
                // The second line applies only to full syncs; other kinds pass null.
                more.setLines(
                    if (shown.retrying) "The first request brought no call back, so your " +
                        "phone asked again by itself. Nothing for you to do."
                    else EchoWait.busyNote(shown),
                    if (shown.kind == EchoWait.Kind.FULL_SYNC)
                        "It arrives as a few short, silent calls. There is nothing to answer."
                    else null)
            }
            EchoWait.Phase.RECEIVING -> {
                title.text = "${headline(shown)} ${shown.got} of ${shown.total}"
                // Example: 3 of 8 parts gives 0.375. The guard keeps a total of 0 from producing a
                // non-finite fraction and shows an empty bar instead.
                bar.fraction(if (shown.total > 0) shown.got.toFloat() / shown.total else 0f)
                meta.text = "${EchoWait.elapsed(shown.startedAt)} so far, about 1½ " +
                    "minutes in all.$disclosure"
                more.setLines("Each part is a short, silent call. There is nothing to answer.",
                    EchoWait.busyNote(shown))
            }
            EchoWait.Phase.DONE -> {
                // An exception from doneCopy counts as null, so the default title and note are
                // used.
                val custom = try { doneCopy?.invoke(shown) } catch (_: Exception) { null }
                // Custom copy may take two lines; the default title stays on one.
                title.maxLines = if (custom != null) 2 else 1
                title.text = custom?.first
                    ?: if (shown.chainCode == "94") "Your line numbers are up to date"
                       else "Your ${EchoWait.chainName(shown.chainCode)} is up to date"
                bar.fraction(1f)
                meta.text = custom?.second ?: "Review your send next."
                more.setLines()          // a finished read has nothing left to explain
                // Announced only on the transition into DONE while the panel was already visible,
                // not on every tick and not when the panel first appears in DONE.
                if (lastPhase != EchoWait.Phase.DONE && !wasHidden) LiveState.landed(title)
            }
            EchoWait.Phase.FAILED -> {
                // Failure phases drop the progress line entirely.
                bar.stop(); bar.visibility = GONE
                val byReject = EchoRetry.failedByReject(activity)
                // The reject reason is read only for rejected requests. Otherwise it is 0, which
                // matches none of the reason checks below.
                val reason = if (byReject) EchoRetry.rejectReason(activity) else 0
                // Noun used in the generic failure title, for example "The balance read didn't
                // come back".
                val what = when (shown.kind) {
                    EchoWait.Kind.BALANCE -> "balance read"
                    else -> if (shown.chainCode == "94") "refresh" else "sync"
                }
                // Precedence: a rejection suppresses any reason, then the skip codes are checked,
                // and the early-end value is used only when no skip code matched. Example: skip 0
                // and early 5 give CallPolicy.earlyEndText(5); skip 0 and early -1 give null.
                val skip = EchoRetry.retrySkipped(activity)
                val early = EchoRetry.earlyEndSecs(activity)
                // Why the automatic retry was skipped: 1 another call, 2 two SIMs,
                // 3 airplane mode, 4 no signal.
                val why = if (byReject) null
                else if (skip == 2) "This phone has two SIMs, so " +
                    "Dialback did not ask again by itself. Tap Try again, and pick the " +
                    "SIM if Android asks."
                else if (skip == 3) "You're in airplane mode, so Dialback " +
                    "did not ask again by itself. Turn it off, then tap Try again."
                else if (skip == 4) "There's no signal, so Dialback " +
                    "did not ask again by itself. Tap Try again when you have signal."
                else if (skip == 1) "Another call was in progress, so " +
                    "Dialback did not ask again by itself. Try again when it ends."
                else if (early >= 0) CallPolicy.earlyEndText(early)
                else null
                // Reject reasons 4 and 5 point at the link to the credit.
                val unlinked = byReject && (reason == 4 || reason == 5)
                // Classified once per failed wait.
                if (unlinked && caseFor != shown.startedAt) {
                    // Storing the start time first means a classify that throws still is not
                    // retried for the same failure. A later failure with a different start time
                    // classifies again.
                    caseFor = shown.startedAt
                    // A throwing classify leaves case null.
                    case = try { LinkCheck.classify(activity, reason) } catch (_: Exception) { null }
                }
                // Example: reason 4 with a null case gives PHONE_NOT_LINKED; reason 1 gives null,
                // so the branches below handle it.
                val nocredit = if (unlinked) (case ?: NoCreditRule.Case.PHONE_NOT_LINKED)
                               else null
                // The branches below are tried in order: unlinked address, no credit, phone not
                // linked, on-us, then the generic failure.
                if (nocredit == NoCreditRule.Case.UNLINKED_ADDRESS) {
                    renderOutcome(activity.getString(R.string.n37_unlinked_t),
                        activity.getString(R.string.b22_safe_free),
                        activity.getString(R.string.n37_unlinked_b), Banner.Kind.CAUTION)
                    more.setLines(activity.getString(R.string.n37_unlinked_more))
                    // Other screens show the explanation but no main button.
                    if (mine(shown)) {
                        // Linked since this failure: a plain retry can work now.
                        if ((CreditLink.last?.time ?: 0L) * 1000 > EchoRetry.failedAt(activity) && onAgain != null)
                            // The last link time is multiplied by 1000 before comparing it with
                            // failedAt. With no link recorded the left side is 0, which selects
                            // link mode. A null onAgain also selects link mode.
                            again.text = activity.getString(R.string.b22_try_again)
                        else {
                            again.text = activity.getString(R.string.b22_link_all)
                            linkMode = true
                        }
                        again.visibility = View.VISIBLE
                    }
                } else if (nocredit == NoCreditRule.Case.OUT_OF_CREDIT
                    || nocredit == NoCreditRule.Case.NO_CREDIT_YET) {
                    // Out of credit and no credit yet differ only in the card title; body and
                    // actions are shared.
                    val empty = nocredit == NoCreditRule.Case.OUT_OF_CREDIT
                    renderOutcome(
                        activity.getString(
                            if (empty) R.string.b22_out_t else R.string.b22_none_t),
                        activity.getString(R.string.b22_charged_nothing),
                        activity.getString(R.string.b22_out_b), Banner.Kind.CAUTION)
                    more.setLines(activity.getString(R.string.b22_out_more))
                    if (mine(shown)) {
                        // The main button opens top-up, and the top-up-by-call option appears
                        // beside it.
                        again.text = activity.getString(R.string.b22_top_up)
                        topUpMode = true
                        again.visibility = View.VISIBLE
                        byCall.visibility = View.VISIBLE
                    }
                } else if (nocredit == NoCreditRule.Case.PHONE_NOT_LINKED) {
                    // Also reached when classification failed for reasons 4 or 5, through the
                    // fallback above.
                    renderOutcome("This phone isn't linked to this wallet's credit",
                        "Your money is safe. Nothing was charged.",
                        "Link it again in Settings > Credit, then try again.")
                    more.setLines("Your credit is protected: the line only charges " +
                        "requests signed by a phone that is linked to it. This happens " +
                        "after restoring your words on a new phone, or after \"Sign out " +
                        "other phones\" on another phone.")
                    if (mine(shown)) {
                        again.text = "Link again"; linkMode = true
                        again.visibility = View.VISIBLE
                    }
                } else if (onUs && !byReject) {
                    // Reached only when the line did not reject the request. The body mentions the
                    // code option only when this screen has scanInstead and owns the wait.
                    renderOutcome(activity.getString(R.string.u37_title),
                        activity.getString(R.string.u37_failed_safe),
                        activity.getString(when {
                            scanInstead != null && mine(shown) -> R.string.u37_failed_code
                            shown.kind == EchoWait.Kind.BALANCE -> R.string.u37_failed_spoken
                            else -> R.string.u37_failed_none
                        }), Banner.Kind.CAUTION)
                    more.setLines(STATUS_LINE)
                    // A plain retry appears only when the screen supplied onAgain and owns the
                    // wait.
                    if (onAgain != null && mine(shown)) {
                        again.text = "Try again"; again.visibility = View.VISIBLE
                    }
                } else {
                    // Reject reasons 1 and 2: the line could not read the request.
                    val byLine = byReject && (reason == 1 || reason == 2)
                    // A rejection gets its own title and states that nothing was charged.
                    // Otherwise the title uses the noun chosen above.
                    val t = if (byReject) "The line couldn't read the request"
                        else "The $what didn't come back"
                    val sent = if (byReject) "Your money is safe. Nothing was charged."
                        else "Your money is safe."
                    // Precedence: reason 3 first, then reasons 1 and 2, then the skip or early-end
                    // reason, then the generic no-reply text. Reason 3 is possible only for a
                    // rejection, since reason is 0 otherwise.
                    val didnt = when {
                        reason == 3 -> "This version of Dialback may need " +
                            "an update for that request."
                        byLine -> activity.getString(
                            if (scanInstead != null && mine(shown)) R.string.g37_garbled_reason_code
                            else R.string.g37_garbled_reason)
                        why != null -> why
                        else -> activity.getString(R.string.g37_noreply_reason)
                    }
                    renderOutcome(t, sent, didnt)
                    // For rejections other than reasons 1 and 2, only the status line is added
                    // below.
                    if (byReject) {
                        more.setLines(if (byLine) activity.getString(R.string.g37_garbled_more) else null,
                            STATUS_LINE)
                    } else {
                        more.setLines(activity.getString(R.string.g37_noreply_more),
                            STATUS_LINE,
                            BatteryGuide.hint())
                    }
                    // The top-up button is limited to the owning screen. The battery button's
                    // visibility is set regardless of owner.
                    if (mine(shown)) topUp.visibility = View.VISIBLE
                    battery.visibility = View.VISIBLE
                    if (onAgain != null && mine(shown)) {
                        again.text = "Try again"; again.visibility = View.VISIBLE
                    }
                }
            }
            // The missed branch follows the same pattern: hide the bar, fill the card, then choose
            // the actions.
            EchoWait.Phase.MISSED -> {
                bar.stop(); bar.visibility = GONE
                // When heard is set, the text explains that a partial result was set aside. No
                // top-up is offered in that case.
                if (shown.heard) {
                    renderOutcome("A call back went missing",
                        "Your money is safe. Nothing was changed.",
                        "Sync again: it starts fresh.")
                    more.setLines("The phone only ever uses a complete result, so a " +
                        "partial one is set aside.")
                } else {
                    // Unlike the failed branch, the code-variant body here checks only
                    // scanInstead, not ownership.
                    val t = if (onUs) activity.getString(R.string.u37_title) else "No call back arrived"
                    val sent = if (shown.kind == EchoWait.Kind.BALANCE)
                        "Your money is safe. The figure here was not updated."
                    else "Your money is safe. Nothing was changed."
                    renderOutcome(t, sent,
                        if (onUs) activity.getString(
                            if (scanInstead != null) R.string.u37_failed_code
                            else if (shown.kind == EchoWait.Kind.BALANCE) R.string.u37_failed_spoken
                            else R.string.u37_failed_none
                        ) else activity.getString(R.string.g37_noreply_reason))
                    // Both kinds get the status line and the battery hint as extra lines.
                    more.setLines(when (shown.kind) {
                        EchoWait.Kind.BALANCE -> "Your balance is also read out on the call " +
                            "itself. The most common reason for no call back is no prepaid " +
                            "credit: add credit, then read it again."
                        else -> "The most common reason is no prepaid credit: add credit, " +
                            "then try again. On a weak signal it can take a little longer. " +
                            "If your caller ID is hidden, save My phone number in Settings first."
                    }, STATUS_LINE,
                    BatteryGuide.hint())
                    // Top-up is offered only for a missed wait with nothing heard, and only on the
                    // owning screen.
                    if (mine(shown)) topUp.visibility = View.VISIBLE
                }
                battery.visibility = View.VISIBLE
                if (onAgain != null && mine(shown)) {
                    // A missed wait uses the screen's own label, while failures use "Try again".
                    again.text = againLabel; again.visibility = View.VISIBLE
                }
            }
            else -> {}
        }

        // A report link under this screen's failed or missed reads, except a line's refusal.
        val trail = shown.phase == EchoWait.Phase.FAILED || shown.phase == EchoWait.Phase.MISSED
        // The report link is limited to the owning screen's failed or missed waits, and is left
        // out when the line rejected the request.
        val offerReport = trail && mine(shown) && !(shown.phase == EchoWait.Phase.FAILED && EchoRetry.failedByReject(activity))
        // Building only into an empty host means the link is created once per shown failure, not
        // every second.
        if (offerReport && reportHost.childCount == 0) {
            if (EchoReport.canOffer(activity)) {
                // Report kind codes.
                val probe = when (shown.kind) {
                    EchoWait.Kind.BALANCE -> 1
                    EchoWait.Kind.EVM_SYNC -> 2
                    EchoWait.Kind.FULL_SYNC -> if (shown.chainCode == "94") 6 else 3
                }
                // Only full syncs send their part counts and chain code; other kinds send 1, 0 and
                // "00".
                val single = shown.kind == EchoWait.Kind.FULL_SYNC
                // The complete flag is true only for a heard full sync whose got reaches a
                // positive total. Example: 8 of 8 gives true; 0 of 0 gives false. Chain code "94"
                // or null is sent as "00".
                val view = EchoReport.link(activity, probe,
                    if (single) shown.total else 1, if (single) shown.got else 0,
                    if (single && shown.chainCode != "94") (shown.chainCode ?: "00") else "00",
                    single && shown.heard && shown.total > 0 && shown.got >= shown.total,
                    shown.heard)
                // link may return null, in which case nothing is added and the next render tries
                // again.
                if (view != null) reportHost.addView(view,
                    LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                        marginStart = -Tok.dp(activity, 12)
                    })
            }
        }
        // Clears the link once it no longer applies, for example after a new wait starts, or when
        // canOffer turns false.
        if (!offerReport || !EchoReport.canOffer(activity)) reportHost.removeAllViews()

        // Runs on every render of a failed or missed wait, so the streak may be handed the same
        // wait many times.
        if (shown.phase == EchoWait.Phase.FAILED || shown.phase == EchoWait.Phase.MISSED)
            noteEnded(shown)
        // Recorded only for visible renders. The hidden path sets lastPhase to null instead.
        lastPhase = shown.phase
    }

    /**
     * Called for a finished read; may return the title and line to show instead.
     * Null keeps the defaults.
     */
    var doneCopy: ((EchoWait.S) -> Pair<String, String>?)? = null
}
