package network.minutes.hardline.ui

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import network.minutes.hardline.R
import network.minutes.hardline.hlp.EvmReplace
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.store.AddressBook
import network.minutes.hardline.store.EvmSendBook
import network.minutes.hardline.store.History
import network.minutes.hardline.store.InFlight
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.Wallets
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.CallOverlay
import network.minutes.hardline.ui.kit.Kit

// This file shows part 7 of 10 of the class SendActivity. This part paints the screen for the
// chosen asset and its saved recipients, saves the in-flight state, and places the call and records the send.
// It uses these members, declared in other parts:
//   private fun fillState(bundle: Bundle)
//   private val overlay: CallOverlay
//   private fun notePickedMemo(s: String, s1: String)
//   private fun syncedAvailable(): Pair<*, *>?
class SendActivity : Activity() {

    private lateinit var asset: SendItem
    private var pendingTel: Uri? = null
    private var reference: Int = 0
    private var lineUsed: String = ""
    private var lastTo: String = ""
    private var lastAmt: String = ""
    // The built frame sent by call; null when none is built.
    private var builtFrame: String? = null
    private var builtTxid: String? = null
    private var explorerHost: LinearLayout? = null
    // Time the call was placed (currentTimeMillis).
    private var placedAt: Long = 0L

    private fun paint() {
        val tick: TextView = findViewById(R.id.assetTick)
        val net: TextView = findViewById(R.id.assetNet)
        val payee: EditText = findViewById(R.id.payee)
        val dial: Button = findViewById(R.id.dial)
        val hint: TextView = findViewById(R.id.scanHint)
        val sync: Button = findViewById(R.id.syncBtn)
        // The retry panel is hidden on every repaint.
        findViewById<View>(R.id.retryPanel).visibility = View.GONE
        tick.text = asset.symbol
        net.text = asset.name + " · " + asset.network
        // Asset logo beside the ticker with a network badge on the corner.
        run {
            val box: FrameLayout = findViewById(R.id.assetLogoBox)
            // Views are removed first so a repaint replaces the logo instead of stacking another
            // one.
            box.removeAllViews()
            val icon = CoinLogo.forTicker(this, asset.symbol, asset.logo)
            val badge = CoinLogo.networkBadge(this, asset.symbol, asset.network)
            box.addView(Kit.coin(this, icon, asset.symbol, 40, badge))
            findViewById<View>(R.id.assetRow).contentDescription =
                "${asset.symbol}, ${asset.name} on ${asset.network}. Change asset"
        }
        // The amount and call screens show the same logo at their own sizes.
        for ((coinId, px) in listOf(R.id.amountCoin to 56, R.id.callCoin to 48)) {
            val box: FrameLayout = findViewById(coinId)
            box.removeAllViews()
            box.addView(Kit.coin(this, CoinLogo.forTicker(this, asset.symbol, asset.logo), asset.symbol, px, CoinLogo.networkBadge(this, asset.symbol, asset.network)))
        }
        // The amount screen titles itself with what is being sent.
        (findViewById<TextView>(R.id.unit)).text = asset.symbol
        (findViewById<TextView>(R.id.amountTitle)).text = "Send ${asset.symbol}"

        paintSaved()

        if (asset.live) {
            dial.text = "Review"
            (findViewById<Button>(R.id.toAmount)).text = "Continue"
            payee.isEnabled = true
            payee.alpha = 1f
            findViewById<View>(R.id.payeeBox).alpha = 1f
            (findViewById<TextView>(R.id.savedPayee)).visibility = View.VISIBLE
            payee.hint = when (asset.kind) {
                SendKind.BTC_UTXO -> "bc1…"
                SendKind.LTC_UTXO -> "ltc1…"
                SendKind.DOGE_UTXO -> "D…"
                SendKind.ADA_UTXO -> "addr1…"
                SendKind.XRP_NATIVE -> "r…"
                SendKind.TRX_NATIVE, SendKind.TRX_USDT -> "T…"
                SendKind.SOL_NATIVE, SendKind.SOL_USDC -> "Solana address"
                SendKind.BCH_UTXO -> "bitcoincash:q…"
                SendKind.NANO -> "nano_…"
                SendKind.MIDNIGHT -> "mn_addr1…"
                // Account-based chains choose their hint by chain code; any other code gets the
                // name.near hint.
                SendKind.ACCT -> when (asset.chainCode) {
                    "18" -> "cosmos1…"; "19" -> "G…"; "20" -> "UQ… or EQ…"
                    "21" -> "tz1…"; else -> "name.near or 64 characters"
                }
                else -> getString(R.string.payee_hint)
            }
            // EVM sends need a sync by call until a max fee is stored for this
            // chain and account; until then Review stays disabled.
            val isEvmSend = asset.kind == SendKind.NATIVE || asset.kind == SendKind.ERC20
            val addrForSync = Session.address ?: Prefs.address(this) ?: ""
            // A sync is required only for EVM kinds, and only while no max fee is stored; the
            // address falls back from the session to the saved one.
            val needsSync = isEvmSend &&
                Prefs.evmMaxFee(this, asset.chainId, addrForSync) == null
            sync.text = "Sync ${asset.network}${if (needsSync) " by call (10 cents)" else " again"}"
            sync.visibility = if (isEvmSend) View.VISIBLE else View.GONE
            // Review stays disabled until that max fee exists.
            dial.isEnabled = !needsSync
            dial.alpha = 1f
            hint.visibility = if (needsSync) View.VISIBLE else View.GONE
            hint.text = "Before this send, TELRPC needs the latest state from ${asset.network}. " +
                "One short call does it (10 cents). After that, sends on " +
                "${asset.network} usually need no sync."
        } else {
            // Assets that cannot be sent yet: offer the receive address instead;
            // the payee field is disabled and sync stays hidden.
            dial.text = "Show ${asset.symbol} receive address"
            (findViewById<TextView>(R.id.toAmount)).text = "Show ${asset.symbol} receive address"
            dial.isEnabled = true
            dial.alpha = 1f
            payee.isEnabled = false
            findViewById<View>(R.id.payeeBox).alpha = 0.4f
            sync.visibility = View.GONE
            (findViewById<TextView>(R.id.savedPayee)).visibility = View.GONE
            hint.visibility = View.VISIBLE
            hint.text = "${asset.symbol} on ${asset.network} can be received today but not yet sent from this phone."
        }

        // Spendable line for a live asset; the row is hidden when nothing is
        // available, and the max button only shows with a second value.
        val totalLabel: TextView = findViewById(R.id.availLine)
        val availRow: View = findViewById(R.id.availRow)
        // Only live assets ask for a synced balance; a null result hides the whole row.
        val avail = if (asset.live) {
            syncedAvailable()
        } else null
        if (avail != null) {
            // The first value is the label text; the second, when present, enables the max button.
            totalLabel.text = avail.first as CharSequence?
            availRow.visibility = View.VISIBLE
            (findViewById<View>(R.id.maxBtn)).visibility =
                if (avail.second != null) View.VISIBLE else View.GONE
        } else {
            availRow.visibility = View.GONE
        }
    }

