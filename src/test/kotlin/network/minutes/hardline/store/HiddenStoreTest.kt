package network.minutes.hardline.store

import network.minutes.hardline.ui.ScreeningService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HiddenStoreTest {
    private val phrase = "abandon ".repeat(11) + "about"

    @After fun lock() = Session.clear()

    @Test fun aBalanceReplyThatArrivesWhileTheHiddenWalletIsClosedIsFiledWhenItOpens() {
        val ctx = RuntimeEnvironment.getApplication()
        Vault.saveMnemonicTo(ctx, 1, phrase)

        Accounts.open(ctx, Vault.loadMnemonic(ctx)!!, "hidden words")
        assertTrue(HiddenStore.isOpen())
        Prefs.setPendingBalanceEcho(ctx, "ETH|Ethereum")
        Session.clear()
        assertFalse(HiddenStore.isOpen())

        // The line calls back with the balance (1.25); with no request to file it under, the
        // screening service seals it.
        assertNull(Prefs.pendingBalanceEchoKey(ctx))
        assertTrue(ScreeningService.intake(ctx, "80091125000"))

        // The standard wallet can't read it; the hidden one files it as it opens.
        Accounts.open(ctx, phrase, "")
        assertFalse(HiddenStore.isOpen())
        assertNull(Prefs.echoBalance(ctx, "ETH|Ethereum"))
        Session.clear()
        Accounts.open(ctx, phrase, "hidden words")
        assertEquals("1.25", Prefs.echoBalance(ctx, "ETH|Ethereum"))
        assertNull(Prefs.pendingBalanceEchoKey(ctx))
    }
}
