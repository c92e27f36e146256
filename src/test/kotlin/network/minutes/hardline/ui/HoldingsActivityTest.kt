package network.minutes.hardline.ui

import android.widget.EditText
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HoldingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun holdingsAnAssetPageHidingAnAssetAndAddingAToken() {
        Accounts.open(app, "abandon ".repeat(11) + "about", "")
        val now = System.currentTimeMillis() / 1000
        Prefs.setEchoBalance(app, Accounts.key(app, "ETH|Ethereum"), "1.5", now)
        Prefs.setEchoBalance(app, Accounts.key(app, "USDC|Base"), "20", now)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("See all")
        val hold = home.follow<HoldingsActivity>()
        assertTrue(hold.window.decorView.texts().contains("20 USDC"))
        hold.tap("1.5 ETH")
        val asset = hold.follow<AssetActivity>()
        assertTrue(asset.window.decorView.texts().contains("Your ETH address"))

        home.tap("Manage")
        top().find("Show USD Coin")!!.performClick()
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertFalse(home.window.decorView.texts().contains("20 USDC"))

        home.tap("Add token")
        val contract = top().find("Contract address (0x…)") as EditText
        contract.setText("0x1234")
        (top().find("Symbol, like USDT") as EditText).setText("TKN")
        home.tap("Add token", sheet = true)
        assertTrue(top().texts().contains("isn't a contract address"))
        contract.setText("0x1f9840a85d5af5bf1d1762f925bdaddc4201f985")
        home.tap("Add token", sheet = true)
        assertEquals(listOf("TKN" to 1L), CustomTokens.list(app).map { it.symbol to it.chainId })
    }
}
