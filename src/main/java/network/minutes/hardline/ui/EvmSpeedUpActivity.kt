/*
 * Lets the sending wallet replace one of its pending EVM sends in the same nonce slot, either with
 * a higher fee or with a cancel, and broadcasts it by dialing a call that carries the signed
 * frame. The companion uses the send book, the session and stored nonce records to decide whether
 * the replace rows appear, and opens this screen with the txid, mode and status. onCreate only
 * vets and stores the record, and onResume renders it. From there choose builds and validates a
 * candidate, review confirms it, sign turns it into a frame, broadcast prepares the tel URI and
 * place dials and records the replacement. Nothing after onCreate runs unless rec and old are set.
 */
package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode
import network.minutes.hardline.R
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.EvmPending
import network.minutes.hardline.hlp.EvmReplace
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.HwSign
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.EvmSendBook
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.Wallets
import network.minutes.hardline.ui.hw.HwConfirmSheet
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.Tok

/**
 * Speed up a pending EVM payment, or cancel it.
 *
 * A replacement is a second signed transaction in the same nonce slot with a
 * higher fee. It is signed on this device (or on the connected hardware
 * signer) and broadcast through a call, like an ordinary send.
 */
class EvmSpeedUpActivity : Activity() {

    companion object {
        const val EXTRA_TXID = "txid"
        const val EXTRA_STATUS = "status"
        /**
         * Only the exact value MODE_CANCEL selects cancel mode, so a missing extra or any other
         * string opens a speed-up.
         */
        const val EXTRA_MODE = "mode"          // cancel; anything else = speed-up
        const val MODE_SPEED = "speed"
        const val MODE_CANCEL = "cancel"

        /**
         * Compared against a fee-sync time held in seconds. A reading taken 3601 s ago therefore
         * counts as stale.
         */
        private const val STALE_S = 3600L      // an hour

        /**
         * Request code for the SyncActivity launched by readFee.
         */
        private const val RC_SYNC = 11

        /** Speed-up and cancel rows for a send, or none when it can't be replaced. */
        fun rows(a: android.app.Activity, txid: String, status: String, before: () -> Unit):
            List<android.view.View> {
            // An empty list lets callers add the result unconditionally.
            if (!offer(a, txid, status)) return emptyList()
            fun go(mode: String) {
                // before() runs ahead of the launch, so the caller can act before this screen
                // opens.
                before()
                a.startActivity(
                    Intent(a, EvmSpeedUpActivity::class.java)
                        .putExtra(EXTRA_TXID, txid).putExtra(EXTRA_MODE, mode)
                        // what the row read
                        .putExtra(EXTRA_STATUS, status)
                )
            }
            // Both rows use the same cost caption and differ only in the mode they launch with.
            return listOf(
                Kit.settingsRow(a, R.drawable.ic_t_send, a.getString(R.string.b20_su_row),
                    a.getString(R.string.b20_row_cost)) { go(MODE_SPEED) },
                Kit.settingsRow(
                    a, R.drawable.ic_close, a.getString(R.string.b20_cx_row),
                    a.getString(R.string.b20_row_cost)
                ) { go(MODE_CANCEL) },
            )
        }

        /**
         * This is the cheaper pre-check used for list rows. It looks at the record, owner and
         * nonce state but not at session unlock, wallet or account, which onCreate checks again on
         * open.
         */
        fun offer(a: android.app.Activity, txid: String, status: String): Boolean {
            if (txid.isBlank()) return false
            val rec = EvmSendBook.get(a, txid) ?: return false
            // Owner and session address are compared ignoring case, so mixed-case and lowercase
            // hex forms match.
            if (!rec.owner.equals(Session.address, true)) return false   // not this wallet
            val tx = EvmReplace.decode(Hlp.hex(rec.rawHex)) ?: return false
            // fed from this wallet's own nonce records on that chain
            return EvmPending.offer(
                status, rec.at, System.currentTimeMillis(), rec.replacedBy != null,
                tx.nonce,
                Prefs.chainNonce(a, tx.chainId, rec.owner),
                Prefs.chainNonceAt(a, tx.chainId, rec.owner)
            ) == EvmPending.Offer.OFFER
        }

        /**
         * Returns the status of the newest History send entry whose ref matches. It returns ""
         * when there is none.
         */
        fun statusOfRef(a: android.app.Activity, ref: Int): String {
            val entries = History.snapshot(a)
            // Walks from the last entry back to the first, so a later entry with the same ref wins
            // over an earlier one.
            for (i in entries.length() - 1 downTo 0) {
                val e = entries.optJSONObject(i) ?: continue
                // An entry without a type counts as a send.
                if (e.optString("type", "send") != "send") continue
                if (e.optInt("ref", -1) == ref) return e.optString("status")
            }
            return ""
        }
    }

