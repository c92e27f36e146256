/*
 * Drives LedgerSigner against a LedgerDevice seeded like the other hardware tests, whose open app
 * and locked state the tests switch. One test reads the EVM account and signs the shared ETH send,
 * then opens the Bitcoin app for the shared BTC account and send. The other test checks that
 * HwFailure tells a wrong app from a locked device.
 */
package network.minutes.hardline.hw.ledger

import network.minutes.hardline.hw.DeviceKeys
import network.minutes.hardline.hw.HwFailure
import network.minutes.hardline.hw.HwSends
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwPaths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LedgerSignerTest {
    private val device = LedgerDevice(HwSends.seed)
    private val signer = LedgerSigner(device, "Ledger Nano X")
    private val evmPath = HwPaths.account(HwChain.EVM, 0)

    @Test fun readsAccountsAndSignsEthAndBtcSends() {
        val evm = signer.getAccounts(HwChain.EVM, listOf(evmPath)).single()
        HwSends.assertEthFrom(evm, signer.sign(HwChain.EVM, HwSends.eth, evmPath))

        // The BTC calls need the Bitcoin app open; the EVM calls above ran with the device's
        // initial app.
        device.app = "Bitcoin"
        HwSends.assertBtcAccountAndSend(signer, DeviceKeys(HwSends.seed))
    }

    @Test fun lockedOrWrongAppSaysWhich() {
        device.app = "Bitcoin"
        // With Bitcoin open, an EVM request must fail as WRONG_APP.
        val wrongApp = assertThrows(HardwareWalletException::class.java) { signer.getAccounts(HwChain.EVM, listOf(evmPath)) }
        assertEquals(HwFailure.Kind.WRONG_APP, HwFailure.from(wrongApp, vendor = "ledger").kind)
        // The wrong app is still open here, yet the failure must classify as LOCKED.
        device.locked = true
        val locked = assertThrows(HardwareWalletException::class.java) { signer.getAccounts(HwChain.EVM, listOf(evmPath)) }
        assertEquals(HwFailure.Kind.LOCKED, HwFailure.from(locked, vendor = "ledger").kind)
    }
}
