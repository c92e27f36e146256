/*
 * Checks that each wallet's phrase sits in its own numbered slot. Slot 1 is written directly and
 * Wallets.add returns the next id. loadMnemonic follows the active wallet, and deleting a wallet
 * removes its slot.
 */
package network.minutes.hardline.store

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val main = "abandon ".repeat(11) + "about"
    private val savings = "legal winner thank year wave sausage worth useful legal winner thank yellow"

    @Test fun eachWalletKeepsItsPhraseInItsSlotUntilItIsDeleted() {
        val ctx = RuntimeEnvironment.getApplication()
        // Robolectric gives each test a fresh application, so no vault exists yet.
        assertFalse(Vault.exists(ctx))
        // The ceremony writes the first wallet to slot 1; a later one is added beside it.
        Vault.saveMnemonicTo(ctx, 1, main)
        val second = Wallets.add(ctx, savings, "Savings")
        assertTrue(Vault.exists(ctx))
        assertEquals(listOf(1, second), Wallets.list(ctx).map { it.id })
        assertEquals(main, Vault.loadMnemonic(ctx))

        Wallets.setActive(ctx, second)
        assertEquals(savings, Vault.loadMnemonic(ctx))

        assertTrue(Wallets.delete(ctx, second))
        assertFalse(Vault.slotExists(ctx, second))
        assertEquals(listOf(1), Wallets.list(ctx).map { it.id })
        // After the active wallet is deleted, loading falls back to the phrase in slot 1.
        assertEquals(main, Vault.loadMnemonic(ctx))
    }
}
