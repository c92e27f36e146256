/*
 * Checks that the receive screen shows this wallet's address and QR code for the selected coin,
 * and that an amount request copied to the clipboard parses back through PaymentUri with the same
 * family, payee and amount. ask runs the request sheet and returns the parsed request; the tests
 * switch coins through the picker sheet. A second test checks the notes shown for a receive-only
 * coin and for Tron, and that the Tron note goes once the grid caps gain 0x100.
 */
package network.minutes.hardline.ui

import android.content.ClipboardManager
import android.widget.EditText
import android.widget.ImageView
import java.math.BigDecimal
import java.math.BigInteger
import network.minutes.hardline.hlp.PaymentUri
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.Screens.find
import network.minutes.hardline.ui.Screens.follow
import network.minutes.hardline.ui.Screens.tap
import network.minutes.hardline.ui.Screens.texts
import network.minutes.hardline.ui.Screens.top
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReceiveActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Asks for [amount] on the receive screen and reads back the request it copies. */
    private fun ReceiveActivity.ask(amount: String): PaymentUri.Request {
        // The amount is typed on the sheet, and its hint is matched by part, since it goes on to
        // name the coin.
        tap("Ask for an amount")
        (top().find("Amount in", part = true) as EditText).setText(amount)
        tap("Make request", sheet = true)
        // A drawable on the code view shows a QR image was actually made for the request.
        assertNotNull((window.decorView.find("Payment request code") as ImageView).drawable)
        tap("Copy request")
        // The request is read back from the clipboard, the same text a send screen would parse.
        return PaymentUri.parse(app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test fun receiveBtcAndEthShowsTheAddressAndARequestTheSendScreenReadsBack() {
        Accounts.open(app, "abandon ".repeat(11) + "about", "")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("Receive")
        val rx = home.follow<ReceiveActivity>()
        val btc = "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu"
        assertNotNull((rx.window.decorView.find("Your BTC address on Bitcoin") as ImageView).drawable)
        // The address is shown in groups split by thin or plain spaces, so both are stripped
        // before matching.
        assertTrue(rx.window.decorView.texts().replace("\u2009", "").replace(" ", "").contains(btc))
        val b = rx.ask("0.015")
        // amountIn(8) gives the amount at eight decimals, so 0.015 comes back as 0.015.
        assertEquals(listOf("btc", btc, BigDecimal("0.015")), listOf(b.family, b.payee, b.amountIn(8)))

        rx.tap("Show the address only")
        // Picker rows are labelled by coin and network, then "Change", and the label follows the
        // current choice.
        rx.tap("Bitcoin, Bitcoin. Change")
        rx.tap("Ethereum · ETH", sheet = true)
        val eth = "0x9858effd232b4033e47d90003d41ec34ecaeda94"
        assertTrue(rx.window.decorView.texts().replace("\u2009", "").replace(" ", "").contains(eth))
        val e = rx.ask("0.25")
        // 0.25 at 18 decimals is 250,000,000,000,000,000 base units; the payee is lowercased
        // because it may come back checksummed.
        assertEquals(listOf("evm", eth, 1L, BigInteger("250000000000000000")), listOf(e.family, e.payee.lowercase(), e.chainId, e.amountBase))
    }

    @Test fun receiveOnlyCoinsAndTronSayWhatTheLineCantCarryYet() {
        Accounts.open(app, "abandon ".repeat(11) + "about", "")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("Receive")
        val rx = home.follow<ReceiveActivity>()
        rx.tap("Bitcoin, Bitcoin. Change")
        rx.tap("Cosmos · ATOM", sheet = true)
        assertTrue(rx.window.decorView.texts().contains("Receive only, for now"))
        rx.tap("Cosmos, Cosmos Hub. Change")
        rx.tap("Tron · TRX", sheet = true)
        assertTrue(rx.window.decorView.texts().contains("Tron tokens don't show here yet"))
        // Once the line's caps say Tron tokens are carried, the note goes.
        Prefs.setGridCaps(app, Prefs.gridCaps(app) or 0x100)
        // The note is drawn when a coin is chosen, so Tron is picked again for the screen to read
        // the new caps.
        rx.tap("Tron, Tron. Change")
        rx.tap("Tron · TRX", sheet = true)
        // A partial check, so any text mentioning Tron tokens fails it.
        assertTrue(!rx.window.decorView.texts().contains("Tron tokens"))
    }
}
