package network.minutes.hardline.ui.hw

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.view.View
import java.math.BigDecimal
import network.minutes.hardline.R
import network.minutes.hardline.crypto.Bip39
import network.minutes.hardline.hw.DeviceKeys
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.HwFactory
import network.minutes.hardline.hw.HwSends
import network.minutes.hardline.hw.HwVendors
import network.minutes.hardline.hw.bitbox02.BitBoxDevice
import network.minutes.hardline.hw.bitbox02.BitBoxSigner
import network.minutes.hardline.hw.ledger.LedgerDevice
import network.minutes.hardline.hw.ledger.LedgerSigner
import network.minutes.hardline.hw.trezor.TrezorDevice
import network.minutes.hardline.hw.trezor.TrezorSigner
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Session
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * USB hardware wallets from Home. A device reaches the app as Android shows it (the USB manager's
 * device list and permission); behind it, the vendor's opener (HwVendors.register, as HwFactory
 * does) runs the app's signer over the device stand-in instead of the USB transport.
 */
@RunWith(RobolectricTestRunner::class)
class HwUsbTest {
    private val ui = HwScreens()
    private val app = ui.app
    private val usb = app.getSystemService(UsbManager::class.java)
    private val mnemonic = "abandon ".repeat(11) + "about"
    private val bitbox = BitBoxDevice(HwSends.seed)
    private val trezor = TrezorDevice(mnemonic, "1357")
    private val ledger = LedgerDevice(HwSends.seed)

    init {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        HwVendors.register("ledger") { _, _, ui -> LedgerSigner(ledger, "Ledger Nano X", ui) }
        HwVendors.register("trezor") { _, _, ui -> TrezorSigner.open(trezor, ui) }
        HwVendors.register("bitbox02") { _, _, ui -> BitBoxSigner.open(bitbox, ui, HwFactory.SealedBitBoxStore(app)) }
    }

    /** Plugs in a device with these ids; Android asks the user, who allows it. */
    private fun plug(vendorId: Int, productId: Int): UsbDevice {
        val d = UsbDevice.Builder("/dev/bus/usb/001/00$vendorId", vendorId, productId, 0, 0, 0, "maker", "wallet", "1",
            arrayOf(), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String) = "1" })
        shadowOf(usb).addOrUpdateUsbDevice(d, false)
        return d
    }

    private fun allow(d: UsbDevice) {
        ui.settle()
        usb.grantPermission(d)
        app.sendBroadcast(Intent("network.minutes.hardline.USB_PERMISSION").setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    }

    /** A BTC send from Home, signed on the [device]: the phone checks it and places the [n]th call with it. */
    private fun signsBtc(home: Activity, device: String, n: Int) {
        val btc = ui.btcSend(home)
        ui.tap(btc, "Confirm on your $device")
        ui.waitForCall(btc, n)
        assertEquals("16", ui.line.lastFrame(app)!!.take(2))
        // The line rebuilds it on the coin it holds and includes it under its txid.
        ui.line.answer(app); ui.settle()
        assertEquals("included", History.snapshot(app).let { it.getJSONObject(it.length() - 1) }.getString("status"))
    }

    @Test fun ledgerReadsEvmAndBtcAccountsAndSignsEthAndBtcSends() {
        val d = plug(0x2C97, 0x4011)
        val c = ui.connect(ui.home())
        allow(d)
        ui.waitFor(c, "Networks")
        ledger.app = "Bitcoin"
        val home = ui.addBitcoinAndName(c)
        val keys = DeviceKeys(HwSends.seed)
        val hw = Session.hw!!
        assertEquals(keys.ethAddress(longArrayOf(44L or H, 60L or H, H, 0, 0)), hw.address(HwChain.EVM, 0)!!.lowercase())
        // The device showed the same address for the user to check.
        assertEquals(hw.address(HwChain.EVM, 0)!!.lowercase(), "0x" + ledger.shown!!.lowercase())
        assertEquals(keys.btcAddress(longArrayOf(84L or H, H, H, 0, 0)), hw.address(HwChain.BTC, 0))

        // ETH: synced by call, signed on the Ledger, checked against its address, placed by call.
        ui.line.nonces[1L to hw.address(HwChain.EVM, 0)!!] = 3L
        ledger.app = "Ethereum"
        val eth = ui.sendScreen(home, "Ethereum")
        eth.findViewById<View>(R.id.syncBtn).performClick()
        ui.settle()
        ui.line.answer(app)
        ui.enter(eth, "0x" + "07".repeat(20), "0.1")
        ui.tap(eth, "Confirm on your Ledger")
        ui.waitForCall(eth, 2)
        ui.line.answer(app)
        ui.waitFor(eth, "The line broadcast the exact transaction you signed")

        ledger.app = "Bitcoin"
        signsBtc(home, "Ledger", 4)
    }

    @Test fun trezorAsksPinMatrixAndPassphraseThenSignsBtc() {
        val d = plug(0x1209, 0x53C1)
        val c = ui.connect(ui.home())
        allow(d)
        ui.waitFor(c, "Enter your PIN")
        // The phone's keys are blank: the user taps each where the device's screen shows the digit.
        "1357".forEach { ui.tap(c, "PIN key, position " + "789456123"[trezor.matrix.indexOf(it)]) }
        ui.tap(c, "Continue")
        ui.waitFor(c, "Enter your passphrase")
        ui.type("lounge")
        ui.tap(c, "Continue")
        val home = ui.addBitcoinAndName(c)
        assertEquals(DeviceKeys(Bip39.seed(mnemonic, "lounge")).btcAddress(longArrayOf(84L or H, H, H, 0, 0)),
            Session.hw!!.address(HwChain.BTC, 0))
        signsBtc(home, "Trezor", 2)
    }

    @Test fun bitBoxShowsItsPairingCodeThenSignsBtc() {
        val d = plug(0x03EB, 0x2403)
        val c = ui.connect(ui.home())
        allow(d)
        ui.waitFor(c, "Check the pairing code")
        ui.waitFor(c, bitbox.shownCode!!)
        ui.tap(c, "The codes match")
        val home = ui.addBitcoinAndName(c)
        signsBtc(home, "BitBox02", 2)
    }

    @Test fun lockedRefusedPairingAndUnpluggedGiveTheirMessages() {
        ledger.locked = true
        val l = plug(0x2C97, 0x4011)
        val c = ui.connect(ui.home())
        allow(l)
        ui.waitFor(c, "Your Ledger is locked")

        shadowOf(usb).removeUsbDevice(l)
        val b = plug(0x03EB, 0x2403)
        ui.tap(c, "Try again")
        allow(b)
        ui.waitFor(c, "Check the pairing code")
        ui.tap(c, "They don't match")
        ui.waitFor(c, "BitBox02 not paired")

        shadowOf(usb).removeUsbDevice(b)
        trezor.unplugged = true
        val t = plug(0x1209, 0x53C1)
        ui.tap(c, "Try again")
        allow(t)
        ui.waitFor(c, "Your Trezor was unplugged")
    }

    private companion object { const val H = 0x80000000L }
}