    /**
     * Set only when onCreate finds no refusal, and every later step returns early while it is
     * null.
     */
    private var rec: EvmSendBook.Rec? = null
    /**
     * The decoded original transaction. Its nonce, chainId, fees and gas are the baseline that
     * each replacement must beat.
     */
    private var old: EvmReplace.Tx? = null
    /**
     * Marks that build() has run once, so onResume doesn't render twice on an ordinary resume.
     */
    private var built0 = false
    /**
     * Reference number read in broadcast and shown to the user. place bumps the stored counter
     * only after this value has been read.
     */
    private var reference = 0
    /**
     * tel URI prepared by broadcast. A permission denial clears it, so place cannot dial it later.
     */
    private var pendingTel: Uri? = null
    private var built: SendItem.Built? = null
    /**
     * The validated replacement from choose. It is null while the current option fails validation,
     * which makes review reject.
     */
    private var chosen: EvmReplace.Tx? = null
    private var lineUsed = ""
    /**
     * Holds the transaction while the call permission request is pending.
     */
    private var forPlace: EvmReplace.Tx? = null
    private lateinit var body: android.widget.LinearLayout
    private lateinit var status: TextView
    /**
     * Pairs each option row with its Fees object, so choose can dim the rows that are not
     * selected.
     */
    private val rows = ArrayList<Pair<android.view.View, EvmReplace.Fees>>()
    private lateinit var costLine: TextView
    /**
     * Created once on the first build and kept across rebuilds, so its state outlives the views
     * being wiped.
     */
    private var sendWait: SendWait? = null

    private var cancel = false

    override fun onBackPressed() {
        // A pending send may hold the user on this screen instead of leaving.
        sendWait?.let { if (it.interceptLeave()) return }
        super.onBackPressed()
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Returns before any extras are read, leaving the screen to LockGuard.
        if (LockGuard.bounced(this)) return
        cancel = intent.getStringExtra(EXTRA_MODE) == MODE_CANCEL
        body = Page.build(this, getString(if (cancel) R.string.b20_cx_title else R.string.b20_su_title))
        status = Kit.text(this, "", Tok.Type.BODY, Tok.MUTED).apply { visibility = View.GONE }

        val txid = intent.getStringExtra(EXTRA_TXID)
            ?: return finish().let {}
        val rec = EvmSendBook.get(this, txid)
        val prior = rec?.let { EvmReplace.decode(Hlp.hex(it.rawHex)) }
        // Checks run in order and the first match sets the message. For example, a record that is
        // already replaced reports that before any unlock or wallet check.
        val refusal = when {
            rec == null || prior == null ->
                getString(R.string.b20_su_none)
            // already replaced by a newer transaction
            rec.replacedBy != null ->
                getString(R.string.b20_su_replaced)
            !Session.isOpen() -> getString(R.string.b20_su_unlock)
            // only the wallet and account that sent it may replace it
            Wallets.active(this) != rec.walletId ||
                Session.index != rec.account ||
                !rec.owner.equals(Session.address, true) ->
                getString(R.string.b20_su_switch)
            // the nonce slot has already been used on chain
            EvmPending.landed(
                rec.at, prior.nonce,
                Prefs.chainNonce(this, prior.chainId, rec.owner),
                Prefs.chainNonceAt(this, prior.chainId, rec.owner)
            ) -> getString(R.string.b20_su_landed)
            // a hardware wallet must be able to sign EVM transactions
            Session.isHardware() && Session.hw?.has(HwChain.EVM) != true ->
                getString(R.string.b20_su_cannot)
            else -> null
        }
        // On success nothing is drawn here. onResume renders the screen once rec and old are set.
        if (rec != null && prior != null && refusal == null) {
            this.rec = rec
            old = prior
            return
        }
        // Only reached with a refusal message, which then becomes the page's only content.
        Page.para(this, body, refusal ?: getString(R.string.b20_su_cannot), Tok.TEXT, 12)
    }

