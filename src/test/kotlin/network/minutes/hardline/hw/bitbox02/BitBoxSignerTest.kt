/*
 * Opens BitBoxSigner on a BitBoxDevice built from the shared test seed and checks pairing both
 * ways. When the ui accepts, the code it was shown must equal the device's shownCode, and the BTC
 * account and send must pass HwSends' checks. When the ui refuses, open must throw an error that
 * HwFailure classifies as PAIRING_REJECTED.
 */
package network.minutes.hardline.hw.bitbox02

import network.minutes.hardline.hw.DeviceKeys
import network.minutes.hardline.hw.HwFailure
import network.minutes.hardline.hw.HwSends
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwUi
import network.minutes.hardline.hw.core.HwVendor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test

class BitBoxSignerTest {
    private val device = BitBoxDevice(HwSends.seed)
    /**
     * Set only by the ui callback, so it stays null if open never asks to confirm a code.
     */
    private var code: String? = null
    private fun ui(confirm: Boolean) = object : HwUi {
        // Records the shown code, then returns the canned answer; also leaves the Boolean
        // unchanged.
        override fun confirmPairingCode(vendor: HwVendor, code: String) = confirm.also { this@BitBoxSignerTest.code = code }
    }

    @Test fun pairingCodeThenBtcAccountAndSend() {
        val signer = BitBoxSigner.open(device, ui(true))
        assertNotNull(code)
        assertEquals(device.shownCode, code)
        HwSends.assertBtcAccountAndSend(signer, DeviceKeys(HwSends.seed))
    }

    @Test fun refusedPairingSaysSo() {
        val e = assertThrows(HardwareWalletException::class.java) { BitBoxSigner.open(device, ui(false)) }
        assertEquals(HwFailure.Kind.PAIRING_REJECTED, HwFailure.from(e, vendor = "bitbox02").kind)
    }
}
