/*
 * Tests a Trezor signer against a simulated device that holds a mnemonic and PIN. The stubbed UI
 * answers the PIN matrix and the passphrase prompt, and records each prompt in `asked` so the
 * order of prompts can be checked. The first test opens the signer and compares its accounts and
 * sends with keys derived from the same mnemonic and passphrase. The second test unplugs the
 * device after opening and expects the failure to be classed as DISCONNECTED.
 */
package network.minutes.hardline.hw.trezor

import network.minutes.hardline.crypto.Bip39
import network.minutes.hardline.hw.DeviceKeys
import network.minutes.hardline.hw.HwFailure
import network.minutes.hardline.hw.HwSends
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwPaths
import network.minutes.hardline.hw.core.HwUi
import network.minutes.hardline.hw.core.PassphraseAnswer
import network.minutes.hardline.hw.core.PinKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TrezorSignerTest {
    private val mnemonic = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    /**
     * The device's PIN must match the digits that requestPinMatrix maps below, or unlocking fails.
     */
    private val device = TrezorDevice(mnemonic, "1357")
    private val path = HwPaths.account(HwChain.BITCOIN, 0)
    private val asked = ArrayList<String>()
    private val ui = object : HwUi {
        // The phone's blank matrix: the user taps where the device shows each digit.
        override fun requestPinMatrix(kind: PinKind) =
            "1357".map { "789456123"[device.matrix.indexOf(it)] }.joinToString("").also { asked += "PIN $kind" }
        // This passphrase must be the one passed to Bip39.seed in the first test, or the derived
        // keys differ.
        override fun requestPassphrase(onDevice: Boolean) = PassphraseAnswer.Typed("lounge").also { asked += "passphrase" }
    }

    @Test fun pinMatrixAndPassphraseThenBtcAccountAndSend() {
        // The expected keys come from the seed of the mnemonic plus "lounge", so the passphrase
        // has to reach the device.
        HwSends.assertBtcAccountAndSend(TrezorSigner.open(device, ui), DeviceKeys(Bip39.seed(mnemonic, "lounge")))
        assertEquals(listOf("PIN CURRENT", "passphrase"), asked)
    }

    @Test fun unpluggedDeviceSaysSo() {
        val signer = TrezorSigner.open(device, ui)
        // The device is unplugged only after open succeeds, so the failure surfaces on the first
        // request.
        device.unplugged = true
        val e = assertThrows(HardwareWalletException::class.java) { signer.getAccounts(HwChain.BITCOIN, listOf(path)) }
        assertEquals(HwFailure.Kind.DISCONNECTED, HwFailure.from(e, vendor = "trezor").kind)
    }
}
