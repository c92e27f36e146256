package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import network.minutes.hardline.R
import network.minutes.hardline.hlp.EvmFlashRequestFrame
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.HiddenStore
import network.minutes.hardline.store.History
import network.minutes.hardline.store.PinLock
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.Bio
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.CallbackGate
import network.minutes.hardline.ui.kit.ContextHelp
import network.minutes.hardline.ui.kit.EchoWait
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.ProgressLine
import network.minutes.hardline.ui.kit.ScreeningRole
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.TopBar

/**
 * Walks through the permissions the app needs, one step at a time, and ends
 * with an optional call-back self-test once credit has been added or seen.
 */
class PermissionsActivity : Activity() {

    companion object {
        const val EXTRA_FOCUS = "focus"
        const val EXTRA_FOR_SYNC = "for_sync"
        const val EXTRA_ONBOARD = "onboard"
        private const val RC_PERM = 41
        private const val RC_ROLE = 42
        // Steps in the order they are shown.
        const val STEP_CALLS = 0
        const val STEP_ENDCALL = 1
        const val STEP_CAMERA = 2
        const val STEP_ROLE = 3
        const val STEP_BIO = 4
        const val STEP_TEST = 5
        // Chain the self-test syncs on.
        private const val TEST_CHAIN = 8453L
        // How long to wait for the self-test before calling it blocked.
        private const val TEST_WAIT_MS = 150_000L
    }

    private lateinit var body: LinearLayout
    private lateinit var footer: LinearLayout
    private var forSync = false
    private var onboard = false
    private var step = 0
    private var testStartedAt = 0L
    /** The step whose request was just refused, or -1. Clears once that
     *  step is allowed or passed. Persisted across rotation. */
    private var deniedStep = -1
    /** Why the self-test cannot run yet, shown on the test step. Null when
     *  there is nothing to say. Clears itself on the next step. */
    private var testNote: String? = null
    private val handler = Handler(Looper.getMainLooper())
    private val live = LiveState(this) {
        // Refresh the self-test step while it is shown.
        if (step == STEP_TEST) { checkTest(); render() }
    }

    /**
     * optional is read only by the default branch of stateText, which covers the calls and camera
     * steps.
     */
    data class Step(val icon: Int, val title: String, val why: String,
                    val optional: Boolean)