    override fun onResume() {
        super.onResume()
        // Render once, and again after returning from SyncActivity.
        val curRec = rec
        // Builds on the first resume and again when syncReturned was set by readFee. Other resumes
        // leave the screen as it is.
        if (curRec != null && old != null && (!built0 || syncReturned)) {
            // Cleared before build, so a later plain resume does not rebuild again.
            syncReturned = false
            build()
        }
        sendWait?.onResume()
    }

    override fun onPause() { super.onPause(); sendWait?.onPause() }

    /**
     * Declared after onResume, but it is still initialised at construction before any lifecycle
     * call.
     */
    private var syncReturned = false   // set before opening SyncActivity so the screen rebuilds on return

    private fun build() {
        val r = rec ?: return; val prior = old ?: return
        // Set before rendering, so even a build that returns early at a later step is not repeated
        // by onResume.
        built0 = true
        // Rebuilt after returning from SyncActivity: wiping keeps the rows
        // from stacking.
        body.removeViews(1, body.childCount - 1)
        // Cleared together with the views, so choose never dims rows from an earlier build.
        rows.clear()
        Page.para(this, body, getString(if (cancel) R.string.b20_cx_intro else R.string.b20_su_intro), topDp = 4)

        Kit.addGroup(body, Kit.groupList(this, listOf(
            Kit.kvRow(this, "Payment", r.amount),
            Kit.kvRow(this, "To", Kit.short(r.payee, 8, 6), true),
            Kit.kvRow(this, "Network", r.network),
            Kit.kvRow(this, "Fee cap now",
                "${gwei(prior.maxFee)} · tip ${gwei(prior.maxPrio)}")), 16), 12)

        // The last fee read for this wallet on this chain, if any.
        val liveFee = Prefs.evmMaxFee(this, prior.chainId, r.owner)?.toBigIntegerOrNull() to
            Prefs.evmMaxPriority(this, prior.chainId, r.owner)?.toBigIntegerOrNull()
        // Timestamp in seconds of the last fee sync for this wallet and chain. The staleness check
        // treats 0 or less as never synced.
        val liveSynced = Prefs.evmGasSyncAt(this, prior.chainId, r.owner)

        Page.section(this, body, getString(R.string.b20_su_newfee))
        // Either live fee may be null when nothing was stored or the stored text isn't a number.
        val options = EvmReplace.options(prior, liveFee.first, liveFee.second)
        for (fees in options) {
            // Options whose kind is neither "min" nor "sync" get the twice label.
            val label = getString(when (fees.kind) {
                "min" -> R.string.b20_su_opt_min
                "sync" -> R.string.b20_su_opt_sync
                else -> R.string.b20_su_opt_twice
            })
            // Each row shows its max fee in gwei and selects those fees when tapped.
            val row = Kit.settingsRow(this, null, gwei(fees.maxFee), label, false) { choose(fees) }
            rows.add(row to fees)
        }
        Kit.addGroup(body, Kit.groupList(this, rows.map { it.first }, 16))

        // The fee reading is stale when it was never taken or is older than STALE_S.
        val stale = !(liveSynced > 0 && System.currentTimeMillis() / 1000 - liveSynced <= STALE_S)
        val readFirst = EvmPending.readFirst(intent.getStringExtra(EXTRA_STATUS) ?: "", r.at,
            Prefs.chainNonceAt(this, prior.chainId, r.owner))
        // The read-first banner and the stale banner below both open readFee. The stale one is
        // skipped when this one is shown, so at most one appears.
        if (readFirst) {
            val banner = Banner.view(this, Banner.Kind.INFO, getString(R.string.f21_su_read_t),
                getString(R.string.f21_su_read_b), getString(R.string.b20_su_stale_go), { readFee() })
            val lp = Kit.matchWrap(12, this)
            lp.leftMargin = Tok.dp(this, 16); lp.rightMargin = lp.leftMargin
            body.addView(banner, lp)
        }

        // An earlier nonce of this wallet is still waiting.
        val earlier = EvmPending.waiting(EvmSendBook.waitingNonces(this, prior.chainId, r.owner) { statusOfRef(this, it) },
            Prefs.chainNonce(this, prior.chainId, r.owner)).firstOrNull()?.takeIf { it < prior.nonce }
        if (earlier != null) {
            Page.para(this, body,
                getString(R.string.f21_su_earlier, earlier.toString(), prior.nonce.toString()),
                Tok.MUTED, 12)
        }

        if (stale && !readFirst) {
            val chipWord = if (liveSynced > 0) Holdings.ago(liveSynced) else getString(R.string.b20_su_never)
            val banner = Banner.view(this, Banner.Kind.INFO, getString(R.string.b20_su_stale_t, chipWord),
                getString(R.string.b20_su_stale_b), getString(R.string.b20_su_stale_go), { readFee() })
            val lp = Kit.matchWrap(12, this)
            lp.leftMargin = Tok.dp(this, 16); lp.rightMargin = lp.leftMargin
            body.addView(banner, lp)
        }

        // Recreated on every build, so choose always writes to the cost line that is currently
        // attached.
        costLine = Kit.text(this, "", Tok.Type.BODY, Tok.MUTED, true)
        costLine.setPadding(Tok.dp(this, 20), Tok.dp(this, 14), Tok.dp(this, 20), 0)
        body.addView(costLine)

        val go = Kit.primary(this,
            getString(if (cancel) R.string.b20_cx_review else R.string.b20_su_review)) { review() }
        val goParams = Kit.matchWrap(18, this)
        goParams.leftMargin = Tok.dp(this, 16); goParams.rightMargin = goParams.leftMargin
        body.addView(go, goParams)

        body.addView(Kit.text(this, "10 cents from your prepaid credit.",
            Tok.Type.CAPTION, Tok.MUTED).apply { gravity = Gravity.CENTER },
            Kit.matchWrap(8, this))
        // the status line sits below the button
        (status.parent as? ViewGroup)?.removeView(status)
        status.setPadding(Tok.dp(this, 20), 0, Tok.dp(this, 20), 0)
        body.addView(status, Kit.matchWrap(18, this))
        // The status view is passed in once. Later rebuilds reuse the same SendWait and the same
        // status view.
        if (sendWait == null) sendWait = SendWait(this, status, null)

        // Preselect the option based on the synced fee, else the first one.
        choose(options.firstOrNull { it.kind == "sync" } ?: options.first())
    }

