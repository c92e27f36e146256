package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.math.BigDecimal
import java.time.Duration
import network.minutes.hardline.R
import network.minutes.hardline.batch.UtxoOwn
import network.minutes.hardline.crypto.Btc
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.hlp.Bch
import network.minutes.hardline.hlp.EvmReplace
import network.minutes.hardline.hlp.FlashCliCodec
import network.minutes.hardline.hlp.GridCaps
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.line.Line
import network.minutes.hardline.store.AddressBook
import network.minutes.hardline.store.History
import network.minutes.hardline.store.OwnCoins
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.RbfBook
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.Screens.on
import network.minutes.hardline.ui.Screens.tapShown
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sends by call from the send screen, answered by the line's stand-in. */
@RunWith(RobolectricTestRunner::class)
class SendTest {
    private val app = RuntimeEnvironment.getApplication()
    private val line = Line { c, n -> ScreeningService.intake(c, n) }
    private val me = "0x9858effd232b4033e47d90003d41ec34ecaeda94"
    private val payee = "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed"
    private val seed get() = Session.seed!!

    @Before fun wallet() = Screens.readyToCall()

    private fun idle(secs: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs))
    private fun texts(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString("|") { texts(v.getChildAt(it)) }
        else if (v.isShown) (v as? TextView)?.text?.toString() ?: "" else ""
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> follow(a: Activity): T = shadowOf(a).nextStartedActivity.let {
        Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<T>, it).setup().get()
    }
    private fun sendScreen(symbol: String, network: String): SendActivity = Robolectric.buildActivity(SendActivity::class.java,
        Intent().putExtra("symbol", symbol).putExtra("network", network)).setup().get()
    /** The frame of the last call without '*', its CRC and '#'; the signed bytes it carries. */
    private fun signed(): ByteArray = FlashCliCodec.digitsToBytes(line.lastFrame(app)!!.dropLast(5).substring(4))

    /** Syncs the chain by call, types the payee and, on the keypad, the amount, and holds to place the call. */
    private fun evmSend(symbol: String, network: String, keys: String): SendActivity {
        val send = sendScreen(symbol, network)
        send.findViewById<View>(R.id.syncBtn).performClick(); idle()
        line.answer(app); idle(1)
        send.findViewById<EditText>(R.id.payee).setText(payee); idle()
        tapShown(send, "Continue")
        keys.forEach { tapShown(send, "$it") }
        send.findViewById<View>(R.id.dial).performClick(); idle()
        tapShown(send, "Hold to place call"); idle(5)
        return send
    }

    @Test fun ethSendIsSignedCarriedByTheCallAndIncluded() {
        // The balance read by call is lower than the send: the review says so.
        line.balances[me] = BigDecimal("0.005")
        Robolectric.buildActivity(BalanceActivity::class.java, Intent().putExtra("coinTicker", "ETH")
            .putExtra("coinNetwork", "Ethereum")).setup().get().findViewById<View>(R.id.phoneBtn).performClick()
        line.answer(app); idle(1)
        val send = sendScreen("ETH", "Ethereum")
        send.findViewById<View>(R.id.syncBtn).performClick(); idle()
        assertTrue(line.lastFrame(app)!!.startsWith("96"))
        line.answer(app); idle(1)
        // A payee whose checksum is wrong can't go on.
        send.findViewById<EditText>(R.id.payee).setText(payee.dropLast(1) + "D"); idle()
        assertFalse(send.findViewById<View>(R.id.toAmount).isEnabled)
        send.findViewById<EditText>(R.id.payee).setText(payee); idle()
        tapShown(send, "Continue")
        "0.01".forEach { tapShown(send, "$it") }
        send.findViewById<View>(R.id.dial).performClick(); idle()
        assertTrue(texts(on(send)).contains("Short by 0.005105 ETH"))
        tapShown(send, "Hold to place call"); idle(5)
        // The call carries the signed EIP-1559 transaction for chain 1, paying 0.01 ETH.
        val raw = signed()
        assertEquals(2, raw[0].toInt())
        assertTrue(Hlp.toHex(raw).contains(payee.drop(2).lowercase() + "872386f26fc10000"))
        assertEquals(FlashCliCodec.CONFIRM_MARKER + "1", line.answer(app)!!.take(5)); idle(2)
        assertEquals("Sent", send.findViewById<TextView>(R.id.callTitle).text.toString())
        val listed = History.snapshot(app).let { it.getJSONObject(it.length() - 1) }
        assertEquals("0.01 ETH" to "included", listed.getString("amount") to listed.getString("status"))
        // Synced again by call after that inclusion, the next send takes the next nonce, and is included too.
        evmSend("ETH", "Ethereum", "0.01")
        assertEquals(EvmReplace.decode(raw)!!.nonce + 1, EvmReplace.decode(signed())!!.nonce)
        assertEquals(FlashCliCodec.CONFIRM_MARKER + "1", line.answer(app)!!.take(5))
    }

    @Test fun usdcOnBaseIsATokenTransferOnTheSecondChain() {
        val send = evmSend("USDC", "Base", "5")
        val raw = Hlp.toHex(signed())
        // Chain 8453 (0x2105), the USDC contract, transfer(payee, 5 000 000).
        assertTrue(raw.startsWith("0x02") && raw.contains("822105"))
        assertTrue(raw.contains("833589fcd6edb6e08f4c7c32d4f71b54bda02913"))
        assertTrue(raw.contains("a9059cbb" + "0".repeat(24) + payee.drop(2).lowercase() + "%064x".format(5_000_000)))
        line.answer(app); idle(2)
        assertEquals("Sent", send.findViewById<TextView>(R.id.callTitle).text.toString())
        // The payee is new: the screen offers to keep it, and keeping it asks a name.
        send.findViewById<View>(R.id.callSave).performClick(); idle()
        tapShown(send, "Save")
        assertTrue(AddressBook.has(app, payee, "evm") && !send.isFinishing)
    }

    /** A send on a UTXO chain: the send screen hands over, the chain's screen syncs the coins by call and places the spend. */
    private fun utxoSend(send: SendActivity, payee: String?, amount: String?): Activity {
        payee?.let { send.findViewById<EditText>(R.id.payee).setText(it); idle() }
        tapShown(send, "Continue")
        amount?.let { send.findViewById<EditText>(R.id.amount).setText(it) }
        send.findViewById<View>(R.id.dial).performClick(); idle()
        val chain = follow<Activity>(send)
        chain.findViewById<View>(R.id.callSyncBtn).performClick(); idle()
        line.answer(app); idle(2)
        tapShown(chain, "Hold to place call"); idle(5)
        return chain
    }

    @Test fun btcLtcDogeAndBchSpendTheSyncedCoins() {
        val btc = Btc.bitcoin(seed); val ltc = Btc.litecoin(seed)
        val doge = UtxoOwn.of("doge", seed).addr; val bch = Bch.address(seed, 0)
        // Dogecoin's coin comes with the transaction that paid it, which the app checks.
        val paid = BtcTx.buildAndSign(BtcTx.Coin.DOGECOIN, listOf(BtcTx.Utxo("bb".repeat(32), 0, 600_000_000L,
            BtcTx.addressToScriptPubKey(BtcTx.Coin.DOGECOIN, doge), UtxoOwn.of("doge", seed).key)), doge, 500_000_000L, 1_000_000L, doge)
        line.coins[btc] = listOf(Line.Coin("aa".repeat(32), 0, 200_000L))
        line.coins[ltc] = listOf(Line.Coin("cc".repeat(32), 1, 300_000L))
        line.coins[doge] = listOf(Line.Coin(paid.txid, 0, 500_000_000L, paid.rawHex))
        line.coins[bch] = listOf(Line.Coin("dd".repeat(32), 2, 400_000L))
        // The line's dial plan says it takes Bitcoin Cash.
        Prefs.setGridCaps(app, GridCaps.BASELINE or GridCaps.BCH_V1)
        // Bitcoin's payee and amount come from a scanned payment code.
        val send = sendScreen("BTC", "Bitcoin")
        send.findViewById<View>(R.id.scanPayee).performClick()
        shadowOf(send).receiveResult(shadowOf(send).nextStartedActivity, Activity.RESULT_OK,
            Intent().putExtra("qr", "bitcoin:${Btc.bitcoin(seed, 1)}?amount=0.001"))
        assertEquals("0.001", send.findViewById<EditText>(R.id.amount).text.toString())
        for ((chain, code, go) in listOf(
            Triple("btc", "01", { utxoSend(send, null, null) }),
            Triple("ltc", "13", { utxoSend(sendScreen("LTC", "Litecoin"), Btc.litecoin(seed, 1), "0.001") }),
            Triple("doge", "14", { utxoSend(sendScreen("DOGE", "Dogecoin"), UtxoOwn.of("doge", seed, 1).addr, "2") }),
            Triple("bch", "15", { utxoSend(sendScreen("BCH", "Bitcoin Cash"), Bch.address(seed, 1), "0.001") }),
        )) {
            go()
            // The call carries a signed spend on that chain, and the coin it spent is dropped from those the app keeps.
            assertEquals(chain, code, line.lastFrame(app)!!.substring(2, 4))
            val own = line.coins.keys.first { OwnCoins.book(app, chain, it) != null }
            assertEquals(chain, 0, OwnCoins.book(app, chain, own)!!.coins.size)
            // The line includes it under the chain's own txid.
            line.answer(app); idle(2)
            assertEquals(chain, "included", History.snapshot(app).let { it.getJSONObject(it.length() - 1) }.getString("status"))
        }
        assertEquals(4, History.snapshot(app).let { a -> (0 until a.length()).count { a.getJSONObject(it).optString("type") == "send" } })
    }

    @Test fun btcAndEthSendsAreSpedUpFromHistory() {
        line.coins[Btc.bitcoin(seed)] = listOf(Line.Coin("aa".repeat(32), 0, 200_000L))
        utxoSend(sendScreen("BTC", "Bitcoin"), Btc.bitcoin(seed, 1), "0.001")
        val btcTxid = History.snapshot(app).let { it.getJSONObject(it.length() - 1) }.getString("txid")
        evmSend("ETH", "Ethereum", "0.01")
        // The ETH send went out six minutes ago, when a replacement is first offered.
        val book = JSONArray(Prefs.raw(app).getString("evm_send_book", "[]"))
        book.getJSONObject(0).put("at", book.getJSONObject(0).getLong("at") - 360_000L)
        Prefs.raw(app).edit().putString("evm_send_book", book.toString()).apply()

        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        tapShown(history, "Sent BTC"); tapShown(history, "Speed up")
        val su = follow<SpeedUpActivity>(history)
        tapShown(su, "Review the speed-up"); tapShown(su, "Hold to place call"); idle(1)
        // The replacement spends the same coin to the same payee at a higher fee, and the old send is marked replaced.
        val bump = RbfBook.get(app, btcTxid)!!.replacedBy!!
        assertTrue(RbfBook.get(app, bump)!!.original.fee > RbfBook.get(app, btcTxid)!!.original.fee)
        assertEquals("1001", line.lastFrame(app)!!.take(4))
        assertEquals(FlashCliCodec.CONFIRM_MARKER + "1", line.answer(app)!!.take(5)); idle(2)
        assertEquals("included", History.snapshot(app).let { h -> (0 until h.length()).map { h.getJSONObject(it) } }
            .first { it.optString("txid") == bump }.getString("status"))

        tapShown(history, "Sent ETH"); tapShown(history, "Speed up this payment")
        val evm = follow<EvmSpeedUpActivity>(history)
        tapShown(evm, "Review the speed-up"); tapShown(evm, "Hold to place call"); idle(1)
        // The same nonce slot, signed again with a higher fee cap.
        val raw = Hlp.toHex(signed())
        assertTrue(raw.startsWith("0x02") && raw.contains(payee.drop(2).lowercase() + "872386f26fc10000"))
        assertEquals(FlashCliCodec.CONFIRM_MARKER + "1", line.answer(app)!!.take(5))
    }
}
