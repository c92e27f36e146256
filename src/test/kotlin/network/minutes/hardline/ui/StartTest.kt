/*
 * Walks the app's start through Robolectric: LaunchActivity hands off to the ceremony or unlock
 * screen, and each screen started next is built from its recorded intent and tracked. Create and
 * restore both end in pinToHome, which sets the PIN, skips onboarding and lands on Home. The later
 * tests then relaunch, unlock, open a passphrase wallet or add and switch wallets. PIN checks post
 * their result from another thread, so settle polls the looper until the expected text or finish
 * appears. Addresses derived from PHRASE are compared against fixed expected values.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The start, from LaunchActivity to Home. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * ETH and BTC are the addresses expected from PHRASE at index 0. Tests compare them in
     * lowercase.
     */
    companion object {
        const val PHRASE = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
        const val ETH = "0x9858effd232b4033e47d90003d41ec34ecaeda94"
        const val BTC = "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu"
    }

    /**
     * Every controller opened through open is kept here so leaveApp can background them all.
     */
    private val shown = ArrayList<ActivityController<out Activity>>()
    private fun <T : Activity> open(cls: Class<T>, i: Intent? = null): T =
        Robolectric.buildActivity(cls, i).setup().also { shown += it }.get()
    /** Every screen shown so far goes to the background, as when the user leaves the app. */
    private fun leaveApp() = shown.forEach { c -> if (!c.get().isDestroyed) c.pause().stop() }
    @Suppress("UNCHECKED_CAST")
    private fun follow(a: Activity): Activity = shadowOf(a).nextStartedActivity.let {
        // Builds the activity the screen started last, from its own intent, so that intent's
        // extras reach the new screen.
        open(Class.forName(it.component!!.className) as Class<Activity>, it)
    }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /** The PIN check runs off the main thread: waits for what it posts back. */
    private fun settle(done: () -> Boolean) {
        // The deadline is 20 seconds. On timeout it returns quietly, and the caller's assertion
        // reports the failure.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
    }
    /** Taps the view showing [label] (or its nearest clickable parent) in [root]. */
    private fun tap(root: View, label: String) {
        // Matches exact text only, depth first. Content descriptions are not searched.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v: View? = find(root) ?: error("no \"$label\" on screen")
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick(); idle()
    }

    /** PIN step, then onboarding (permissions, walkthrough) to Home. */
    private fun pinToHome(cer: Activity, pin: String = "1234"): Activity {
        // Both PIN fields get the same value, so the PIN is accepted before sealing.
        type(cer, R.id.pin1, pin); type(cer, R.id.pin2, pin); click(cer, R.id.setpin)
        click(cer, R.id.sealplain)
        val perms = follow(cer)
        // Backing out of the permissions screen leaves the permissions ungranted and moves on to
        // the walkthrough.
        perms.onBackPressed()
        val walk = follow(perms)
        click(walk, R.id.skip)
        return follow(walk).also { assertTrue(it is HomeActivity) }
    }

    private fun restore(cer: Activity, phrase: String) {
        val grid = cer.findViewById<GridLayout>(R.id.restoregrid)
        // The grid's children are the word fields in phrase order, so word i goes into child i.
        phrase.split(" ").forEachIndexed { i, w -> (grid.getChildAt(i) as EditText).setText(w) }
        click(cer, R.id.dorestore)
    }

    private fun restoredHome(): Activity {
        val cer = follow(open(LaunchActivity::class.java))
        click(cer, R.id.chooserestore)
        restore(cer, PHRASE)
        return pinToHome(cer)
    }

    /**
     * Letters and digits are kept, so an address shown in spaced groups reads as one string. The
     * first text starting "bc1" for BTC, or "0x" otherwise, is taken and lowercased.
     */
    private fun receiveAddress(ticker: String, network: String): String = open(ReceiveActivity::class.java,
        Intent().putExtra("coinTicker", ticker).putExtra("coinNetwork", network)).window.decorView.let { root ->
        fun all(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.text?.filter { it.isLetterOrDigit() }?.toString())
        all(root).first { it.startsWith(if (ticker == "BTC") "bc1" else "0x") }.lowercase()
    }

    @Test fun firstLaunchCreatesAWalletPassesTheQuizSetsAPinAndReachesHome() {
        val cer = follow(open(LaunchActivity::class.java))
        assertTrue(cer is CeremonyActivity)
        click(cer, R.id.createnew); click(cer, R.id.generate)
        val grid = cer.findViewById<GridLayout>(R.id.words)
        // Each cell's text is trimmed and its last space-separated token taken as the word.
        val words = (0 until grid.childCount).map { (grid.getChildAt(it) as TextView).text.trim().split(" ").last() }
        assertEquals(12, words.size)
        click(cer, R.id.next)
        // Each quiz label ends in a 1-based word number, used below to pick words[n - 1].
        val asked = listOf(R.id.q1l, R.id.q2l, R.id.q3l, R.id.q4l).map { text(cer, it).split(" ").last().toInt() }
        listOf(R.id.q1, R.id.q2, R.id.q3, R.id.q4).forEachIndexed { i, q -> type(cer, q, words[asked[i] - 1]) }
        // Only the second answer is made wrong, so the message must name that word's position,
        // asked[1].
        type(cer, R.id.q2, "wrongword")
        click(cer, R.id.done)
        assertEquals(cer.getString(R.string.a14_quiz_wrong_one, asked[1]), text(cer, R.id.quizmsg))
        type(cer, R.id.q2, words[asked[1] - 1]); click(cer, R.id.done)
        // Mismatched PINs keep the ceremony on the PIN step and show a message.
        type(cer, R.id.pin1, "1234"); type(cer, R.id.pin2, "4321"); click(cer, R.id.setpin)
        assertEquals(cer.getString(R.string.a14_pin_mismatch), text(cer, R.id.pinsetmsg))
        val home = pinToHome(cer)
        val shown = home.findViewById<View>(R.id.homeBody).let { body ->
            fun all(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) }
                else listOfNotNull((v as? TextView)?.text?.toString())
            all(body)
        }
        assertTrue(shown.containsAll(listOf("Bitcoin", "BTC", "Ethereum", "ETH")))
    }

    @Test fun aRestoredPhraseGivesItsOwnReceiveAddresses() {
        restoredHome()
        assertEquals(ETH, receiveAddress("ETH", "Ethereum"))
        assertEquals(BTC, receiveAddress("BTC", "Bitcoin"))
    }

    @Test fun relaunchAsksThePinAndCountsDownWrongOnes() {
        restoredHome()
        // Clearing the session makes LaunchActivity route to unlock instead of Home.
        Session.clear()
        val unlock = follow(open(LaunchActivity::class.java))
        assertTrue(unlock is UnlockActivity)
        type(unlock, R.id.pin, "9999"); click(unlock, R.id.pinopen)
        settle { text(unlock, R.id.pinmsg).isNotEmpty() }
        // The first wrong PIN leaves four tries.
        assertEquals(unlock.resources.getQuantityString(R.plurals.pin_wrong_left, 4, 4), text(unlock, R.id.pinmsg))
        assertTrue(!Session.isOpen())
        // A phone counts its boots: the wait then runs on the uptime clock.
        Settings.Global.putInt(unlock.contentResolver, Settings.Global.BOOT_COUNT, 1)
        // The next three wrong PINs count down 3, 2 and 1, and the fourth starts a 30-second wait.
        for (m in listOf("3 tries", "2 tries", "1 try", "Try again in 0:30")) {
            type(unlock, R.id.pin, "9999"); click(unlock, R.id.pinopen)
            settle { text(unlock, R.id.pinmsg).contains(m) }
            assertTrue(text(unlock, R.id.pinmsg), text(unlock, R.id.pinmsg).contains(m))
        }
        // The looper's clock runs past the 30-second wait, and the message is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("", text(unlock, R.id.pinmsg))
        type(unlock, R.id.pin, "1234"); click(unlock, R.id.pinopen)
        settle { unlock.isFinishing }
        assertTrue(follow(unlock) is HomeActivity)
        assertEquals(ETH, Session.address)
    }

    @Test fun aPassphraseOpensTheHiddenWalletAndABackgroundedAppLocksAgain() {
        // The unlock screen offers the hidden wallet once it is switched on in Settings.
        Prefs.setHiddenLink(restoredHome(), true)
        Session.clear()
        val unlock = open(UnlockActivity::class.java)
        click(unlock, R.id.hiddenlink)
        // The same PIN with a passphrase opens a hidden wallet whose address differs from ETH.
        type(unlock, R.id.pass, "secret"); type(unlock, R.id.pin, "1234"); click(unlock, R.id.passopen)
        settle { unlock.isFinishing }
        assertTrue(Session.hidden)
        assertNotEquals(ETH, Session.address)

        // Tracked so leaveApp backgrounds this Home along with every earlier screen.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().also { shown += it }
        leaveApp()
        // Twenty minutes pass on the looper's clock while nothing is in the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20))
        // Coming back to Home must find the session closed and start the unlock screen.
        home.restart().start().resume()
        assertTrue(!Session.isOpen())
        val again = shadowOf(home.get()).nextStartedActivity
        assertEquals(UnlockActivity::class.java.name, again.component!!.className)
    }

    /** Home's wallet sheet -> add -> [choice] (create or restore): the ceremony it opens. */
    private fun addWallet(home: Activity, choice: Int): Activity {
        // The wallet sheet, and then the add sheet, are each read as the latest dialog.
        click(home, R.id.walletPick)
        tap(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.wallet_add))
        tap(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(choice))
        return follow(home)
    }

    @Test fun aSecondWalletIsAddedFromTheAccountSheetAndTheTwoSwitch() {
        val home = restoredHome()
        val cer = addWallet(home, R.string.choose_restore)
        // Restoring behind the passphrase "orchid" gives a hidden wallet with its own address.
        click(cer, R.id.restorehidden); type(cer, R.id.restorepass, "orchid")
        restore(cer, "legal winner thank year wave sausage worth useful legal winner thank yellow")
        val second = Session.address
        assertNotEquals(ETH, second)
        // A restored phrase counts as backed up.
        assertTrue(Session.hidden && Prefs.backupDone(cer))
        assertTrue(follow(cer) is HomeActivity)

        click(home, R.id.walletPick)
        // Choosing "Main wallet" from the sheet switches back to the first wallet's address.
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Main wallet")
        assertEquals(ETH, Session.address)
    }

    @Test fun aWalletAddedWithItsWordsSkippedIsTheOneMarkedSkipped() {
        val home = restoredHome()
        val cer = addWallet(home, R.string.choose_create)
        // Skipping the words asks for confirmation in a dialog before the ceremony moves on.
        click(cer, R.id.generate); click(cer, R.id.wordslater)
        tap(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.a14_skip_yes))
        assertTrue(follow(cer) is HomeActivity && Prefs.backupSkipped(cer))
        click(home, R.id.walletPick)
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Main wallet")
        // The skipped flag belongs to the added wallet: after switching back to the main wallet it
        // reads false.
        assertTrue(!Prefs.backupSkipped(home))
    }
}
