/*
 * Drives hardware-wallet signing inside a bottom sheet, from listing the device steps to handing
 * back the signed result. show() builds the step list, then start() picks the air-gapped QR opener
 * or finds and asks permission for a matching USB device. Signing then runs on a worker thread,
 * and its Result is posted back to the UI thread. There it either dismisses the sheet and calls
 * onSigned, or swaps in a failure card via fail(). The worker thread, the UI thread and the
 * dismiss listener share the signer, cancelled and finished fields, which is why those fields are
 * volatile.
 */
package network.minutes.hardline.ui.hw

import android.app.Activity
import android.hardware.usb.UsbDevice
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.HwCopy
import network.minutes.hardline.hw.HwDescriptor
import network.minutes.hardline.hw.HwFailure
import network.minutes.hardline.hw.HwLink
import network.minutes.hardline.hw.HwVendor
import network.minutes.hardline.hw.HwVendors
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.hw.qr.android.AirGapBridge
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.Fx
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

/**
 * The signing sheet for a hardware wallet. It lists the steps to take on the device, runs [job]
 * against an open [HardwareSigner] (over USB, or through the air-gapped QR flow), then hands the
 * result to [onSigned]. Every failure is shown with its own copy and action ([HwCopy] via
 * [HwFailure]).
 */