    private fun choose(fees: EvmReplace.Fees) {
        val old = old ?: return
        // Rows are matched by reference to the Fees object, so only the tapped option stays fully
        // opaque.
        this.rows.forEach { it.first.alpha = if (it.second === fees) 1f else .55f }
        // a cancel carries the chain's plain-transfer gas, a speed-up keeps the original's
        val floor = if (cancel) EvmChains.gasFor(old.chainId, false) else old.gas
        val next =
            if (cancel) {
                // Without a session address no cancel can be built, and the earlier choice is left
                // unchanged.
                val from = Session.address ?: return
                EvmReplace.cancel(old, Hlp.hex(from), fees, floor)
            } else EvmReplace.speedUp(old, fees)
        // Refuse a set that does not validly replace the original before
        // anyone can review it.
        if (!EvmReplace.validReplacement(old, next)) {
            // Clearing chosen stops review from confirming a set that failed validation.
            chosen = null
            Kit.fieldError(null, costLine, getString(R.string.b20_su_unsafe))
            return
        }
        chosen = next
        // Clear the error styling an earlier refusal may have stamped on this
        // same TextView.
        costLine.setCompoundDrawablesRelative(null, null, null, null)
        costLine.setTextColor(Tok.TEXT)
        // Shows the worst-case cost of the replacement next to the original's, both in the chain's
        // native unit.
        costLine.text = getString(R.string.b20_su_cost,
            "${eth(EvmReplace.maxCost(next))} $nativeSym",
            "${eth(EvmReplace.maxCost(old))} $nativeSym")
    }