    private fun paintSaved() {
        val list: LinearLayout = findViewById(R.id.savedList)
        list.removeAllViews()
        val family = RecipientPicker.familyOf(asset)
        // An asset with no recipient family shows no saved list and no heading.
        val saved = if (family == null) emptyList() else AddressBook.listFor(this, family)
        findViewById<View>(R.id.savedHead).visibility = if (saved.isEmpty()) View.GONE else View.VISIBLE
        // At most five saved recipients are shown; none means no group list is added.
        val recent = saved.take(5).map { r ->
            RecipientPicker.recipientRow(this, r) { pickSaved(r) }
        }
        if (recent.isNotEmpty()) list.addView(Kit.groupList(this, recent, 60), Kit.matchWrap())
    }

    private fun pickSaved(r: AddressBook.R) {
        (findViewById<EditText>(R.id.payee)).setText(r.address)
        // The memo noted for this address is kept with the pick, so a later send can reuse it.
        notePickedMemo(r.family, r.address)
    }

    private fun persistInFlight(phase: String) {
        try {
            // With no built frame there is nothing to resume, so any saved state for this screen
            // is cleared.
            if (builtFrame == null) {
                InFlight.clearFor(this, "SendActivity")
                return
            }
            val bundle = Bundle()
            fillState(bundle)
            // The map is copied into a LinkedHashMap so the phase and flag keys can be added while
            // keeping the saved order.
            val map = LinkedHashMap(InFlight.mapOf(bundle))
            // Any phase other than the four listed is saved as SETTLED.
            map["sw.phase"] = when (phase) {
                "noecho" -> "NO_RESULT"
                "placing" -> "CALLING"
                "waiting" -> "WAITING"
                "resending" -> "RESENDING"
                else -> "SETTLED"
            }
            map["sw.holding"] = true
            // The TxID is lowercased with Locale.ROOT so the stored form does not vary with the
            // device language, and the send is marked armed only when a TxID exists.
            builtTxid?.let {
                map["sw.txid"] = it.lowercase(Locale.ROOT)
                map["sw.armed"] = true
            }
            InFlight.save(this, "SendActivity", emptyMap(), map)
        } catch (e: Exception) {
        }
    }

    private fun place() {
        // Nothing happens until a tel: URI is pending.
        val p = pendingTel ?: return
        CallGate.dial(this, p)
        placedAt = System.currentTimeMillis()
        explorerHost?.visibility = View.GONE
        // The overlay's time estimate comes from the frame length, or from 0 when no frame is
        // built.
        overlay.show(CallOverlay.estimateSecs(builtFrame?.length ?: 0))
        Prefs.bumpCounter(this)
        Prefs.setRedial(this, p.toString())
        // For EVM sends, record the confirmed nonce as pending for this chain and account.
        if (asset.kind == SendKind.NATIVE || asset.kind == SendKind.ERC20) {
            val addr = Session.address ?: Prefs.address(this) ?: ""
            // The confirmed nonce defaults to 0 when none is stored for this chain and account.
            val confirmed = Prefs.raw(this)
                .getLong(Prefs.evmNonceKey(asset.chainId, addr), 0L)
            Prefs.setPendingSent(this, asset.chainId, addr, confirmed)
            // File the signed bytes with the TxID in the EvmSendBook; failures are ignored.
            val raw = builtFrame?.let { EvmReplace.rawOf(it, asset.chainId) }
            val txid = builtTxid
            // The send is filed only when both the raw signed bytes and the TxID are known; the
            // hex is stored without its 0x prefix.
            if (raw != null && txid != null) try {
                EvmSendBook.record(this,
                    EvmSendBook.Rec(
                        txid, Hlp.toHex(raw).removePrefix("0x"),
                        asset.chainId, asset.network, asset.symbol, "$lastAmt ${asset.symbol}", lastTo, addr,
                        Wallets.active(this),
                        Session.index, reference, System.currentTimeMillis()))
            } catch (e: Exception) {
            }
        }
        // The in-flight state is saved as CALLING only after the dial and the placed time are set.
        persistInFlight("placing")
        History.addSend(this, lastTo, "$lastAmt ${asset.symbol}", reference, lineUsed, asset.network, builtTxid)
        // Mark the payee as recently used in the address book.
        RecipientPicker.familyOf(asset)?.let { AddressBook.touch(this, lastTo, it) }
    }

}
