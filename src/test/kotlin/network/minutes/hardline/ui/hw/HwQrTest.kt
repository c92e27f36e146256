package network.minutes.hardline.ui.hw

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.SurfaceView
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import network.minutes.hardline.R
import network.minutes.hardline.crypto.Sol
import network.minutes.hardline.hw.DeviceKeys
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.HwSends
import network.minutes.hardline.hw.core.AirGapStep
import network.minutes.hardline.hw.core.QrProgress
import network.minutes.hardline.hw.core.QrReceiver
import network.minutes.hardline.hw.qr.AirGapDevice
import network.minutes.hardline.hw.qr.android.CameraQrScanner
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.Screens.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Air-gapped hardware wallets from Home. The device stand-in reads the request the phone shows and
 * answers with its own animated code, which reaches the app through the shadowed camera: each
 * frame, drawn as the camera would see it, goes to the scan screen's preview callback.
 */
@RunWith(RobolectricTestRunner::class)
class HwQrTest {
    private val ui = HwScreens()
    private val app = ui.app
    private val keystone = AirGapDevice(HwSends.seed)

    init {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, false)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * The scan screen the app opened: the device reads its request, if any, and shows its answer
     * to the camera. With [wrongFirst], it first shows its account export instead, which the
     * screen must not take: it reads no part of it and goes on scanning.
     */
    private fun deviceAnswers(wrongFirst: Boolean = false) {
        val scan = ui.next() as HwQrStepActivity
        val step = HwQrStepActivity::class.java.getDeclaredField("step").apply { isAccessible = true }.get(scan) as AirGapStep
        // The phone's request code shows first; the reply is scanned next (the sheet below is the send's).
        if (step.show != null) scan.tap("Next: scan the reply")
        val holder = shadowOf(ui.first(scan.window.decorView, SurfaceView::class.java)!!).fakeSurfaceHolder
        val scanner = holder.callbacks.filterIsInstance<CameraQrScanner>().single()
        scanner.surfaceCreated(holder)
        val camera = AirGapStep(step.vendor, step.purpose, step.chain, step.show, QrReceiver { text ->
            val seen = scanner.codesSeen
            scanner.onPreviewFrame(frame(text), null)
            // The scanner decodes on its own thread; the frame after the decode reaches it.
            for (t in 0 until 200) { if (scanner.codesSeen > seen) break; Thread.sleep(5) }
            Thread.sleep(5)
            ui.settle()
            if (scan.isFinishing) QrProgress.Complete else QrProgress.Ignored
        })
        if (wrongFirst) {
            keystone.answerWithExport = true
            keystone.airGap(camera)
            keystone.answerWithExport = false
            assertTrue(scanner.codesSeen > 0)
            assertFalse(scan.isFinishing || ui.shown(scan).contains("parts read"))
        }
        keystone.airGap(camera)
    }

    /** [text] as a QR code in a 640 x 480 NV21 preview frame (the shadowed camera's size). */
    private fun frame(text: String): ByteArray {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        val f = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) -1 else -128 }
        for (y in 0 until 400) for (x in 0 until 400) if (m.get(x, y)) f[(y + 40) * 640 + x + 120] = 0
        return f
    }

    private companion object { const val H = 0x80000000L }

    @Test fun keystoneConnectsByItsAccountExportAndSignsEthBtcAndSolByQrRefusingAWrongCode() {
        val c = ui.connect(ui.home())
        ui.tap(c, "Keystone 3 Pro")
        ui.tap(c, "Scan")
        deviceAnswers()
        ui.waitFor(c, "Your Keystone shared these addresses")
        val keys = DeviceKeys(HwSends.seed)
        val eth = keys.ethAddress(longArrayOf(44L or H, 60L or H, H, 0, 0))
        assertTrue(ui.shown(c).lowercase().contains(eth))
        assertTrue(ui.shown(c).contains(keys.btcAddress(longArrayOf(84L or H, H, H, 0, 0))))
        assertTrue(ui.shown(c).contains("Solana"))
        ui.tap(c, "Continue")
        ui.type("Keystone")
        ui.tap(c, "Done")
        val home = ui.next()

        // ETH: synced by call; the request shown, the signature scanned, checked, placed by call.
        ui.line.nonces[1L to Session.hw!!.address(HwChain.EVM, 0)!!] = 3L
        val s = ui.sendScreen(home, "Ethereum")
        s.findViewById<View>(R.id.syncBtn).performClick()
        ui.settle()
        ui.line.answer(app)
        ui.enter(s, "0x" + "07".repeat(20), "0.1")
        ui.tap(s, "Confirm on your Keystone")
        deviceAnswers(wrongFirst = true)
        ui.waitForCall(s, 2)
        ui.line.answer(app)
        ui.waitFor(s, "The line broadcast the exact transaction you signed")

        val b = ui.btcSend(home)
        ui.tap(b, "Confirm on your Keystone")
        deviceAnswers()
        ui.waitForCall(b, 4)
        assertEquals("16", ui.line.lastFrame(app)!!.take(2))

        // SOL: the state from the sync code a computer shows, the message signed by QR, placed by call.
        ui.tap(home, "Send")
        val pick = ui.next()
        pick.findViewById<View>(R.id.assetRow).performClick()
        ui.tap(pick, "SOL, Solana")
        ui.enter(pick, "9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDsGYdLVL9zYtAWWM", "0.25")
        val sol = ui.next()
        val own = Session.hw!!.address(HwChain.SOL, 0)!!
        sol.findViewById<View>(R.id.scanBtn).performClick()
        shadowOf(sol).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("qr",
            "HLS2:sol:$own:${Sol.nonceAccountAddress(own)}:GHtXQBsoZHVnNFa9YevAzFr17DJjgHXk3ycTKD5xD3Zi:5000:2000000000:"))
        ui.settle()
        ui.tap(sol, "Confirm on your Keystone")
        deviceAnswers()
        ui.waitForCall(sol, 5)
        // A compact Solana send (activity 5, chain 10).
        assertEquals("1510", ui.line.lastFrame(app)!!.take(4))
    }
}