    private val steps by lazy {
        listOf(
            Step(R.drawable.ic_call, getString(R.string.need_calls),
                getString(R.string.need_calls_why), false),
            Step(R.drawable.ic_call, getString(R.string.need_endcall),
                getString(R.string.need_endcall_why), true),
            Step(R.drawable.ic_scan, getString(R.string.need_camera),
                getString(R.string.need_camera_why), true),
            Step(R.drawable.ic_eye, getString(R.string.b14_need_role),
                getString(R.string.b14_need_role_why), false),
            Step(R.drawable.ic_shield, getString(R.string.need_bio),
                getString(R.string.need_bio_why), true),
            Step(R.drawable.ic_sync, getString(R.string.b14_need_test),
                getString(R.string.b14_need_test_why), true),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LockGuard.bounced(this)) return
        val root = Kit.col(this).apply { setBackgroundColor(Tok.INK) }
        body = Kit.col(this).apply { setPadding(0, dp(8), 0, dp(24)) }
        root.addView(ScrollView(this).apply {
            setBackgroundColor(Tok.INK); addView(body)
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        footer = Kit.col(this).apply {
            setPadding(dp(20), dp(8), dp(20), dp(12))
            setBackgroundColor(Tok.INK)
        }
        root.addView(footer, LinearLayout.LayoutParams(-1, -2))
        setContentView(root)
        TopBar.install(this)
        ContextHelp.attach(this, R.string.ch_perm_t, R.string.ch_perm_b,
            "permissions")
        Edge.fit(this)

        forSync = intent.getBooleanExtra(EXTRA_FOR_SYNC, false)
        onboard = intent.getBooleanExtra(EXTRA_ONBOARD, false)
        // Saved state wins over EXTRA_FOCUS. The value must be a STEP_ constant, since render
        // indexes steps with it.
        step = savedInstanceState?.getInt("hl.step")
            ?: intent.getIntExtra(EXTRA_FOCUS, STEP_CALLS)
        deniedStep = savedInstanceState?.getInt("hl.denied", -1) ?: -1
        testStartedAt = savedInstanceState?.getLong("hl.test") ?: 0L
        render()
    }

    /**
     * Re-rendering on resume picks up grants made in the system settings. tick restarts the poll
     * that onPause removed.
     */
    override fun onResume() { super.onResume(); live.start(); render(); tick() }
    override fun onPause() { super.onPause(); live.stop()
        // Stops the self-test poll while the activity is not visible.
        handler.removeCallbacksAndMessages(null) }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putInt("hl.step", step)
        out.putLong("hl.test", testStartedAt)
        out.putInt("hl.denied", deniedStep)
    }

    private fun dp(i: Int): Int = Tok.dp(this, i)

    // ── The steps ─────────────────────────────────────────────────────────

    private fun permOf(i: Int): String = when (i) {
        STEP_ENDCALL -> Manifest.permission.ANSWER_PHONE_CALLS
        STEP_CAMERA -> Manifest.permission.CAMERA
        else -> Manifest.permission.CALL_PHONE
    }

    /**
     * The test step has nothing to grant, so it counts as done only after a passed result.
     */
    private fun done(i: Int): Boolean =
        allowed(i) == true || (i == STEP_TEST &&
            Prefs.selfTestResult(this) == 1)

    /** Granted, or allowed not to be. Null for a step that has nothing to
     *  grant. */
    private fun allowed(i: Int): Boolean? = when (i) {
        STEP_CALLS -> checkSelfPermission(Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        // endCallPossible always returns true, so this comes down to the permission check.
        STEP_ENDCALL -> !endCallPossible() ||
            checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) ==
                PackageManager.PERMISSION_GRANTED
        STEP_CAMERA -> checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        // The biometric step counts as done once answered, or when there is
        // no hardware for it.
        STEP_BIO -> Bio.enabled(this) || bioAnswered() ||
            !Bio.available(this)
        STEP_ROLE -> ScreeningRole.held(this) ||
            !ScreeningRole.available(this)
        else -> null
    }

    /** Whether the end-call permission can be granted on this device. */
    private fun endCallPossible(): Boolean = true

    /** Whether the biometric question was already answered. */
    private fun bioAnswered(): Boolean =
        HiddenStore.prefs(this).getBoolean("setup_bio_asked", false) ||
            Prefs.bioUnlock(this)

    // ── One step visible at a time ────────────────────────────────────────

    private fun next() {
        // An allowed step is passed without asking again.
        if (allowed(step) == true) { advance(); return }
        when (step) {
            // If the prompt fails, the activity re-renders and stays on this step. Only success
            // turns biometric unlock on.
            STEP_BIO -> if (Bio.available(this) && PinLock.isSet(this)) {
                // Only offered with the hardware present and a PIN set;
                // otherwise the step is passed.
                Bio.prompt(this, getString(R.string.set_bio),
                    { Prefs.setBioUnlock(this, true); advance() },
                    { render() })
            } else advance()
            STEP_CALLS -> requestPermissions(
                PermissionGate.withEndCall(Manifest.permission.CALL_PHONE),
                RC_PERM)
            STEP_ENDCALL -> requestPermissions(
                arrayOf(Manifest.permission.ANSWER_PHONE_CALLS), RC_PERM)
            STEP_CAMERA -> requestPermissions(
                arrayOf(Manifest.permission.CAMERA), RC_PERM)
            STEP_ROLE -> askRole()
        }
    }

    private fun advance() {
        deniedStep = -1
        testNote = null
        // Opened for sync, the flow ends after the screening-role step.
        if (forSync && step >= STEP_ROLE) { leave(); return }
        // An end-call step that is already allowed is passed over.
        var next = step + 1
        // Skips at most the end-call and biometric steps. Each check runs only when next lands
        // exactly on that step.
        if (next == STEP_ENDCALL && allowed(STEP_ENDCALL) == true) next++
        // A biometric question already answered is not asked again.
        if (next == STEP_BIO && bioAnswered()) next++
        // The self-test stays locked until credit is added or seen.
        if (next == STEP_TEST && !testUnlocked()) next = STEP_TEST + 1
        if (next <= STEP_TEST) { step = next; render(); tick() } else leave()
    }

    /** The allow button asks again if it still can, and otherwise sends you
     *  to the place where it can be turned on. */
    private fun allowAgain() {
        when (step) {
            STEP_CALLS, STEP_ENDCALL, STEP_CAMERA -> {
                val perm = permOf(step)
                // This is reached only after a refusal, so a false rationale here means
                // permanently denied rather than never asked.
                if (shouldShowRequestPermissionRationale(perm)) {
                    requestPermissions(arrayOf(perm), RC_PERM)
                } else PermissionGate.settingsSheet(this, perm) { render() }
            }
            STEP_ROLE -> askRole()
        }
    }

    /** The screening role; when it cannot be asked for, the step is passed. */
    private fun askRole() {
        // A false return from ask means no request was made, so the step is passed instead of
        // waiting for a result.
        if (!ScreeningRole.ask(this, RC_ROLE) {
                if (forSync) advance() else { deniedStep = STEP_ROLE; render() }
            }) advance()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_ROLE) {
            ScreeningRole.noteResult(this)
            // Asked from the self-test step: stay there, keeping the note while the role is off.
            if (step == STEP_TEST) {
                if (ScreeningRole.held(this)) testNote = null
                render(); return
            }
            // For sync the flow moves on whatever the outcome. Otherwise a refusal stays on this
            // step and shows the denied banner.
            if (forSync || ScreeningRole.held(this)) advance()
            else { deniedStep = STEP_ROLE; render() }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, p: Array<out String>,
                                            g: IntArray) {
        if (requestCode != RC_PERM) return
        // Only the first result decides. An empty result, as from a cancelled request, counts as a
        // refusal.
        if (g.isEmpty() || g[0] != PackageManager.PERMISSION_GRANTED) {
            deniedStep = step
            // The system will not ask again: offer the settings instead.
            if (p.isNotEmpty() && !shouldShowRequestPermissionRationale(p[0]))
                PermissionGate.settingsSheet(this, p[0]) { render() }
            render()
            return
        }
        deniedStep = -1
        // testNote is set only on the test step and is cleared by advance and row taps, so a note
        // here means the grant came from the test step's button.
        if (testNote != null) {
            // The grant came from the self-test step; go back to it.
            testNote = null
            step = STEP_TEST
            render()
            return
        }
        advance()
    }

    override fun onBackPressed() {
        // Back reports the same result as leave.
        setResult(if (ScreeningRole.held(this)) RESULT_OK else RESULT_CANCELED)
        if (onboard) {
            startActivity(Intent(this, WalkthroughActivity::class.java))
            finish()
            return
        }
        super.onBackPressed()
    }

    // ── The self-test ─────────────────────────────────────────────────────

    private fun testUnlocked(): Boolean =
        Prefs.creditSeen(this) || Prefs.creditAdded(this)

    private fun confirmTest() {
        if (allowed(STEP_CALLS) != true) {
            testNote = getString(R.string.b14_test_needs_calls); render(); return
        }
        // The test needs the screening role where the device offers it.
        val role = ScreeningRole
        if (role.available(this) && !role.held(this)) {
            testNote = getString(R.string.b14_test_needs_role); render(); return
        }
        // Without a session address, an info sheet is shown and no testNote is set, so no fix
        // button appears.
        if (Session.address == null) {
            Sheet.info(this, getString(R.string.b14_need_test),
                getString(R.string.test_locked), getString(R.string.close)); return
        }
        testNote = null
        // Stops here when another test is already waiting.
        if (EchoWait.refuseIfBusy(this)) return   // one test at a time
        Sheet.confirm(this,
            getString(R.string.b14_test_confirm_title),
            getString(R.string.b14_test_confirm_body),
            getString(R.string.b14_test_run),
            cancel = getString(R.string.cancel)) {
            CallbackGate.check(this, CallbackGate.Kind.ANSWER, null) {
                CallGate.check(this) { placeTest() }
            }
        }
    }

    private fun placeTest() {
        // When no request frame can be built, nothing is dialled and no state changes.
        val ussd = EvmFlashRequestFrame.build(this, TEST_CHAIN) ?: return
        // The pending chain is set before dialling so that checkTest can tell when a sync has
        // replaced it.
        Prefs.setPendingFlashChain(this, TEST_CHAIN)
        // This is stamped before dialling; checkTest measures both the slack and the timeout from
        // it.
        testStartedAt = System.currentTimeMillis()
        val line = DialPlan.requestLine(this)
        // Commas in a tel: URI are dialler pauses, so the frame is sent only after the line
        // connects.
        CallGate.dial(this, Uri.parse("tel:" + Uri.encode(line + ",," + ussd, ",*+")))
        History.addSync(this, "Echo test", "Base", line, "Call-back test")
        render()
        tick()
    }

    /** Marks the self-test passed once a sync for the wallet is seen, or
     *  blocked after TEST_WAIT_MS without one. */
    private fun checkTest() {
        // Zero means no test is running, so there is nothing to check.
        if (testStartedAt == 0L) return
        // Falls back to the stored address when the session has none.
        val me = Session.address ?: Prefs.address(this).orEmpty()
        // A gas sync since the test began counts, with five seconds of slack.
        val seen = Prefs.pendingFlashChain(this) != TEST_CHAIN &&
            Prefs.evmGasSyncAt(this, TEST_CHAIN, me) * 1000 >= testStartedAt - 5_000
        if (seen) {
            // Result 1 means passed, 2 means blocked and 0 means not run. renderTest and stateText
            // read the same codes.
            Prefs.setSelfTest(this, 1)
            Prefs.setCreditSeen(this)
            testStartedAt = 0L
            Fx.confirmTone()
        } else if (System.currentTimeMillis() - testStartedAt > TEST_WAIT_MS) {
            // After more than TEST_WAIT_MS (150 s) with no matching sync, the test is marked
            // blocked and stops running.
            Prefs.setSelfTest(this, 2)
            testStartedAt = 0L
        }
    }

    private fun tick() {
        // All pending callbacks are cleared first, so only one poll is ever queued however often
        // tick is called.
        handler.removeCallbacksAndMessages(null)
        // Polls once a second, and only while the test step is shown and a test is running.
        // checkCandidate calls tick again to re-arm it.
        if (step == STEP_TEST && testStartedAt > 0)
            handler.postDelayed({ checkCandidate() }, 1000)
    }

    private fun checkCandidate() { checkTest(); render(); tick() }

    // ── Rendering ─────────────────────────────────────────────────────────

    /** Draws the step list, the current step and its footer. */
    private fun render() {
        // Callbacks from sheets and prompts can arrive after finish(), so drawing is skipped then.
        if (isFinishing) return
        // A refusal no longer applies once the step is allowed.
        if (deniedStep >= 0 && allowed(deniedStep) == true) deniedStep = -1
        body.removeAllViews()

        // The whole list first, so you can see where you are.
        body.addView(Kit.text(this, getString(R.string.need_title),
            Tok.Type.HEADLINE).apply {
            setPadding(dp(20), 0, dp(20), dp(8))
            isAccessibilityHeading = true
        })
        Page.para(this, body, getString(R.string.b14_need_intro), topDp = 2)

        val rows = steps.mapIndexed { i, s ->
            Kit.row(this).apply {
                minimumHeight = dp(56)
                setPadding(dp(16), dp(8), dp(16), dp(8))
                addView(Kit.text(this@PermissionsActivity, s.title,
                    Tok.Type.BODY_L,
                    if (i == step) Tok.TEXT else Tok.MUTED)
                    .apply {
                        typeface = if (i == step) Tok.medium
                                   else Tok.regular
                    }, Kit.weight())
                addView(Kit.text(this@PermissionsActivity, stateText(i),
                    Tok.Type.BODY_S, stateColor(i)).apply {
                        gravity = Gravity.END
                        maxLines = 2
                        // Needing you weighs on the eye; done, resting.
                        typeface = if (needsAttention(i)) Tok.medium
                                   else Tok.regular
                    }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) })
                setBackgroundResource(R.drawable.row_bg)
                contentDescription = s.title + ", " + stateText(i) +
                    (if (i == step) ", " + getString(
                        R.string.need_step_of, i + 1, steps.size) else "")
                setOnClickListener {
                    // A tap can jump to any step, including a locked self-test. The note is
                    // cleared so it does not carry over.
                    Fx.tick(it); step = i; testNote = null; render(); tick()
                }
            }
        }
        Kit.addGroup(body, Kit.groupList(this, rows, 16), 14)