    /**
     * Shifts wei by 18 places and rounds up to 4 significant digits. For example, 1234567000000000
     * wei becomes 0.001235.
     */
    private fun eth(wei: BigInteger): String =
        BigDecimal(wei).movePointLeft(18).round(MathContext(4, RoundingMode.UP))
            .stripTrailingZeros().toPlainString()

    /**
     * Falls back to ETH when the chain id is unknown or there is no original.
     */
    private val nativeSym: String get() = EvmChains.byId(old?.chainId ?: 0L)?.symbol ?: "ETH"

    /**
     * At 1 gwei or more it rounds up to 2 decimals, so 25123000000 wei gives 25.13 gwei. Below 1
     * gwei it rounds up to 3 significant digits, so 123456789 wei gives 0.124 gwei. Trailing zeros
     * are dropped, so 30.00 prints as 30.
     */
    private fun gwei(wei: BigInteger) = BigDecimal(wei).movePointLeft(9)
        .let { if (it >= BigDecimal.ONE) it.setScale(2, RoundingMode.UP) else it.round(MathContext(3, RoundingMode.UP)) }
        .stripTrailingZeros().toPlainString() + " gwei"

    private fun place(tx: EvmReplace.Tx) {
        val rec = rec ?: return
        // Despite the name, this is the tel URI prepared by broadcast, not a transaction id.
        val txid = pendingTel ?: return
        // The replacement's own txid, computed when it was signed.
        val world = built?.txid ?: return
        CallGate.dial(this, txid)
        // ref is the counter value read in broadcast, and the bump that follows reserves it.
        Prefs.bumpCounter(this); val ref = reference
        // Records the pending confirmation for the new txid, its chain, owner and nonce scope, and
        // the number to redial. SendWait calls this again with another URI through the callback
        // below.
        fun rememberPendingConfirm(tel: Uri) {
            Prefs.setPendingConfirm(this, world, rec.network)
            Prefs.setPendingConfirmScope(this, tx.chainId, rec.owner)
            Prefs.setPendingSent(this, tx.chainId, rec.owner, tx.nonce)
            Prefs.setRedial(this, tel.toString())
        }
        // Clears any earlier confirmation result before the new pending one is recorded.
        Prefs.clearConfirmResult(this)
        rememberPendingConfirm(txid)
        val amount = if (cancel) "0 $nativeSym" else rec.amount
        // A cancel is logged as zero sent to the wallet's own address, with the owner as fallback
        // when the session has no address.
        val payee = if (cancel) Session.address ?: rec.owner else rec.payee
        History.addSend(this, payee, amount, ref, lineUsed, rec.network, world)
        // The replacement takes the original's place in the book and points
        // back at it.
        val bytes = EvmReplace.rawFromFrame(built!!.frame)
        EvmSendBook.replaced(this, rec.txid, rec.copy(
            txid = world, rawHex = bytes?.let { Hlp.toHex(it).removePrefix("0x") } ?: "",
            amount = amount, payee = payee, ref = ref, at = System.currentTimeMillis(),
            replacedBy = null, kind = if (cancel) "cancel" else "speed", parent = rec.txid))
        status.text = "Keyed to the line. Reference $ref."
        // Hands the tel URI, txid and reference to SendWait, which may re-record the pending state
        // through the callback.
        sendWait?.placed(txid, world, ref) { rememberPendingConfirm(it) }
    }

    /** Reads the chain's current fee in SyncActivity; the screen is rebuilt on return. */
    private fun readFee() {
        val old = old ?: return
        // Prefers the chain's registered name and falls back to the network stored in the record.
        val network = EvmChains.byId(old.chainId)?.name ?: rec?.network ?: return
        // Set before launching SyncActivity, so the next onResume rebuilds with the new fee
        // reading.
        syncReturned = true
        startActivityForResult(Intent(this, SyncActivity::class.java)
            .putExtra("chainId", old.chainId)
            .putExtra("network", network)
            .putExtra("symbol", nativeSym), RC_SYNC)
    }