class HwConfirmSheet<T>(
    private val activity: Activity,
    private val chain: HwChain,
    /** The device to sign with (null = the hardware wallet open in [Session]). */
    descriptor: HwDescriptor?,
    /** The chain-specific signing, run against the open [HardwareSigner]. */
    private val job: (HardwareSigner) -> T,
    /** Called on the UI thread with the signing result. */
    private val onSigned: (T) -> Unit,
) {
    /**
     * Passes a null descriptor, so the primary constructor falls back to the wallet open in
     * Session.
     */
    constructor(
        activity: Activity,
        chain: HwChain,
        job: (HardwareSigner) -> T,
        onSigned: (T) -> Unit,
    ) : this(activity, chain, null, job, onSigned)

    /**
     * Resolved once at construction time; if neither an argument nor Session.hw is present,
     * error() throws IllegalStateException before any view is built.
     */
    private val descriptor: HwDescriptor = descriptor ?: Session.hw ?: error("no hardware wallet open")
    private val dev = HwVendor.label(this.descriptor.vendor)
    private val sh = Sheet(activity, activity.getString(R.string.hw_s_title, dev))
    private lateinit var status: TextView
    /**
     * Set while a signer is open so that cancel() or the dismiss listener can release it from the
     * UI thread while the job is still running.
     */
    @Volatile private var signer: HardwareSigner? = null
    @Volatile private var cancelled = false
    @Volatile private var finished = false

    /**
     * The flag is set first so that a pending permission callback or UI-thread post returns early
     * instead of showing a result on a dismissed sheet.
     */
    private fun cancel() {
        cancelled = true
        signer?.let { HwLink.release(it) }
        sh.dismiss()
    }

    /**
     * Replaces the step list with a banner card, choosing the scan or USB icon by vendor type. The
     * primary button retries, calling render() and then start(), only when its label equals the
     * try-again string; with any other label it just dismisses the sheet.
     */
    private fun fail(f: HwFailure) {
        val line = HwCopy.of(activity, f, descriptor.vendor, true)
        sh.body.removeAllViews(); sh.footer.removeAllViews()
        val (body, safety) = HwCopy.splitSafety(line.body)
        val card = Banner.Card(activity, true)
        card.set(HwCopy.kind(f), line.title, body, safety,
            if (HwVendor.isQr(descriptor.vendor)) R.drawable.ic_scan else R.drawable.ic_usb)
        sh.padded(card, topMargin = 4)
        sh.foot(Kit.primary(activity, line.action) {
            if (line.action == activity.getString(R.string.hw_try_again)) { render(); start() } else sh.dismiss()
        }, top = 20)
        // A separate cancel button is added only when the action offered is a retry.
        if (line.action == activity.getString(R.string.hw_try_again))
            sh.foot(Kit.textButton(activity, activity.getString(R.string.hw_s_cancel), Tok.MUTED) { cancel() }, top = 4, bottomPad = 48)
    }

    /**
     * Rebuilds body and footer from scratch, so it can run again after a failure. For example, a
     * ledger device gets plug, open-app and check-and-approve as steps 1 to 3. A jade device gets
     * its short how-to, then show, check-and-approve and scan as steps 1 to 4.
     */
    private fun render() {
        sh.body.removeAllViews(); sh.footer.removeAllViews()
        val steps = when {
            HwVendor.isQr(descriptor.vendor) -> arrayListOf(
                activity.getString(R.string.hw_s_qr_show, dev),
                activity.getString(R.string.hw_s_check, dev) + " " + activity.getString(R.string.hw_s_approve),
                activity.getString(R.string.hw_s_qr_scan, dev))
            else -> arrayListOf(activity.getString(R.string.hw_s_plug, dev))
        }
        // Inserted at index 0 so the jade hint becomes step 1.
        if (HwVendor.isQr(descriptor.vendor) && descriptor.vendor == "jade") steps.add(0, activity.getString(R.string.hw_q_how_jade_short))
        if (descriptor.vendor == "ledger") steps.add(activity.getString(R.string.hw_s_open_app, HwVendor.ledgerApp(chain)))
        if (!HwVendor.isQr(descriptor.vendor)) steps.add(activity.getString(R.string.hw_s_check, dev) + " " + activity.getString(R.string.hw_s_approve))
        val stepViews = steps.mapIndexed { i, s ->
            Kit.row(activity).apply {
                setPadding(Tok.dp(activity, 20), Tok.dp(activity, 12), Tok.dp(activity, 20), Tok.dp(activity, 12))
                addView(Kit.text(activity, (i + 1).toString(), Tok.Type.BODY_L, Tok.MUTED, mono = true))
                addView(Kit.text(activity, s, Tok.Type.BODY, Tok.TEXT), Kit.weight().apply { leftMargin = Tok.dp(activity, 16) })
            }
        }
        Kit.addGroup(sh.body, Kit.groupList(activity, stepViews, pad = 40), topDp = 4)
        // The change-output note appears only for these four chains.
        if (chain in setOf(HwChain.BTC, HwChain.LTC, HwChain.DOGE, HwChain.BCH)) {
            sh.note(activity.getString(R.string.hw_s_change_note, dev), top = 10)
        }
        // Reassigned on every render, so prompt lines always go to the current status view.
        status = sh.note(activity.getString(R.string.hw_s_waiting, dev), Tok.Type.BODY_S, Tok.MUTED, top = 14)
        sh.foot(Kit.textButton(activity, activity.getString(R.string.hw_s_cancel), Tok.MUTED) { cancel() }, top = 8, bottomPad = 48)
    }

    /**
     * Resets cancelled so a retry from the failure card can proceed; an air-gap opener, when the
     * vendor has one, takes precedence over USB.
     */
    private fun start() {
        cancelled = false
        val airgap = HwVendors.airGapOpener(descriptor.vendor)
        if (airgap != null) { startQr(airgap); return }
        // Takes the first attached USB device whose vendor matches the descriptor; if none is
        // attached, the NOT_FOUND failure is shown.
        val dev = HwLink.find(activity).firstOrNull { HwLink.vendorOf(it) == descriptor.vendor }
        if (dev == null) { fail(HwFailure(HwFailure.Kind.NOT_FOUND)); return }
        HwLink.requestPermission(activity, dev) { granted ->
            if (cancelled) return@requestPermission
            if (!granted) { fail(HwFailure(HwFailure.Kind.PERMISSION)); return@requestPermission }
            // Signing runs on a new thread because opening the device and running the job block
            // until the device answers.
            Thread { runSigning(dev) }.start()
        }
    }

    /** Runs on a worker thread: opens the USB signer, signs, releases it and reports on the UI thread. */
    private fun runSigning(device: UsbDevice) {
        // Any exception is mapped to an HwFailure by HwFailure.from. The finally block releases
        // the signer and clears the field on both success and failure.
        val out: Any = try {
            val prompts = HwPrompts(activity, descriptor.vendor) { line -> if (!cancelled) status.text = line }
            // Stored in the field so a cancel during job() can release the device.
            val s = HwLink.openSigner(activity, device, prompts).also { signer = it }
            Result.success(job(s))
        } catch (e: Exception) { Result.failure<T>(HwFailure.from(e, chain, descriptor.vendor)) }
        finally { signer?.let { HwLink.release(it) }; signer = null }
        // The result is dropped if the user cancelled or the activity is finishing meanwhile.
        activity.runOnUiThread {
            if (cancelled || activity.isFinishing) return@runOnUiThread
            @Suppress("UNCHECKED_CAST")
            val r = out as Result<T>
            // finished is set before dismiss() so the dismiss listener does not treat a successful
            // sign as a cancel.
            r.fold(onSuccess = {
                status.text = activity.getString(R.string.hw_s_signed, dev)
                Fx.confirmTone(); finished = true; sh.dismiss(); onSigned(it)
            }, onFailure = { fail(it as HwFailure) })
        }
    }

    /**
     * Runs the whole QR flow off the UI thread, posting bridge status lines to the UI thread.
     * Failures in opening and failures in the job both map to an HwFailure the same way; the
     * finally block only clears the signer reference.
     */
    private fun startQr(open: (HwDescriptor, AirGapBridge) -> HardwareSigner) {
        Thread {
            val out: Any = try {
                val bridge = HwQrStepActivity.bridge(activity) { line -> activity.runOnUiThread { if (!cancelled) status.text = line } }
                val s = open(descriptor, bridge).also { signer = it }
                try { Result.success(job(s)) } catch (e: Exception) { Result.failure<T>(HwFailure.from(e, chain, descriptor.vendor)) }
            } catch (e: Exception) { Result.failure<T>(HwFailure.from(e, chain, descriptor.vendor)) }
            finally { signer = null }
            activity.runOnUiThread {
                if (cancelled || activity.isFinishing) return@runOnUiThread
                @Suppress("UNCHECKED_CAST")
                val r = out as Result<T>
                r.fold(onSuccess = {
                    status.text = activity.getString(R.string.hw_s_signed, dev)
                    Fx.confirmTone(); finished = true; sh.dismiss(); onSigned(it)
                }, onFailure = { fail(it as HwFailure) })
            }
        }.start()
    }

    /**
     * render() must run before start() because the status field is assigned there and the signing
     * callbacks write to it.
     */
    fun show() {
        render()
        // A dismiss by any route other than success counts as a cancel and releases any open
        // signer.
        sh.onDismiss {
            if (!finished) {
                cancelled = true
                signer?.let { HwLink.release(it) }
            }
        }
        sh.show()
        start()
    }
}
