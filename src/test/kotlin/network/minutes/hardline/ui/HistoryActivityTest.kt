/*
 * Seeds a restored wallet's history with two sends and a balance read, then checks that
 * HistoryActivity lists all three, narrows them by a typed TR reference, opens a row's detail
 * sheet and exports a CSV. The export goes through the create-document picker, whose result is
 * faked with a temp file URI, so the rows read back are exactly what the screen wrote.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import java.io.File
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.History
import network.minutes.hardline.ui.Screens.find
import network.minutes.hardline.ui.Screens.follow
import network.minutes.hardline.ui.Screens.idle
import network.minutes.hardline.ui.Screens.tap
import network.minutes.hardline.ui.Screens.texts
import network.minutes.hardline.ui.Screens.top
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun historyListsSearchesOpensADetailAndExportsMatchingRows() {
        Accounts.open(app, "abandon ".repeat(11) + "about", "")
        val bob = "0x52908400098527886E0F7030069857D2E4169EE7"
        // The fourth argument becomes the TR reference: the 8 on the USDC send is what the search
        // and the export find as TR-8.
        History.addSend(app, bob, "0.01 ETH", 7, "+15550100", "Ethereum", "0x" + "ab".repeat(32))
        History.addSend(app, bob, "5 USDC", 8, "+15550100", "Base", "0x" + "cd".repeat(32))
        History.addBalanceCheck(app, "ETH", "phone")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("History")
        val h = home.follow<HistoryActivity>()
        val shown = h.window.decorView.texts()
        for (row in listOf("Sent ETH", "Sent USDC", "Balance read")) assertTrue(row, shown.contains(row))

        (h.window.decorView.find("Search address, amount, note or TR number") as EditText).setText("TR-8")
        // The search filter runs on the looper, so the list is read only after it drains.
        idle()
        val found = h.window.decorView.texts()
        assertTrue(found.contains("Sent USDC"))
        assertFalse(found.contains("Sent ETH"))
        h.tap("Sent USDC")
        // The detail opens as a sheet, so its text is read from top().
        assertTrue(top().texts().contains("TR-8"))

        h.tap("Export activity")
        h.tap("Choose where to save", sheet = true)
        // The picker is started for a result, so it is taken from the for-result queue, not
        // nextStartedActivity.
        val save = shadowOf(h).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.action)
        val file = File.createTempFile("activity", ".csv")
        shadowOf(h).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val rows = file.readLines()
        assertEquals("date,type,asset,amount,network,to,txid,reference,line,outcome,note", rows[0])
        assertEquals(listOf("send", "USDC", "5", "Base", bob, "0x" + "cd".repeat(32), "TR-8", "+15550100"),
            rows.first { it.contains("USDC") }.split(",").subList(1, 9))
        // A header plus three rows, so the balance read is exported as well as both sends.
        assertEquals(4, rows.size)
    }
}
