/*
 * Drives Settings and the screens reached from it through Robolectric, starting each test from a
 * wallet restored from WORDS, unlocked with PIN 1234, with Home already created. Views are found
 * by their shown text or content description. A tap climbs to the nearest clickable ancestor, and
 * the most recent dialog counts as the open sheet. Each activity a screen starts is built from its
 * recorded intent. Every tap drains the main looper, and PIN checks that finish on another thread
 * are awaited by polling. Tests assert the stored preference and, where one exists, its visible
 * effect on Home, Unlock or an intent the screen started.
 */
package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.UiModeManager
import android.app.role.RoleManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

import network.minutes.hardline.R
import network.minutes.hardline.line.Line
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.PinLock
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.Vault
import network.minutes.hardline.store.Wallets
import network.minutes.hardline.ui.kit.CodesFirst
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.UiPrefs
import network.minutes.hardline.ui.phone.PhoneAppActivity

/** Settings, the recovery phrase and the information screens, each from Home. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric has set
     * up for the current test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var home: ActivityController<HomeActivity>

    @Before fun wallet() {
        // The phrase goes into wallet slot 1 and that slot is made active before Accounts.open, so
        // the session opens on this wallet.
        Vault.saveMnemonicTo(app, 1, WORDS); Wallets.setActive(app, 1)
        PinLock.set(app, "1234")
        Accounts.open(app, WORDS, "")
        // Home is kept as a controller so tests can pause and resume it and start Settings from
        // it.
        home = Robolectric.buildActivity(HomeActivity::class.java).setup()
    }

    /** Runs what the test left queued (e.g. Holdings' end-of-task memo clear), as the app's looper would. */
    @After fun drain() = idle()

    /** The screen [from] started last, created and resumed. */
    private inline fun <reified T : Activity> next(from: Activity): ActivityController<T> {
        // Draining the looper first lets a click's posted work record its startActivity before the
        // intent is read.
        idle()
        return Robolectric.buildActivity(T::class.java, shadowOf(from).nextStartedActivity).setup()
    }

    /** Home's bottom bar, More tab. */
    private fun settings(): ActivityController<SettingsActivity> {
        home.get().findViewById<View>(R.id.t_more).performClick()
        return next(home.get())
    }

    /**
     * Runs only tasks already due; it does not advance the clock, unlike idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun root(a: Activity): View = a.window.decorView
    /**
     * The open bottom sheet is taken to be Robolectric's latest dialog, so this must be read after
     * the tap that shows it.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** The first view under [v] whose text or description is [text]. */
    private fun node(v: View, text: String): View? = when {
        (v as? TextView)?.text?.toString() == text || v.contentDescription?.toString() == text -> v
        // Searches depth first and returns the first match in child order.
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { node(v.getChildAt(it), text) }
        else -> null
    }

    private fun fields(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { fields(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps what shows [text]: the view itself or the row that holds it. */
    private fun tap(root: View, text: String) {
        var v = node(root, text) ?: throw AssertionError("nothing shows \"$text\"")
        // Labels are often plain text inside a clickable row, so the walk climbs parents until one
        // takes clicks.
        while (!v.isClickable) v = v.parent as View
        v.performClick(); idle()
    }

    /** Runs the main thread until [done]: PIN checks run on their own thread. */
    private fun waitFor(done: () -> Boolean) {
        // Polls at most 400 times, with about 25 ms of sleep each, so roughly ten seconds plus
        // idling time before it gives up.
        repeat(400) { idle(); if (done()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    @Test fun autolockAfterThirtySecondsRelocksInTheBackground() {
        val s = settings()
        tap(root(s.get()), app.getString(R.string.set_autolock))
        tap(sheet(), app.getString(R.string.lock_30s))
        assertEquals(30_000L, Prefs.lockAfterMs(app))
        // Well past any call another test noted in LockGuard, which keeps the session open while it runs.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // Both Settings and Home go to the background, so no screen of the app is left started.
        s.pause().stop(); home.pause().stop()
        // 31 seconds is one second past the 30 000 ms lock chosen above.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        s.start()
        // Only onStart has run at this point, and it must already have closed the session.
        assertFalse(Session.isOpen())
        // The redirect to the unlock screen is started on resume.
        s.resume(); idle()
        assertEquals(UnlockActivity::class.java.name, shadowOf(s.get()).nextStartedActivity.component!!.className)
    }

    @Test fun changingThePinAsksForTheOldOneAndRefusesAWrongOne() {
        val s = settings().get()
        tap(root(s), app.getString(R.string.set_pin))
        val ask = sheet()
        fields(ask).single().setText("9999"); tap(ask, app.getString(R.string.perm_continue))
        // A wrong PIN keeps the same sheet open and shows the error inside it.
        waitFor { node(ask, app.getString(R.string.pin_wrong)) != null }
        fields(ask).single().setText("1234"); tap(ask, app.getString(R.string.perm_continue))
        // Compares by identity: the old PIN was accepted once a different dialog is the latest.
        waitFor { sheet() !== ask }
        val fresh = sheet()
        // Every field on the new sheet gets the same value, so the new PIN and its confirmation
        // agree.
        fields(fresh).forEach { it.setText("5678") }
        tap(fresh, app.getString(R.string.a14_pin_set))
        assertTrue(PinLock.verify(app, "5678"))
    }

    @Test fun switchingTheThemeStoresAndAppliesIt() {
        val s = settings().get()
        tap(root(s), app.getString(R.string.set_theme))
        tap(sheet(), app.getString(R.string.theme_light))
        assertEquals("light", UiPrefs.theme(app))
        assertEquals(UiModeManager.MODE_NIGHT_NO,
            shadowOf(app.getSystemService(UiModeManager::class.java)).applicationNightMode)
    }

    @Test fun hidingBalancesHidesThemOnHome() {
        // A stored sync with a balance of 12.5 is what Home renders as "12.5 USDC".
        Prefs.setSync(app, "12.5", "0", System.currentTimeMillis() / 1000, Session.address)
        // The pause and resume make Home read the stored values again.
        home.pause().resume(); idle()
        assertNotNull(node(root(home.get()), "12.5 USDC"))
        val s = settings().get()
        tap(root(s), app.getString(R.string.set_hide_bal))
        home.pause().resume(); idle()
        assertNull(node(root(home.get()), "12.5 USDC"))
        // With balances hidden, the amount is replaced by a mask of four bullets.
        assertNotNull(node(root(home.get()), "••••"))
    }

    @Test fun recoveryPhraseShowsAfterThePinAndPassesTheBackupCheck() {
        val s = settings().get()
        tap(root(s), app.getString(R.string.set_phrase))
        val b = next<BackupActivity>(s).get()
        b.findViewById<EditText>(R.id.pin).setText("1234")
        b.findViewById<View>(R.id.reveal).performClick()
        // Revealing waits on the off-thread PIN check before the words show.
        waitFor { b.findViewById<View>(R.id.revealed).visibility == View.VISIBLE }
        assertEquals(12, b.findViewById<GridLayout>(R.id.words).childCount)
        b.findViewById<View>(R.id.checkpaper).performClick(); idle()
        val words = WORDS.split(" ")
        // Each quiz field's hint ends, after its first space, in a 1-based word number. A hint
        // ending in "3" gets words[2].
        for (f in fields(sheet())) f.setText(words[f.hint.toString().substringAfter(' ').toInt() - 1])
        tap(sheet(), app.getString(R.string.chk_quiz_check))
        assertTrue(Prefs.backupDone(app))
        assertTrue(b.isFinishing)
    }

    @Test fun informationScreensShowTheirContent() {
        val s = settings().get()
        tap(root(s), app.getString(R.string.about_title))
        val about = next<AboutActivity>(s).get()
        // Only checks that these two fixed texts appear somewhere on About.
        assertNotNull(node(root(about), "TELRPC 0.9.39 beta"))
        assertNotNull(node(root(about), "60"))
        tap(root(about), app.getString(R.string.verify_title))
        val verify = next<VerifyActivity>(about).get()
        assertTrue(verify.findViewById<TextView>(R.id.lead).text.isNotEmpty())

        // Settings is still open underneath About, so its rows can be tapped directly.
        tap(root(s), app.getString(R.string.set_lines))
        val coverage = next<CoverageActivity>(s).get()
        assertTrue(coverage.findViewById<LinearLayout>(R.id.pools).childCount > 2)

        // Home's "?" on what calls cost opens Help at that question.
        tap(root(home.get()), app.getString(R.string.b14_help_about, app.getString(R.string.h14_help_home_title)))
        tap(sheet(), app.getString(R.string.b14_help_more))
        val help = next<HelpActivity>(home.get()).get()
        // help_k and help_a are parallel arrays: the index of the "cost" key selects the matching
        // answer.
        val k = help.resources.getStringArray(R.array.help_k).indexOf("cost")
        // The answer is visible, which shows Help opened expanded at that question.
        assertTrue(node(root(help), help.resources.getStringArray(R.array.help_a)[k])!!.isShown)
    }

    @Test fun permissionsAskForTheCallsAndTheScreeningRole() {
        // The shadow RoleManager offers no roles by default, so the screening role must be made
        // available before it can be requested.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        // Marking credit as added makes Home offer the call-back test.
        Prefs.setCreditAdded(app, true)
        home.pause().resume(); idle()
        tap(root(home.get()), app.getString(R.string.h14_start_test))
        val p = next<PermissionsActivity>(home.get()).get()
        // The call-back test needs both: each step asks for its own.
        tap(root(p), app.getString(R.string.need_calls))
        tap(root(p), app.getString(R.string.need_next))
        // Only the permission request is recorded; nothing is granted here.
        assertTrue(Manifest.permission.CALL_PHONE in shadowOf(p).lastRequestedPermission.requestedPermissions)
        tap(root(p), app.getString(R.string.b14_need_role))
        tap(root(p), app.getString(R.string.need_next))
        // A sheet is shown before the role request, and its Continue is needed first.
        tap(sheet(), app.getString(R.string.perm_continue))
        assertEquals(RoleManager.ROLE_CALL_SCREENING,
            shadowOf(p).nextStartedActivityForResult.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
    }

    @Test fun refreshingNumbersCallsTheLineAndRefusesAPlanNotSignedByIt() {
        Screens.readyToCall()
        val line = Line { c, n -> ScreeningService.intake(c, n) }
        line.planNumbers["US"] = listOf("+12025550199")
        val s = settings().get()
        // Before the refresh, Settings shows the built-in plan as version 1.
        assertNotNull(node(root(s), app.getString(R.string.dp_version, 1, app.getString(R.string.dp_builtin))))
        tap(root(s), app.getString(R.string.dp_refresh))
        tap(sheet(), app.getString(R.string.dp_go))
        // "94", no call-back number, the country "US" as its character codes, the request token.
        val token = Prefs.dialPlanRequest(app)!!
        // dropLast(5) strips the frame's fixed-length tail, so the remaining body can be compared
        // exactly.
        assertEquals("940" + "8583" + token, line.lastFrame(app)!!.dropLast(5))
        line.answer(app); idle()
        // Signed by the stand-in's own key, not the line's: the pinned key refuses it, nothing changes.
        assertEquals(token, Prefs.dialPlanRequest(app))
        assertEquals(1, DialPlan.heldVersion(app))
        assertFalse("+12025550199" in DialPlan.pool(app, "US"))
        // Both the toast and the "A call back went missing" note report the refused reply.
        assertEquals("Sync by call could not be read. Please tap Sync by call again.", ShadowToast.getTextOfLatestToast())
        assertNotNull(node(root(s), "A call back went missing"))
    }

    @Test fun resetGoesBackToTheBuiltInNumbers() {
        // A plan taken from the line earlier, as the app stores it.
        Prefs.setDialPlan(app, 5, "US", listOf("+12025550199"), null)
        val s = settings().get()
        assertTrue("+12025550199" in DialPlan.pool(app, "US"))
        tap(root(s), app.getString(R.string.dp35_reset))
        tap(sheet(), app.getString(R.string.dp35_reset_go))
        // Resetting returns to the built-in version 1, and the US number stored above is gone from
        // the pool.
        assertEquals(1, DialPlan.heldVersion(app))
        assertFalse("+12025550199" in DialPlan.pool(app, "US"))
        assertNotNull(node(root(s), app.getString(R.string.dp_version, 1, app.getString(R.string.dp_builtin))))
    }

    @Test fun aSyncCodeScannedFromSettingsIsApplied() {
        val s = settings().get()
        tap(root(s), app.getString(R.string.s14_sync))
        tap(sheet(), app.getString(R.string.h14_sync_scan))
        shadowOf(s).receiveResult(shadowOf(s).nextStartedActivity, Activity.RESULT_OK,
            Intent().putExtra("qr", "HLS2:evm:${Session.address}:1:7:30000000000:1000000000"))
        idle()
        // The !! holds because setup opened a session, which has an address.
        assertEquals(7L, Prefs.chainNonce(app, 1, Session.address!!))
    }

    @Test fun phoneAppAndMyNumberOpenFromCalls() {
        // As with the screening role, the dialer role must be made available for the Phone app
        // screen to be offered.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_DIALER)
        val s = settings().get()
        tap(root(s), "Phone app")
        next<PhoneAppActivity>(s)
        tap(root(s), app.getString(R.string.mynum_title))
        fields(sheet()).single().setText("+1 202 555 0188")
        tap(sheet(), app.getString(R.string.save))
        // Spaces and the plus sign are stripped, so "+1 202 555 0188" is stored as the 11 digits
        // 12025550188.
        assertEquals("12025550188", Prefs.savedCallbackNumber(app))
        // Only the last four digits are shown. The other seven become bullets after the plus:
        // "+•••••••0188".
        assertNotNull(node(root(s), "+•••••••0188"))
    }

    @Test fun codesFirstLetsTheScanButtonLeadTheSyncScreens() {
        // Builds a fresh XRP send screen each time, so it reads the current setting. Returns
        // whether the scan button is drawn in Tok.INK.
        fun scanLeads() = Robolectric.buildActivity(XrpSendActivity::class.java, Intent(app, XrpSendActivity::class.java)
            .putExtra("to", "rPT1Sjq2YGrBMTttX4GZHjKu9dyfzbpAYe").putExtra("drops", 1_500_000L)).setup().get()
            .findViewById<Button>(R.id.scanBtn).currentTextColor == Tok.INK
        val s = settings().get()
        // The same row toggles the setting: the first tap turns it on and the second turns it off.
        tap(root(s), app.getString(R.string.c36_setting_t))
        assertTrue(CodesFirst.on(app) && scanLeads())
        tap(root(s), app.getString(R.string.c36_setting_t))
        // Once the setting is off, neither the flag nor the leading scan colour may remain.
        assertFalse(CodesFirst.on(app) || scanLeads())
    }

    @Test fun theUnlockScreenShowsTheHiddenWalletLinkOnlyWhenSwitchedOn() {
        // Built anew on each call, because the unlock screen reads the setting only when it is
        // created.
        fun linkShown() = Robolectric.buildActivity(UnlockActivity::class.java).setup().get()
            .findViewById<View>(R.id.hiddenlink).visibility == View.VISIBLE
        assertFalse(linkShown())
        // The Settings screen is built here only to tap the switch. The stored preference is what
        // the unlock screen reads.
        tap(root(settings().get()), app.getString(R.string.s14_hidden_link))
        assertTrue(linkShown())
    }

    companion object {
        /**
         * Used to restore the wallet in setup, and as the answer key for the backup quiz.
         */
        const val WORDS = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    }
}