    private fun review() {
        // With no valid choice, the cost line is flagged and nothing is confirmed.
        val chosen = chosen ?: return Fx.reject(costLine)
        val r = rec ?: return
        val wait = sendWait
        // When SendWait is holding, review waits for it and then runs again from the start.
        if (wait != null && wait.holding()) { wait.interceptLeaveThen { review() }; return }
        ConfirmSend.show(this, arrayListOf(
            (if (cancel) "SEND" else "SENDING") to (if (cancel) "0 $nativeSym" else r.amount),
            "TO" to (if (cancel) Session.address ?: "" else r.payee),
            "NETWORK" to r.network,
            "NEW FEE CAP" to "${gwei(chosen.maxFee)} (tip ${gwei(chosen.maxPrio)})",
            "NETWORK FEE" to "Up to ${eth(EvmReplace.maxCost(chosen))} $nativeSym",
            "REPLACES" to Kit.short(r.txid, 8, 6),
            "BROADCAST" to "10 cents from prepaid credit",
        ), "Confirm and place call",
            notes = listOf(getString(if (cancel) R.string.b20_cx_info
                else R.string.b20_su_info))) { sign(chosen) }
    }

    private fun sign(tx: EvmReplace.Tx) {
        // The same native-send item an ordinary send on this chain uses.
        val item = SendItem.list(this).firstOrNull { it.chainId == tx.chainId && it.kind == SendKind.NATIVE }
            ?: return Kit.fieldError(null, costLine, getString(R.string.b20_su_cannot))
        if (Session.isHardware()) {
            // The connected device signs; the result is broadcast the same way.
            val unsigned = EvmReplace.unsigned(tx)
            val hw = SendItem.HwEvm(unsigned, tx.nonce, tx.maxFee, tx.maxPrio, tx.gas,
                tx.to, tx.value, tx.data, tx.to, null, false, 18, nativeSym, null)
            val signer = Session.hw ?: return
            HwConfirmSheet(this, HwChain.EVM,
                { HwSign.evm(it, signer, Session.index, item, this, hw) },
                { broadcast(tx, it) }).show()
            return
        }
        // Any failure during signing, including getting the key, is reported as an unsafe
        // replacement and nothing is broadcast.
        val signed = try { EvmReplace.sign(tx, Session.priv()) } catch (e: Exception) {
            return Kit.fieldError(null, costLine, getString(R.string.b20_su_unsafe))
        }
        broadcast(tx, SendItem.Built(
            frame = "*" + Hlp.frame(0, item.chainCode, signed.raw) + "#",
            txid = Hlp.evmTxid(signed.raw)))
    }

    /** Prepares the call that carries the signed frame, then places it once
     *  calling is permitted. */
    private fun broadcast(tx: EvmReplace.Tx, built: SendItem.Built) {
        this.built = built
        // Reads the counter before place bumps it, so the status shown and the History ref agree.
        reference = Prefs.counter(this)
        val pick = DialPlan.pickBest(this) ?: DialPlan.pick(this)
        lineUsed = pick
        // The commas act as dial pauses between line and frame. Commas, * and + are left as they
        // are, while # in the frame is percent-encoded so it doesn't end the URI.
        pendingTel = Uri.parse("tel:" + Uri.encode("$pick,,${built.frame}", ",*+"))
        status.visibility = View.VISIBLE
        status.text = "Signed on this device. Reference $reference. Placing the call."
        // When permission is already granted the call is placed at once. Otherwise the request
        // result decides.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED) {
            place(tx)
            return
        }
        forPlace = tx
        // Request code 1 matches the check in onRequestPermissionsResult.
        PermissionGate.request(this, Manifest.permission.CALL_PHONE, 1)
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, res: IntArray) {
        if (code != 1) return
        val tx = forPlace
        // An empty result array is treated as a denial. forPlace must also still be set.
        if (res.isNotEmpty() && res[0] == PackageManager.PERMISSION_GRANTED && tx != null) {
            place(tx)
            return
        }
        PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
        // Clearing pendingTel makes any later place call return without dialing.
        pendingTel = null
        status.text = "This needs calling permission to broadcast. Nothing has been sent."
    }
}
