/*
 * Checks the holdings path from Home: stored balances appear on the holdings list, a row opens its
 * asset page, Manage hides an asset from Home, and Add token rejects a malformed contract before
 * saving a good one. A second test scans balance codes on Cardano's balance screen and checks that
 * HoldingsActivity shows the decoded amounts once Home is paused and resumed. Balances go in
 * through Prefs under Accounts.key, and the screens read them back from there.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import network.minutes.hardline.hlp.BalanceFrame
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.CustomTokens
import network.minutes.hardline.store.Prefs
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HoldingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun holdingsAnAssetPageHidingAnAssetAndAddingAToken() {
        Accounts.open(app, "abandon ".repeat(11) + "about", "")
        val now = System.currentTimeMillis() / 1000
        // Balances are stored under the wallet's key for each asset and network pair, stamped with
        // the current time in seconds.
        Prefs.setEchoBalance(app, Accounts.key(app, "ETH|Ethereum"), "1.5", now)
        Prefs.setEchoBalance(app, Accounts.key(app, "USDC|Base"), "20", now)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("See all")
        val hold = home.follow<HoldingsActivity>()
        assertTrue(hold.window.decorView.texts().contains("20 USDC"))
        hold.tap("1.5 ETH")
        val asset = hold.follow<AssetActivity>()
        assertTrue(asset.window.decorView.texts().contains("Your ETH address"))

        // Manage is tapped on Home, and the hide below is checked on Home's own list.
        home.tap("Manage")
        top().find("Show USD Coin")!!.performClick()
        // The sheet is dismissed and the looper drained so Home redraws without USDC.
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertFalse(home.window.decorView.texts().contains("20 USDC"))

        home.tap("Add token")
        val contract = top().find("Contract address (0x…)") as EditText
        // "0x1234" is too short for a contract address, so the sheet stays open with an error and
        // nothing is saved.
        contract.setText("0x1234")
        (top().find("Symbol, like USDT") as EditText).setText("TKN")
        home.tap("Add token", sheet = true)
        assertTrue(top().texts().contains("isn't a contract address"))
        contract.setText("0x1f9840a85d5af5bf1d1762f925bdaddc4201f985")
        home.tap("Add token", sheet = true)
        // Only the second, well-formed address is saved, as one TKN entry on chain id 1.
        assertEquals(listOf("TKN" to 1L), CustomTokens.list(app).map { it.symbol to it.chainId })
    }

    @Test fun adaAndNightBalanceCodesScannedOnTheBalanceScreenLandInHoldings() {
        Screens.readyToCall()
        // The controller is kept so Home can be paused and resumed after the scans.
        val back = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = back.get()
        home.tap("Cardano")
        val asset = home.follow<AssetActivity>()
        asset.tap("Read balance")
        val bal = asset.follow<BalanceActivity>()
        // The codes the balance page shows for this wallet's own addresses: HLS2:<tag>:<address>:bal:<amount>:<unix s>.
        fun own(k: String) = ReceiveCatalog.entries(app).first { BalanceFrame.assetKey(it) == k }.addr(app)
        // Sixty seconds back keeps the code's time recent and not in the future.
        val at = System.currentTimeMillis() / 1000 - 60
        // With six decimals, 2,500,000 reads as 2.5 ADA and 1,500,000 as 1.5 NIGHT.
        for (code in listOf("HLS2:ada:${own("ADA|Cardano")}:bal:2500000:$at", "HLS2:mn:${own("NIGHT|Midnight")}:bal:1500000:$at")) {
            bal.tap("Scan the code the page shows")
            // Each tap starts one scan, and each result is answered to the intent just taken from
            // the queue.
            val scan = shadowOf(bal).nextStartedActivityForResult
            shadowOf(bal).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("qr", code))
        }
        // Pausing and resuming makes Home read the scanned balances before the holdings list is
        // opened.
        back.pause().resume()
        home.tap("See all")
        val shown = home.follow<HoldingsActivity>().window.decorView.texts()
        assertTrue(shown, shown.contains("2.5 ADA") && shown.contains("1.5 NIGHT"))
    }
}
