/*
 * Builds two hardware-wallet sheets for an Activity. checkAddress reads the wallet descriptor and
 * account index from Session, then either shows the stored address for a QR wallet or runs a USB
 * check: find a device of the same vendor, ask permission, have the signer display the address on
 * a worker thread, and post the comparison back to the UI thread. Every failure on the USB path
 * goes through checkAddressFail, which fills the same sub-label, banner card and cancel button
 * that a success would. Cancelling or dismissing the sheet closes all device links. sendToMany is
 * a separate sheet that only informs.
 */
package network.minutes.hardline.ui.hw

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView

import network.minutes.hardline.R
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.HwCopy
import network.minutes.hardline.hw.HwDescriptor
import network.minutes.hardline.hw.HwFailure
import network.minutes.hardline.hw.HwLink
import network.minutes.hardline.hw.HwPaths
import network.minutes.hardline.hw.HwVendor
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.Fx
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

/** Hardware-wallet sheets: checking an address on the device and explaining multi-recipient sends. */
object HwNotes {

    /** The hardware chain for a [ticker] on a [network]: Solana by network name, everything else by ticker. */
    fun chainOf(ticker: String, network: String): HwChain? {
        // The network name is checked first, so any ticker on Solana maps to SOL. Otherwise the
        // ticker lookup decides, and it may yield null.
        if (network == "Solana") return HwChain.SOL
        return HwChain.ofTicker(ticker)
    }

    /** Lets the user compare the current account's [chain] address with the one the hardware wallet shows.
     *  QR wallets only get the stored address to compare by eye; USB wallets are asked to display it and
     *  the result is shown as a match or a mismatch. */
    fun checkAddress(a: Activity, chain: HwChain) {
        // Without a hardware wallet in the session, or an address for this chain at the current
        // index, nothing is shown at all.
        val hw = Session.hw ?: return
        val addr = hw.addr(chain, Session.index) ?: return
        val name = hw.vendorLabel

        // QR wallets take this branch and return early, so no USB device is ever touched for them.
        if (HwVendor.isQr(hw.vendor)) {
            val qrSheet = Sheet(a, a.getString(R.string.hw_r_check, name))
            qrSheet.note(a.getString(R.string.hw_r_check_qr, name), Tok.Type.BODY, Tok.MUTED, 4)
            qrSheet.note(addr.address, Tok.Type.MONO, Tok.TEXT, 12)
            qrSheet.foot(Kit.primary(a, a.getString(R.string.hw_ok)) { qrSheet.dismiss() }, top = 20)
            qrSheet.show()
            return
        }

        val sheet = Sheet(a, a.getString(R.string.hw_r_check, name))
        val sub = sheet.note(a.getString(R.string.hw_r_checking, name), Tok.Type.BODY, Tok.MUTED, 4)
        val result = Banner.Card(a, true)
        sheet.padded(result, 4)
        // The footer button is kept so that later outcomes can relabel it as done or close.
        val cancel = sheet.foot(
            Kit.textButton(a, a.getString(R.string.hw_s_cancel), Tok.MUTED) {
                HwLink.closeAll()
                sheet.dismiss()
            }, top = 16, bottomPad = 48,
        )
        // Closing on every dismissal, not only on cancel, keeps a swiped-away sheet from leaving
        // the device link open.
        sheet.onDismiss { HwLink.closeAll() }
        sheet.show()

        // Only the first attached device whose vendor matches the descriptor is used. Devices from
        // other vendors are ignored.
        val device = HwLink.find(a)
            .firstOrNull { HwLink.vendorOf(it) == hw.vendor }
        if (device == null) {
            checkAddressFail(a, hw, sub, result, cancel, HwFailure(HwFailure.Kind.NOT_FOUND))
            return
        }
        HwLink.requestPermission(a, device) { granted ->
            if (!granted) {
                checkAddressFail(a, hw, sub, result, cancel, HwFailure(HwFailure.Kind.PERMISSION))
                return@requestPermission
            }
            // The device exchange blocks, so it runs off the UI thread.
            Thread {
                val shown: Result<String> = try {
                    val signer = HwLink.openSigner(
                        a, device, HwPrompts(a, hw.vendor, { p ->
                            sub.text = p
                        }),
                    )
                    // The signer is released even when path parsing or showAddress throws.
                    try {
                        val parsed = HwPaths.parse(addr.path)
                        Result.success(signer.showAddress(chain.core, HdPath(parsed)).address)
                    } finally {
                        HwLink.release(signer)
                    }
                } catch (e: Exception) {
                    Result.failure(HwFailure.from(e, chain, hw.vendor))
                }
                a.runOnUiThread {
                    // The device exchange can outlast the activity, so a finished activity gets no
                    // UI update.
                    if (a.isFinishing) return@runOnUiThread
                    shown.fold({ deviceAddr ->
                        // EVM addresses compare without case (checksum casing).
                        val match = deviceAddr.equals(addr.address, ignoreCase = chain == HwChain.EVM)
                        sub.visibility = View.GONE
                        result.set(
                            kind = if (match) Banner.Kind.SUCCESS else Banner.Kind.ERROR,
                            titleText = if (match) a.getString(R.string.hw_r_checked, name)
                            else a.getString(R.string.hw_r_mismatch_t),
                            primary = if (match) null else a.getString(R.string.hw_r_mismatch_safe),
                            secondary = if (match) null
                            else a.getString(R.string.hw_r_differs, name),
                        )
                        // The button reads done after both a match and a mismatch, because the
                        // check itself has finished.
                        cancel.text = a.getString(R.string.done)
                        cancel.setTextColor(Tok.TEXT)
                        if (match) Fx.confirmTone()
                    }, { e -> checkAddressFail(a, hw, sub, result, cancel, e as HwFailure) })
                }
            }.start()
        }
    }

    private fun checkAddressFail(
        activity: Activity, hw: HwDescriptor, sub: TextView,
        result: Banner.Card, cancel: Button, e: HwFailure,
    ) {
        val c = HwCopy.of(activity, e, hw.vendor, encrypted = false)
        // The failure body is split into a safety statement and its reason, which fill the
        // banner's primary and secondary lines.
        val (safe, because) = HwCopy.splitSafety(c.body)
        sub.visibility = View.GONE
        result.set(HwCopy.kind(e), c.title, safe, because, R.drawable.ic_usb)
        cancel.text = activity.getString(R.string.close)
        cancel.setTextColor(Tok.TEXT)
    }

    /** Sheet shown when a send to several recipients is attempted with the hardware wallet [deviceLabel]. */
    fun sendToMany(a: Activity, deviceLabel: String) {
        // This sheet has no state and no device access. It only explains, naming the device label,
        // and closes on OK.
        val sheet = Sheet(a, a.getString(R.string.hw_many_t))
        sheet.note(a.getString(R.string.hw_many_b, deviceLabel), Tok.Type.BODY, Tok.MUTED)
        sheet.foot(Kit.primary(a, a.getString(R.string.hw_ok)) { sheet.dismiss() }, top = 20)
        sheet.show()
    }

}