        // The current step's heading and reason.
        val s = steps[step]
        body.addView(Kit.text(this, s.title, Tok.Type.TITLE).apply {
            setPadding(dp(20), dp(26), dp(20), 0)
            contentDescription = s.title + ", " +
                getString(R.string.need_step_of, step + 1, steps.size)
            isAccessibilityHeading = true
        })
        Page.para(this, body, s.why, topDp = 6)

        footer.removeAllViews()
        // The test step draws its own footer and has no allow or deny flow.
        if (step == STEP_TEST) { renderTest(); return }
        renderAsk()
    }

    private fun renderAsk() {
        val have = allowed(step) == true
        Page.para(this, body,
            getString(R.string.need_now, stateText(step)),
            Tok.TEXT, topDp = 10)
        if (step == STEP_ROLE) Page.para(this, body,
            getString(R.string.need_role_number), topDp = 10)
        // With two usable SIMs, say plainly that Android picks which one
        // carries the call.
        if (step == STEP_CALLS && DialPlan.readySimCount() >= 2)
            Page.para(this, body,
                "Android picks the SIM for each TELRPC call, or asks.",
                topDp = 10)

        // The banner shows only while the refusal belongs to this step and the step is still not
        // allowed.
        if (deniedStep == step && !have) {
            val why = getString(when (step) {
                STEP_CALLS -> R.string.b14_denied_calls
                STEP_ENDCALL -> R.string.need_endcall_denied
                STEP_CAMERA -> R.string.b14_denied_camera
                else -> R.string.b14_denied_role
            })
            amber(why)
            // The button names the way back. Only re-asks if it still can.
            foot(getString(if (step == STEP_ROLE) R.string.b14_turn_on
                           else R.string.b14_allow),
                 { allowAgain() },
                 getString(R.string.perm_not_now)) { deniedStep = -1; advance() }
            return
        }
        // Not now is offered only while the step is not yet allowed.
        foot(getString(R.string.need_next), { next() },
             if (have) null else getString(R.string.perm_not_now)) { advance() }
    }

    private fun renderTest() {
        if (!testUnlocked()) {
            // The short way, said in words rather than a lock.
            Kit.addGroup(body, Banner.view(this, Banner.Kind.INFO,
                getString(R.string.b14_need_test_locked), null), 18)
            Page.para(this, body,
                getString(R.string.b14_need_test_locked_body), topDp = 14)
            foot(getString(R.string.need_done), { leave() },
                getString(R.string.b14_need_test_add)) {
                startActivity(Intent(this, CreditActivity::class.java))
            }
            return
        }

        Page.para(this, body, getString(R.string.need_callerid), topDp = 10)
        val myNumber = Kit.settingsRow(this, R.drawable.ic_call,
            getString(R.string.mynum_title), MyNumber.label(this)) {
            MyNumber.edit(this) { render() }
        }
        Kit.addGroup(body,
            Kit.groupList(this, listOf(myNumber), 16), 12)

        // A missing prerequisite: say which, and offer the way to fix it.
        testNote?.let { amber(it)
            body.addView(Kit.secondary(this,
                getString(if (allowed(STEP_CALLS) != true) R.string.b14_allow
                          else R.string.b14_turn_on)) {
                // Already asked once and still off: the system will not ask
                // again, so open the settings instead.
                if (allowed(STEP_CALLS) != true) {
                    val p = getSharedPreferences("telrpc_ui", MODE_PRIVATE)
                    // The rationale check is false both before the first ask and after a permanent
                    // denial. The asked_CALL_PHONE flag tells these apart, and without it a
                    // request is made directly.
                    if (p.getBoolean("asked_CALL_PHONE", false)
                        && !shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)
                    ) PermissionGate.settingsSheet(this, Manifest.permission.CALL_PHONE)
                    { render() }
                    else requestPermissions(
                        arrayOf(Manifest.permission.CALL_PHONE), RC_PERM)
                } else ScreeningRole.ask(this, RC_ROLE) { render() }
            }, Kit.matchWrap(12, this).apply { leftMargin = dp(20); rightMargin = dp(20) })
        }

        val running = testStartedAt > 0
        if (running) {
            // While waiting, a moving line shows the test is still running.
            body.addView(Kit.text(this, getString(R.string.test_waiting),
                Tok.Type.BODY_L).apply { setPadding(dp(20), dp(18), dp(20), 0) })
            val track = ProgressLine(this)
            body.addView(track, LinearLayout.LayoutParams(-1, dp(2)).apply {
                topMargin = dp(12); leftMargin = dp(20); rightMargin = dp(20)
            })
            // pulse is posted so that it runs after the line has been laid out.
            track.post { track.pulse() }
            Page.para(this, body, EchoWait.elapsed(testStartedAt) +
                " so far. Please keep your phone on until the sync finishes.",
                topDp = 8)
        } else when (Prefs.selfTestResult(this)) {
            1 -> result(
                getString(R.string.b14_test_ok), Tok.TEXT)
            2 -> {
                result(getString(R.string.test_blocked), Tok.TEXT)
                Page.para(this, body,
                    getString(R.string.test_blocked_more), topDp = 6)
            }
        }

        if (!running) {
            body.addView(Kit.text(this, getString(R.string.b14_test_cost),
                Tok.Type.CAPTION, Tok.MUTED).apply { gravity = Gravity.CENTER },
                Kit.matchWrap(14, this))
            // The run label is used only before any result exists. After a pass or a block, the
            // label offers to run it again.
            foot(getString(if (Prefs.selfTestResult(this) == 0)
                    R.string.b14_test_run
                else R.string.test_again), { confirmTest() },
                getString(R.string.need_done)) { leave() }
        } else foot(getString(R.string.need_done), { leave() }, null)
    }

    private fun result(text: String, color: Int) {
        body.addView(Kit.text(this, text, Tok.Type.BODY_L, color)
            .apply { setPadding(dp(20), dp(18), dp(20), 0)
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE })
    }

    private fun leave() {
        // Report whether the screening role is held.
        setResult(if (ScreeningRole.held(this)) RESULT_OK else RESULT_CANCELED)
        // During onboarding, continue to the walkthrough.
        if (onboard) startActivity(Intent(this, WalkthroughActivity::class.java))
        finish()
    }

    /** A caution banner, its text split into a lead and the rest. */
    private fun amber(text: String) {
        val (bold, rest) = ConfirmSend.split(text)
        Kit.addGroup(body, Banner.view(this, Banner.Kind.CAUTION, bold, rest), 14)
    }

    /** A primary button, then a text button that stays in place but hidden
     *  when there is no second action. */
    private fun foot(primary: String, onPrimary: () -> Unit,
                     secondary: String?, onSecondary: () -> Unit = {}) {
        footer.addView(Kit.primary(this, primary) { onPrimary() },
            LinearLayout.LayoutParams(-1, -2))
        // A blank label and INVISIBLE, rather than GONE, keep the footer the same height for one
        // or two actions. The button is disabled so the hidden view cannot be tapped.
        val b = Kit.textButton(this, secondary ?: " ", Tok.MUTED) {
            if (secondary != null) onSecondary()
        }
        if (secondary == null) { b.visibility = View.INVISIBLE; b.isEnabled = false }
        footer.addView(b, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
    }

    /** The short status shown beside each step. */
    private fun stateText(i: Int): String = when (i) {
        STEP_BIO -> when {
            !Bio.available(this) -> getString(R.string.need_bio_none)
            Bio.enabled(this) -> getString(R.string.need_on)
            bioAnswered() -> getString(R.string.b14_bio_answered)
            !PinLock.isSet(this) -> getString(R.string.need_bio_nopin)
            else -> getString(R.string.need_off_optional)
        }
        STEP_TEST -> when {
            // A locked test shows the after-credit text only while it has never run. An earlier
            // result is still shown.
            !testUnlocked() && Prefs.selfTestResult(this) ==
                0 -> getString(R.string.b14_need_test_after_credit)
            else -> when (Prefs.selfTestResult(this)) {
                1 -> getString(R.string.test_ok_short)
                2 -> getString(R.string.test_blocked_short)
                else -> getString(R.string.need_not_run)
            }
        }
        STEP_ENDCALL -> when {
            !endCallPossible() -> getString(R.string.need_endcall_old)
            allowed(i) == true -> getString(R.string.need_allowed)
            else -> getString(R.string.need_not_allowed_optional)
        }
        STEP_ROLE -> when {
            !ScreeningRole.available(this) -> getString(R.string.need_role_old)
            allowed(i) == true -> getString(R.string.need_allowed)
            else -> getString(R.string.need_not_allowed)
        }
        else -> when {
            allowed(i) == true -> getString(R.string.need_allowed)
            steps[i].optional -> getString(R.string.need_not_allowed_optional)
            else -> getString(R.string.need_not_allowed)
        }
    }

    private fun stateColor(i: Int): Int =
        if (needsAttention(i)) Tok.TEXT else Tok.MUTED

    /** A step that is done never needs attention. */
    private fun needsAttention(i: Int): Boolean {
        if (done(i)) return false
        return when (i) {
            // Without this no call can be placed at all.
            STEP_CALLS -> true
            // The role needs attention only on devices that offer it. Where it is not offered, it
            // is allowed and needs nothing.
            STEP_ROLE -> ScreeningRole.available(this)
            else -> false
        }
    }
}
