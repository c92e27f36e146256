package network.minutes.hardline.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import java.math.BigDecimal
import network.minutes.hardline.R
import network.minutes.hardline.hlp.NeedsSyncException
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.hw.HwSendBranches
import network.minutes.hardline.ui.kit.CallOverlay
import network.minutes.hardline.ui.kit.Snack

class SendActivity : Activity() {
    /** Opens the balance screen for the asset being sent, using its catalog entry when there is one. */
    private fun openBalance() {
        // Both ticker and network must match, since one ticker can exist on several networks; with
        // no entry the asset's own fields are sent.
        val e = ReceiveCatalog.entries(this).firstOrNull {
            it.ticker == asset.symbol && it.network == asset.network
        }
        startActivity(Intent(this, BalanceActivity::class.java)
            .putExtra("coinName", e?.name)
            .putExtra("coinTicker", e?.ticker ?: asset.symbol)
            .putExtra("coinNetwork", e?.network ?: asset.network))
    }

    /** Opens the balance screen for a ticker and network pair. */
    private fun openBalanceFor(ticker: String, network: String) {
        startActivity(Intent(this, BalanceActivity::class.java)
            .putExtra("asset_key", "${ticker.uppercase()}|$network"))
    }

    private lateinit var asset: SendItem
    private var reference: Int = 0
    private var builtFrame: String? = null   // frame of the last built transaction
    private var builtTxid: String? = null    // txid of that frame
    private var lastTo: String = ""
    private var lastAmt: String = ""
    private val triedGateways = ArrayList<String>() // gateways already tried for this send

    private val overlay: CallOverlay by lazy { CallOverlay(this) }

    companion object {
        private const val REQ_SCAN = 9

        private fun feeConfirmed(notes: List<String>, activity: SendActivity, out: BigDecimal, to: String, rows: List<Pair<String, String>>, send: Button, feeNotes: List<String>) {
            val allNotes = feeNotes + notes
            ConfirmSend.show(
                activity,
                listOf(
                    "SENDING" to "${out.toPlainString()} ${activity.asset.symbol}",
                    "TO" to to,
                    "NETWORK" to activity.asset.network,
                ) + rows + listOf("Cost" to "10 cents from your prepaid credit, plus your usual airtime") + activity.staleSyncRow(), "Confirm and place call", allNotes,
            ) { sendConfirmed(activity, to, out, send) }
        }

        private fun sendConfirmed(activity: SendActivity, to: String, out: BigDecimal, send: Button) {
            Fx.tick(send)
            activity.findViewById<View>(R.id.retryPanel).visibility = View.GONE
            activity.findViewById<View>(R.id.retryOther).visibility = View.GONE
            // The reference comes from Prefs.counter before building; only the software build
            // receives it.
            activity.reference = Prefs.counter(activity)
            activity.lastTo = to
            activity.lastAmt = out.toPlainString()
            // On hardware the build finishes in the callback, so onBuilt does the post-build steps
            // and this path returns at once.
            if (Session.isHardware()) {
                try {
                    HwSendBranches.evm(activity, activity.asset, to, out) { b -> onBuilt(activity, send, b) }
                    return
                } catch (e: NeedsSyncException) {
                    activity.fail(
                        "Nothing was signed or sent. ${activity.asset.network} needs a quick sync call first " +
                        "(10 cents). Tap Sync ${activity.asset.network} below.", true
                    )
                    return
                } catch (e: Exception) {
                    activity.fail(
                        "Nothing was signed. That amount is finer than ${activity.asset.symbol} can hold. " +
                        "Use fewer decimal places."
                    )
                    return
                }
            }
            val built = try {
                activity.asset.build(activity, to, out, activity.reference)
            } catch (e: NeedsSyncException) {
                activity.fail(
                    "Nothing was signed or sent. ${activity.asset.network} needs a quick sync call first " +
                    "(10 cents). Tap Sync ${activity.asset.network} below.", true
                )
                return
            } catch (e: Exception) {
                activity.fail(
                    "Nothing was signed. That amount is finer than ${activity.asset.symbol} can hold. " +
                    "Use fewer decimal places."
                )
                return
            }
            activity.builtFrame = built.frame
            activity.builtTxid = built.txid
            // A new frame starts a fresh send, so gateways tried for an earlier frame are
            // forgotten.
            activity.triedGateways.clear()
            Prefs.clearConfirmResult(activity)
            // Disabling the button after a build stops a second tap from building another frame.
            send.isEnabled = false; send.alpha = 0.4f
            // Tried gateways were cleared just above, so pickBest chooses from every gateway; when
            // it returns null, DialPlan.pick supplies one.
            val pinned = DialPlan.pickBest(activity, activity.triedGateways)
            activity.keyToGateway(pinned ?: DialPlan.pick(activity))
        }

        /**
         * Keep this in step with the tail of sendConfirmed; both paths must store frame and txid
         * and reset gateway state the same way.
         */
        private fun onBuilt(activity: SendActivity, send: Button, b: SendItem.Built) {
            activity.builtFrame = b.frame
            activity.builtTxid = b.txid
            activity.triedGateways.clear()
            Prefs.clearConfirmResult(activity)
            send.isEnabled = false
            send.alpha = 0.4f
            val pinned = DialPlan.pickBest(activity, activity.triedGateways)
            activity.keyToGateway(pinned ?: DialPlan.pick(activity))
        }

        private fun scanClick(activity: SendActivity, v: View) {
            Fx.tick(v)
            activity.startActivityForResult(Intent(activity, QrScanActivity::class.java), REQ_SCAN)
        }

        private fun pasteClick(activity: SendActivity, to: EditText, v: View) {
            Fx.tick(v)
            val cb = activity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cb.primaryClip
            // An empty clipboard, or a first item with no text, yields "" and shows the snack.
            val pasted = if (clip != null && clip.itemCount > 0) {
                clip.getItemAt(0)?.coerceToText(activity)?.toString()?.trim().orEmpty()
            } else ""
            if (pasted.isEmpty()) {
                Snack.show(activity, "Nothing to paste")
                return
            }
            to.setText(pasted)
            val typed = to.text.toString().trim()
            val fam = RecipientPicker.familyOf(activity.asset)
            // The confirm prompt appears only for a known family and a valid address; rejecting it
            // clears the field.
            if (fam != null && RecipientPicker.validAddress(fam, typed)) {
                PayeeUi.confirmPaste(activity, typed, { }, { to.setText("") })
            }
        }
    }
}
