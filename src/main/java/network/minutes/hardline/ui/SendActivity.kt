/*
 * Runs a three-stage payment screen: pick the asset and payee, enter an amount, then follow the
 * phone call that carries the signed payment. For most coin kinds the Send button only checks the
 * payee and amount and hands them to that chain's own send activity. For EVM assets this screen
 * does the rest itself: it builds the review rows, signs a frame, keys it to a gateway number in a
 * tel: URI and dials it. It then polls Prefs every 1.5 s for a confirmation result and maps that
 * result onto the call overlay. The signed frame, its txid, the reference, the gateway and the
 * call phase are shared by all of these steps, and they are saved to a Bundle and to InFlight so
 * that a recreated activity can resume the same call.
 */
package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.util.Locale
import network.minutes.hardline.R
import network.minutes.hardline.batch.BatchNetworks
import network.minutes.hardline.hlp.AcctChains
import network.minutes.hardline.hlp.AcctRules
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.EvmReplace
import network.minutes.hardline.hlp.EvmSyncState
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.NeedsSyncException
import network.minutes.hardline.hlp.PayeeGuard
import network.minutes.hardline.hlp.PayeeLookup
import network.minutes.hardline.hlp.PaymentUri
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.hlp.ReviewCheck
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.hlp.SyncPayload
import network.minutes.hardline.hlp.TokenRegistry
import network.minutes.hardline.store.AddressBook
import network.minutes.hardline.store.CustomTokens
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.EchoStreak
import network.minutes.hardline.store.EvmSendBook
import network.minutes.hardline.store.History
import network.minutes.hardline.store.InFlight
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.Wallets
import network.minutes.hardline.ui.hw.HwSendBranches
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.CallOverlay
import network.minutes.hardline.ui.kit.ClockCheck
import network.minutes.hardline.ui.kit.ContextHelp
import network.minutes.hardline.ui.kit.EchoWait
import network.minutes.hardline.ui.kit.ExplorerQr
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.Keypad
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.ScreeningRole
import network.minutes.hardline.ui.kit.SelfSend
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/**
 * Send screen, in three stages:
 *
 *  1. RECIPIENT — who is being paid
 *  2. AMOUNT    — how much
 *  3. CALL      — the send itself
 */
class SendActivity : Activity() {

    /**
     * Handlers kept as static helpers that take the activity as an argument and reach into its
     * private fields; onSendClick and scanClick are attached to their buttons in onCreate.
     */
    companion object {
        /** Whether sends go through the relay flows. */
        const val RELAY_FLOWS = false

        /** How long a send may stay unconfirmed while waiting before the no-echo notice shows. */
        private const val NO_ECHO_MS = 5 * 60_000L

        /**
         * Early-return window for onResume: if the user comes back from the dialer less than 8,000
         * ms after placedAt, showWaiting runs in its early form. For example, a return 5,000 ms
         * after dialing counts as early, and one 20,000 ms after does not.
         */
        private const val EARLY_MS = 8_000L

        /**
         * Request code for QrScanActivity; onActivityResult acts only on a result that carries
         * this code and RESULT_OK.
         */
        private const val REQ_SCAN = 9

        // Routes the entered payee and amount to the send screen for the selected asset.
        private fun onSendClick(
            a: SendActivity,
            b: Button,
            addressField: EditText,
            amountField: EditText,
            view: View
        ) {
            // Without an open session nothing is read from the fields. The launch screen opens and
            // this activity finishes.
            if (!Session.isOpen()) {
                a.startActivity(Intent(a, LaunchActivity::class.java)); a.finish(); return
            }
            // An asset that is not live cannot be sent from here. paint labels the button "Show …
            // receive address", so the tap opens the receive screen preselected on this symbol.
            if (!a.asset.live) {
                Fx.tick(b)
                a.startActivity(Intent(a, ReceiveActivity::class.java).putExtra("preselect", a.asset.symbol))
                return
            }
            // Each non-EVM kind follows the same pattern. It trims the payee and converts the
            // amount to the chain's smallest unit, and any conversion exception becomes -1 so that
            // the "<= 0" check rejects it. A valid pair is passed as extras to that chain's send
            // activity, which does the signing and dialing; this screen does neither for these
            // kinds.
            if (a.asset.kind == SendKind.BTC_UTXO) {
                Fx.tick(b)
                val btcTo = addressField.text.toString().trim()
                // For example, "abc" or an empty amount throws inside toSats, and the -1 fallback
                // sends it down the same error path as a zero amount.
                val btcSats = try {
                    BtcSendActivity.toSats(amountField.text.toString())
                } catch (e: Exception) {
                    -1L
                }
                // fail switches to the amount stage and shows the message under the amount, even
                // when the fault is in the address.
                if (!BtcSendActivity.plausibleAddress(btcTo) || btcSats <= 0L) {
                    a.fail("Enter a valid Bitcoin address (bc1…, 1…, or 3…) and amount.")
                    return
                }
                a.startActivity(
                    Intent(a, BtcSendActivity::class.java)
                        .putExtra("to", btcTo)
                        .putExtra("sats", btcSats)
                )
                return
            }
            // Cardano follows the Bitcoin pattern, with the amount in lovelace under the
            // "lovelace" extra.
            if (a.asset.kind == SendKind.ADA_UTXO) {
                Fx.tick(b)
                val adaTo = addressField.text.toString().trim()
                val adaLovelace = try {
                    CardanoSendActivity.toLovelace(amountField.text.toString())
                } catch (e: Exception) {
                    -1L
                }
                if (!CardanoSendActivity.plausibleAddress(adaTo) || adaLovelace <= 0L) {
                    a.fail("Enter a valid Cardano address (addr1…) and amount.")
                    return
                }
                a.startActivity(
                    Intent(a, CardanoSendActivity::class.java)
                        .putExtra("to", adaTo)
                        .putExtra("lovelace", adaLovelace)
                )
                return
            }
            // Litecoin follows the Bitcoin pattern, with the amount in sats under the "sats"
            // extra.
            if (a.asset.kind == SendKind.LTC_UTXO) {
                Fx.tick(b)
                val ltcTo = addressField.text.toString().trim()
                val ltcSats = try {
                    LitecoinSendActivity.toSats(amountField.text.toString())
                } catch (e: Exception) {
                    -1L
                }
                if (!LitecoinSendActivity.plausibleAddress(ltcTo) || ltcSats <= 0L) {
                    a.fail("Enter a valid Litecoin address (ltc1…) and amount.")
                    return
                }
                a.startActivity(
                    Intent(a, LitecoinSendActivity::class.java)
                        .putExtra("to", ltcTo)
                        .putExtra("sats", ltcSats)
                )
                return
            }
            // Dogecoin follows the Bitcoin pattern, with the amount in koinu under the "koinu"
            // extra.
            if (a.asset.kind == SendKind.DOGE_UTXO) {
                Fx.tick(b)
                val dogeTo = addressField.text.toString().trim()
                val dogeKoinu = try {
                    DogecoinSendActivity.toKoinu(amountField.text.toString())
                } catch (e: Exception) {
                    -1L
                }
                if (!DogecoinSendActivity.plausibleAddress(dogeTo) || dogeKoinu <= 0L) {
                    a.fail("Enter a valid Dogecoin address (D…) and amount.")
                    return
                }
                a.startActivity(
                    Intent(a, DogecoinSendActivity::class.java)
                        .putExtra("to", dogeTo)
                        .putExtra("koinu", dogeKoinu)
                )
                return
            }

            // Native SOL is passed in lamports under the "lamports" extra.
            if (a.asset.kind == SendKind.SOL_NATIVE) {
                Fx.tick(b)
                val solTo = addressField.text.toString().trim()
                val solLamports = try {
                    network.minutes.hardline.ui.SolanaSendActivity.toLamports(amountField.text.toString())
                } catch (e: Exception) {
                    -1L
                }
                if (!network.minutes.hardline.ui.SolanaSendActivity.plausibleAddress(solTo) || solLamports <= 0L) {
                    a.fail("Enter a valid Solana address and amount.")
                    return
                }
                a.startActivity(
                    Intent(a, network.minutes.hardline.ui.SolanaSendActivity::class.java)
                        .putExtra("to", solTo)
                        .putExtra("lamports", solLamports)
                )
                return
            }
            // USDC on Solana opens the same Solana activity as native SOL. The "asset" extra set
            // to "usdc" and the amount under the "usdc" key tell the two apart.
            if (a.asset.kind == SendKind.SOL_USDC) {
                Fx.tick(b)
                val usdcTo = addressField.text.toString().trim()
                val usdcUnits = try {
                    network.minutes.hardline.ui.SolanaSendActivity.toUsdcUnits(amountField.text.toString())
                } catch (e: Exception) {
                    -1L
                }
                if (!network.minutes.hardline.ui.SolanaSendActivity.plausibleAddress(usdcTo) || usdcUnits <= 0L) {
                    a.fail("Enter a valid Solana address and amount.")
                    return
                }
                a.startActivity(
                    Intent(a, network.minutes.hardline.ui.SolanaSendActivity::class.java)
                        .putExtra("to", usdcTo)
                        .putExtra("asset", "usdc")
                        .putExtra("usdc", usdcUnits)
                )
                return
            }

            // XRP is passed in drops. A destination tag, if one is found, is added under "dt" as a
            // string.
            if (a.asset.kind == SendKind.XRP_NATIVE) {
                Fx.tick(b)
                val xrpTo = addressField.text.toString().trim()
                val xrpDrops = try {
                    network.minutes.hardline.ui.XrpSendActivity.toDrops(amountField.text.toString())
                } catch (e: Exception) {
                    -1L
                }
                if (!network.minutes.hardline.ui.XrpSendActivity.plausibleAddress(xrpTo) || xrpDrops <= 0L) {
                    a.fail("Enter a valid XRP address (r…) and amount.")
                    return
                }
                val xrpIntent = Intent(a, network.minutes.hardline.ui.XrpSendActivity::class.java)
                    .putExtra("to", xrpTo)
                    .putExtra("drops", xrpDrops)
                // a scanned destination tag wins only for the address it was scanned with
                val xrpTag = (if (a.scannedTagFor == xrpTo) a.scannedDestTag else null)?.toString()
                    ?: a.savedMemo("xrp", xrpTo)
                // When neither a scanned tag for this exact address nor a saved memo exists, the
                // intent carries no "dt" extra.
                if (xrpTag != null) {
                    xrpIntent.putExtra("dt", xrpTag)
                }
                a.startActivity(xrpIntent)
                return
            }
            // USDT on Tron is converted with the same toSun as native TRX but goes under the
            // "usdt" key. The extra's name is what tells the Tron screen it is a token send.
            if (a.asset.kind == SendKind.TRX_USDT) {
                Fx.tick(b)
                val smTo = addressField.text.toString().trim()
                val smSun = try {
                    network.minutes.hardline.ui.TronSendActivity.toSun(amountField.text.toString())
                } catch (e: Exception) {
                    -1L
                }
                if (!network.minutes.hardline.ui.TronSendActivity.plausibleAddress(smTo) || smSun <= 0L) {
                    a.fail("Enter a valid Tron address (T…) and amount.")
                    return
                }
                a.startActivity(
                    Intent(a, network.minutes.hardline.ui.TronSendActivity::class.java)
                        .putExtra("to", smTo)
                        .putExtra("usdt", smSun)
                )
                return
            }
            // Native TRX goes to the same Tron activity with the amount under the "sun" key.
            if (a.asset.kind == SendKind.TRX_NATIVE) {
                Fx.tick(b)
                val trxTo = addressField.text.toString().trim()
                val trxSun = try {
                    network.minutes.hardline.ui.TronSendActivity.toSun(amountField.text.toString())
                } catch (e: Exception) {
                    -1L
                }
                if (!network.minutes.hardline.ui.TronSendActivity.plausibleAddress(trxTo) || trxSun <= 0L) {
                    a.fail("Enter a valid Tron address (T…) and amount.")
                    return
                }
                a.startActivity(
                    Intent(a, network.minutes.hardline.ui.TronSendActivity::class.java)
                        .putExtra("to", trxTo)
                        .putExtra("sun", trxSun)
                )
                return
            }

            // Bitcoin Cash differs from the pattern above: toSats returns null on bad input rather
            // than throwing, and the elvis operator turns that null into -1.
            if (a.asset.kind == SendKind.BCH_UTXO) {
                Fx.tick(b)
                val bchTo = addressField.text.toString().trim()
                val bchSats = network.minutes.hardline.hlp.Bch
                    .toSats(amountField.text.toString()) ?: -1L
                // payeeProblem returns null for a usable address or a short code. "btc" and
                // "prefix" get their own messages, and any other code falls to the generic
                // message.
                val prob = network.minutes.hardline.hlp.Bch.payeeProblem(bchTo)
                // The order of the branches matters: address problems are reported before the dust
                // rule. For example, a valid address with 500 sats reaches the dust branch (500 <
                // 546), while 546 sats goes through to BchSendActivity.
                when {
                    prob == "btc" -> a.fail(a.getString(R.string.b24_bch_is_btc))
                    prob == "prefix" -> a.fail(a.getString(R.string.b24_bch_prefix))
                    prob != null || bchSats <= 0L -> a.fail(
                        "Enter a valid Bitcoin Cash address and amount. ${a.addressShape()}"
                    )
                    // amounts below the 546-sat dust limit are rejected
                    bchSats < 546L -> a.fail(a.getString(R.string.b24_bch_dust))
                    else -> a.startActivity(
                        Intent(a, network.minutes.hardline.ui.BchSendActivity::class.java)
                            .putExtra("to", network.minutes.hardline.hlp.Bch.canonicalPayee(bchTo))
                            .putExtra("sats", bchSats)
                    )
                }
                return
            }

            // For Nano, pubOf returns null when the address does not parse, and parseAmount
            // returns null for a bad amount. Either null gives the generic message.
            if (a.asset.kind == SendKind.NANO) {
                Fx.tick(b)
                val nanoTo = addressField.text.toString().trim()
                val nanoNorm = network.minutes.hardline.hlp.Nano.pubOf(nanoTo)
                val nanoRaw = network.minutes.hardline.hlp.Nano.parseAmount(amountField.text.toString())
                when {
                    nanoNorm == null || nanoRaw == null -> a.fail(
                        "Enter a valid Nano address and amount. ${a.addressShape()}"
                    )
                    // the burn address parses as a valid payee, so it is caught by its public key
                    network.minutes.hardline.hlp.Nano.isBurn(nanoNorm) ->
                        a.fail(a.getString(R.string.b24_nano_burn))
                    else -> a.startActivity(
                        Intent(a, network.minutes.hardline.ui.NanoSendActivity::class.java)
                            .putExtra("to", network.minutes.hardline.hlp.Nano.canonical(nanoTo))
                            .putExtra("raw", nanoRaw.toString())
                    )
                }
                return
            }

            // Midnight amounts are in star units, with -1 standing in for a failed parse. A
            // "preview" address gets its own message, and the address is lowercased before it is
            // handed over.
            if (a.asset.kind == SendKind.MIDNIGHT) {
                Fx.tick(b)
                val midTo = addressField.text.toString().trim()
                val midStar = network.minutes.hardline.hlp.Midnight.toStar(amountField.text.toString()) ?: -1L
                val midProb = network.minutes.hardline.hlp.Midnight.payeeProblem(midTo)
                when {
                    midProb == "preview" -> a.fail(a.getString(R.string.m33_preview_addr))
                    midProb != null || midStar <= 0L -> a.fail(
                        "Enter a valid Midnight address and amount. ${a.addressShape()}"
                    )
                    else -> a.startActivity(
                        Intent(a, MidnightSendActivity::class.java)
                            .putExtra("to", midTo.lowercase())
                            .putExtra("star", midStar)
                    )
                }
                return
            }

            // Account-model chains are resolved from asset.chainCode. A null chain, a payee that
            // parsePayee rejects (exceptions count as null) or an amount that toBase cannot scale
            // to asset.decimals all give one message built from the network name and its address
            // shape.
            if (a.asset.kind == SendKind.ACCT) {
                Fx.tick(b)
                val chain = AcctChains.Chain.ofCode(a.asset.chainCode)
                val acctTo = addressField.text.toString().trim()
                val acctPayee = if (chain != null) try {
                    AcctChains.parsePayee(chain, acctTo)
                } catch (e: Exception) {
                    null
                } else null
                val acctWei = AcctRules.toBase(amountField.text.toString(), a.asset.decimals)
                if (chain == null || acctPayee == null || acctWei == null) {
                    a.fail("Enter a valid ${a.asset.network} address and amount. ${a.addressShape()}")
                    return
                }
                val acctIntent = Intent(a, AcctSendActivity::class.java)
                    .putExtra("chain", chain.code)
                    .putExtra("to", acctPayee.text)
                    .putExtra("amount", acctWei.toString())
                // the stored memo applies only to the payee it was entered for
                a.acctMemo?.takeIf {
                    // The memo is matched against both the parsed payee text and the raw typed
                    // text, so it still applies when parsePayee hands back a different form of the
                    // same address.
                    a.acctMemoFor == acctPayee.text || a.acctMemoFor == acctTo
                }?.let { acctIntent.putExtra("memo", it) }
                a.startActivity(acctIntent)
                return
            }

            // Every kind not handled above takes this EVM path. The amount must parse as a
            // BigDecimal greater than zero, and the payee must pass Hlp.isValidEvm.
            val to = addressField.text.toString().trim()
            val amount = try {
                BigDecimal(amountField.text.toString().trim())
            } catch (_: Exception) {
                null
            }
            if (!Hlp.isValidEvm(to) || amount == null || amount.signum() <= 0) {
                a.fail(a.getString(R.string.c14_send_invalid)); return
            }
            // A frame that is still set belongs to an earlier signed attempt. Once the user agrees
            // to discard it, the callback clears it and clicks the button again, so this method
            // runs from the top with no frame.
            if (a.builtFrame != null) {
                // a transaction is already built: discard it before starting over
                SendWait.confirmDiscard(a, "payment") {
                    a.builtFrame = null; a.builtTxid = null; b.performClick()
                }
                return
            }
            // rows are the review lines and needed holds the warning notes; both are computed from
            // cached balances and the stored max fee.
            val (rows, needed) = a.reviewChecks(amount)
            val spendFrom = Session.address ?: Prefs.address(a) ?: ""
            // Only NATIVE sends get a fee estimate here: max fee per gas times asset.gasLimit().
            // For any other kind feeUp is null, so the display reads "0" plus the symbol and
            // FeeWarn.gate receives zero.
            val feeUp =
                if (a.asset.kind == SendKind.NATIVE) {
                    val feePerGas = Prefs.evmMaxFee(a, a.asset.chainId, spendFrom)
                    // The stored max fee is a string. toBigIntegerOrNull yields null when none is
                    // stored or it does not parse, and feeUnits receives that null.
                    ReviewCheck.feeUnits(feePerGas?.toBigIntegerOrNull(), a.gasLimit())
                } else null
            val feeDisplay = (feeUp?.let {
                ReviewCheck.fmtUp(it)
            } ?: "0") + " " + a.asset.symbol
            // FeeWarn.gate calls back with its own fee notes, which feeConfirmed puts ahead of the
            // review notes.
            FeeWarn.gate(a, feeUp ?: BigDecimal.ZERO, amount, feeDisplay) {
                feeConfirmed(needed, a, amount, to, rows, b, it)
            }
        }

        /**
         * Assembles the confirm sheet: fixed SENDING, TO and NETWORK lines, then the review rows,
         * the call cost line and, when the gas data is a day old or more, the stale-sync row. Fee
         * notes come before review notes, and confirming leads to sendConfirmed.
         */
        private fun feeConfirmed(notes: List<ConfirmSend.Note>, activity: SendActivity, out: BigDecimal, to: String, rows: List<Pair<String, String>>, send: Button, feeNotes: List<ConfirmSend.Note>) {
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

        /**
         * Runs after the user confirms. It hides the old retry controls, takes a reference number
         * and keeps the payee and amount for the call screen. It then builds the signed
         * transaction, through the hardware signer when the session uses one, and keys it to a
         * gateway.
         */
        private fun sendConfirmed(activity: SendActivity, to: String, out: BigDecimal, send: Button) {
            Fx.tick(send)
            activity.findViewById<View>(R.id.retryPanel).visibility = View.GONE
            activity.findViewById<View>(R.id.retryOther).visibility = View.GONE
            // Prefs.counter supplies the reference shown on the call screen and written to
            // History. place() calls Prefs.bumpCounter only after dialing.
            activity.reference = Prefs.counter(activity)
            activity.lastTo = to
            activity.lastAmt = out.toPlainString()
            // With a hardware session, HwSendBranches.evm takes over and onBuilt continues the
            // flow once a built item comes back. The software build below is skipped.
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
            // keyToGateway returns early without a frame, so the frame and txid must be stored
            // before it is called. fillState and persistInFlight also save them.
            activity.builtFrame = built.frame
            activity.builtTxid = built.txid
            // A fresh signature starts a new gateway rotation. The old confirmation result is
            // cleared so that a result left from an earlier send is not read as this one's.
            activity.triedGateways.clear()
            Prefs.clearConfirmResult(activity)
            // Disabling Review stops a second build while this frame is being placed.
            send.isEnabled = false; send.alpha = 0.4f
            // With the tried list just cleared, pickBest may name any line. When it returns null,
            // DialPlan.pick supplies one.
            val pinned = DialPlan.pickBest(activity, activity.triedGateways)
            activity.keyToGateway(pinned ?: DialPlan.pick(activity))
        }

        /**
         * Hardware-signer counterpart of the steps that follow a software build in sendConfirmed:
         * store the frame and txid, reset the rotation and the stale result, disable Review and
         * key to a gateway.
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

        /**
         * The scan result comes back through onActivityResult under REQ_SCAN.
         */
        private fun scanClick(activity: SendActivity, v: View) {
            Fx.tick(v)
            activity.startActivityForResult(Intent(activity, QrScanActivity::class.java), REQ_SCAN)
        }

        private fun pasteClick(activity: SendActivity, to: EditText, v: View) {
            Fx.tick(v)
            val cb = activity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cb.primaryClip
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
            if (fam != null && RecipientPicker.validAddress(fam, typed)) {
                PayeeUi.confirmPaste(activity, typed, { }, { to.setText("") })
            }
        }
    }

    /**
     * showStage relies on the declaration order: a target with a higher ordinal slides in from one
     * side, and a lower one from the other.
     */
    enum class Stage { RECIPIENT, AMOUNT, CALL }

    /**
     * acctMemo is the saved memo of a recipient picked from the book, and acctMemoFor is the
     * address it was saved for; both are set by notePickedMemo. onSendClick attaches the memo only
     * when the payee still matches acctMemoFor.
     */
    private var acctMemo: String? = null
    private var acctMemoFor: String? = null
    /**
     * The four *OnPrimary flags record what the call screen's primary button does next. callState
     * sets them from the button's text, and leaveCall reads them in order.
     */
    private var balanceOnPrimary = false
    private var builtFrame: String? = null // the signed frame, so a resumed call can re-place the SAME bytes
    private var builtTxid: String? = null // the signed transaction's id
    /**
     * True once the call overlay shows a final state. leaveCall then clears the amount, or returns
     * to the amount stage when retrying.
     */
    private var callSettled = false
    /**
     * Created in onCreate right after the retry panel. It holds the explorer view shown once a
     * send is included.
     */
    private var explorerHost: LinearLayout? = null
    private var ownPayeeOk: String? = null // the own address the member already agreed to send to
    private var pendingTel: Uri? = null // dial held back for runtime permission; survives an activity recreate
    private var placedAt = 0L // when we handed off to the dialer; 0 = no handoff
    private var retryOnPrimary = false
    /**
     * A destination tag from a scan or an X-address, together with the exact payee it came with.
     * The XRP branch uses the tag only while the typed address still equals scannedTagFor.
     */
    private var scannedDestTag: Long? = null
    private var scannedTagFor: String? = null
    private var startOverOnPrimary = false
    private var topUpOnPrimary = false

    /**
     * The gateway number of the current call. It goes at the front of the tel: URI, appears in the
     * status text and is passed to DialPlan.recordOutcome.
     */
    private var lineUsed: String = ""
    private var lastTo = ""
    private var lastAmt = ""
    /**
     * Gateways already dialed for the current frame. pickBest receives this list so that Call
     * again can prefer a line not yet tried. It is cleared on each new signature and saved in the
     * bundle.
     */
    private val triedGateways = ArrayList<String>()
    /**
     * Created on first use; onPause and onResume pass lifecycle calls on to it.
     */
    private val overlay by lazy { CallOverlay(this) }

    /** The asset this screen is sending (UnboundSyncPlanner syncs its chain). */
    internal lateinit var asset: SendItem

    /**
     * 0 means no send has been numbered yet. History.setSendStatus is called only when the
     * reference is above 0.
     */
    private var reference = 0

    private var stage = Stage.RECIPIENT

    /**
     * Besides these values, leaveCall and restoreState may leave an empty string. onResume acts
     * only on "waiting" and "noecho".
     */
    private var callPhase: String? = null // null -> placing -> waiting -> noecho / settled
    /**
     * Started in onResume and stopped in onPause. Its callback, onLive, checks for a result and
     * repaints outside the call stage.
     */
    private val live = LiveState(this) { onLive() }
    /**
     * Main-looper handler that drives outcomeTick, so the UI work in each tick runs on the main
     * thread.
     */
    private val outcomePoll = Handler(Looper.getMainLooper())

    /** Polls for the send's outcome every 1.5 s; while waiting, shows the no-echo notice once
     * the pending confirmation is older than [NO_ECHO_MS]. */
    private val outcomeTick = object : Runnable {
        // The task always reposts itself. onPause removes it, and onResume removes it before
        // posting again so that only one chain runs. For example, with a pending confirmation
        // stamped at t and a tick at t + 300,000 ms, the difference equals NO_ECHO_MS and the
        // notice shows. After that callPhase is "noecho", so the check is not repeated.
        override fun run() {
            maybeShowInclusionResult()
            if (callPhase == "waiting") {
                val pendingConfirmAt = Prefs.pendingConfirmAt(this@SendActivity)
                if (pendingConfirmAt > 0L && System.currentTimeMillis() - pendingConfirmAt >= NO_ECHO_MS) {
                    showNoEcho()
                }
            }
            outcomePoll.postDelayed(this, 1500L)
        }
    }

    /**
     * The address hint appended to payee error messages. For ACCT assets the text depends on
     * chainCode, and any code not listed gets the NEAR wording.
     */
    private fun addressShape(): String = when (asset.kind) {
        SendKind.NATIVE, SendKind.ERC20, SendKind.USDC_COMPACT ->
            "${asset.network} addresses start with 0x and are 42 characters long."
        SendKind.SOL_NATIVE, SendKind.SOL_USDC ->
            "Solana addresses are 32 to 44 letters and numbers."
        SendKind.TRX_NATIVE, SendKind.TRX_USDT -> "Tron addresses start with T."
        SendKind.BTC_UTXO -> "Bitcoin addresses start with bc1, 1 or 3."
        SendKind.LTC_UTXO -> "Litecoin addresses start with ltc1, L or M."
        SendKind.BCH_UTXO ->
            "Bitcoin Cash addresses start with bitcoincash:q or bitcoincash:p (or just q or p)."
        SendKind.DOGE_UTXO -> "Dogecoin addresses start with D."
        SendKind.NANO -> "Nano addresses start with nano_ and are 65 characters long."
        SendKind.ACCT -> when (asset.chainCode) {
            "18" -> "Cosmos Hub addresses start with cosmos1."
            "19" -> "Stellar addresses start with G and are 56 characters long."
            "20" -> "TON addresses start with UQ or EQ and are 48 characters long."
            "21" -> "Tezos addresses start with tz1, tz2 or tz3."
            else -> "NEAR accounts are a name such as alice.near, or 64 letters and numbers."
        }
        SendKind.ADA_UTXO -> "Cardano addresses start with addr1."
        SendKind.XRP_NATIVE -> "XRP addresses start with r."
        SendKind.MIDNIGHT -> "Midnight addresses start with mn_addr1."
        else -> "Check it with the person you are paying."
    }

    /** Fills the payee, amount and destination tag from a scanned payment code, or refuses
     *  a code meant for another coin, network or token. */
    private fun applyScannedCode(req: PaymentUri.Request) {
        // codeRefusal returns Unit, so "return codeRefusal(...)" both shows the sheet and ends the
        // method. A parse error ends processing before any field is touched.
        req.error?.let { return codeRefusal("This code can't be used here", it) }
        // A code for another coin family is refused outright.
        val mine = RecipientPicker.familyOf(asset)
        // A code is refused for its family only when both families are known. If familyOf(asset)
        // is null, a code of any family passes this check.
        req.family?.let { fam ->
            if (mine != null && fam != mine) {
                val no = when (fam) {
                    "ada" -> "Cardano"
                    "bch" -> "Bitcoin Cash"
                    "btc" -> "Bitcoin"
                    "evm" -> "an Ethereum-style network"
                    "ltc" -> "Litecoin"
                    "sol" -> "Solana"
                    "trx" -> "Tron"
                    "xno" -> "Nano"
                    "xrp" -> "XRP"
                    "doge" -> "Dogecoin"
                    "night" -> "Midnight"
                    else -> "another network"
                }
                return codeRefusal(
                    "This code is for $no",
                    "You are sending ${asset.symbol}. Choose the right coin in Send, then scan the code again.",
                )
            }
        }
        // EVM codes are checked in order: chain id, then token contract, then a bare amount meant
        // for the native coin. The first mismatch ends with a refusal.
        if (mine == "evm") {
            val chainId = req.chainId
            val name = chainId?.let { EvmChains.byId(it)?.name ?: "network $it" }
            // A code with no chain id passes this check. Where the chain is unknown to EvmChains,
            // the message names it as "network" followed by the id.
            if (chainId != null && chainId != asset.chainId) {
                // The token's real symbol, so the refusal names what the code asked for and the
                // coin the member must pick to send it.
                val coin = req.token?.let { tokenSymbolFor(chainId, it) }
                    ?: EvmChains.byId(chainId)?.symbol ?: "a coin"
                return codeRefusal(
                    "This code asks for $coin on $name",
                    "You are sending ${asset.symbol} on ${(asset.network)}. " +
                        "Choose $coin on $name in Send, then scan the code again.",
                )
            }
            // A token code lands only when the coin on screen is that token;
            // otherwise the amount would be read in the wrong decimals.
            req.token?.let { tok ->
                val match = asset.contract?.equals(tok, ignoreCase = true) == true
                if (!match) {
                    val tokHas = chainId ?: asset.chainId
                    // The token's real name, so the coin string reads as English and not a raw address.
                    val coin = tokenSymbolFor(tokHas, tok) ?: "a token"
                    return codeRefusal(
                        "This code asks for $coin",
                        "You are sending ${asset.symbol}. Choose $coin on " +
                            "${name ?: (asset.network)} in Send, " +
                            "then scan the code again.",
                    )
                }
            }
            // A code with an amount but no token is for the network's own coin.
            if (req.token == null && req.amountBase != null && asset.kind != SendKind.NATIVE) {
                val coin = EvmChains.byId(asset.chainId)?.symbol ?: "the network's own coin"
                return codeRefusal(
                    "This code asks for $coin",
                    "You are sending ${asset.symbol}. Choose $coin in Send, then scan the code again.",
                )
            }
        } else if (mine == "sol" && req.token != null && asset.kind != SendKind.SOL_USDC) {
            // A Solana token code fits only USDC on Solana.
            return codeRefusal(
                "This code asks for a Solana token",
                "You are sending ${asset.symbol}. Choose USDC on Solana in Send, then scan the code again.",
            )
        }
        // The payee is always filled. The amount is filled only if it is positive and has no more
        // decimal places than the asset. For example, with 6 decimals, 1.2345678 (scale 7) is
        // skipped and the payee alone is set.
        findViewById<EditText>(R.id.payee).setText(req.payee)
        req.amountIn(asset.decimals)?.let { amt ->
            if (amt.signum() > 0 && amt.scale() <= asset.decimals) {
                findViewById<EditText>(R.id.amount).setText(amt.toPlainString())
                Snack.show(
                    this,
                    "Address and amount filled in from the code. Check both before you send.",
                )
            }
        }
        // The tag is stored with the payee it came with, and a code without a tag clears any
        // earlier tag.
        scannedDestTag = req.destTag
        scannedTagFor = req.payee
        req.destTag?.let { dt ->
            Snack.show(this, "Destination tag $dt filled in from the code.")
        }
    }

    /**
     * "an" before a vowel, "a" otherwise.
     */
    private fun article(word: String): String =
        if (word.firstOrNull()?.lowercaseChar() in setOf('a', 'e', 'i', 'o', 'u')) "an" else "a"

    /** Move the call overlay to a named phase. */
    private fun callState(
        labelText: String?,
        kind: Kit.Status?,
        settled: Boolean,
        doneText: String = "Done",
    ) {
        findViewById<TextView>(R.id.callTitle).text = labelText
        val tag = findViewById<TextView>(R.id.callTag)
        // A null status hides the tag entirely, which is used while signing and placing.
        if (kind == null) {
            tag.visibility = View.GONE
        } else {
            // The tag copies the status view's text, leading glyph and padding, styled in the status colour.
            Kit.status(this, kind).let { k ->
                tag.text = k.text
                Tok.style(tag, Tok.Type.TAG, kind.color())
                val four = k.compoundDrawablesRelative
                tag.setCompoundDrawablesRelative(four[0], null, null, null)
                tag.compoundDrawablePadding = k.compoundDrawablePadding
            }
            tag.visibility = View.VISIBLE
        }
        // These flags are reset on every call, so a later state never inherits an earlier button's
        // action.
        callSettled = settled
        retryOnPrimary = doneText == "Try again"
        topUpOnPrimary = doneText == "Top up"
        balanceOnPrimary = doneText == getString(R.string.send_read_balance)
        startOverOnPrimary = doneText == "Start over"
        findViewById<Button>(R.id.callDone).text = doneText
    }

    /**
     * Offer to keep the address typed here. Only a valid address on a known coin, not the
     * wallet's own and not already in the book, raises the offer.
     */
    private fun canOfferSave(): Boolean {
        val to = lastTo.trim()
        if (to.isEmpty()) return false
        // The wallet's own address is never offered.
        val me = Session.address ?: Prefs.address(this)
        if (me != null && to.equals(me, ignoreCase = true)) return false
        val fam = RecipientPicker.familyOf(asset) ?: return false
        // An invalid address is never offered for the book.
        if (!RecipientPicker.validAddress(fam, to)) return false
        return !AddressBook.has(this, to, fam)
    }

    /** An error sheet that names the trouble and says nothing was sent. */
    private fun codeRefusal(main: String, detail: String) {
        val sheet = Sheet(this, null)
        val banner = Banner.Card(this, true)
        banner.set(Banner.Kind.ERROR, main, "Nothing was sent.", detail)
        sheet.padded(banner, 0)
        sheet.foot(
            Kit.primary(this, "Got it") { sheet.dismiss() },
            top = 20,
        )
        sheet.show()
    }

    /**
     * Step on from the recipient screen to the amount once the address passes every check.
     */
    private fun continueToAmount() {
        // For a non-live asset the dial click takes the receive-address route in onSendClick.
        if (!asset.live) { findViewById<Button>(R.id.dial).performClick(); return }
        val addr = findViewById<EditText>(R.id.payee).text.toString().trim()
        val fam = RecipientPicker.familyOf(asset)
        // Strict validation shows the error even when the field is empty.
        if (fam != null && !RecipientPicker.validAddress(fam, addr)) {
            validatePayee(true)
            Fx.shake(findViewById<View>(R.id.payeeBox))
            return
        }
        // Self-send check, lookup verdict, then any refusal the guard raises.
        if (fam != null) {
            val self = SelfSend.isSelf(this, addr, asset.symbol, (asset.network))
            // judge receives whether the address is the wallet's own. PayeeGuard.refusal gives a
            // title and detail only for verdicts that block the send; otherwise it returns null
            // and the checks go on.
            val (v, why) = PayeeLookup.judge(this, fam, addr, isOwn = self)
            PayeeGuard.refusal(v, why)?.let { (main, detail) ->
                Fx.shake(findViewById<View>(R.id.payeeBox))
                codeRefusal(main, detail)
                return
            }
            // Sending to the wallet's own address is confirmed once per address.
            if (v == PayeeGuard.Verdict.OWN && !addr.equals(ownPayeeOk, true)) {
                Sheet.confirm(
                    this,
                    "Send to your own address?",
                    "This is this wallet's own ${asset.network} address. " +
                        "The coins come back to you, less the network fee, and the call uses 10 cents of credit.",
                    "Send to myself",
                    cancel = "Change address",
                    onYes = {
                        ownPayeeOk = addr
                        continueToAmount()
                    },
                )
                return
            }
            // An address that looks like a known one asks before going on.
            if (!PayeeUi.checkLookalike(
                    this, fam, asset.network, addr,
                    onUseKnown = { picked ->
                        findViewById<EditText>(R.id.payee).setText(picked)
                        goAmount()
                    },
                    onKeep = { goAmount() },
                )
            ) goAmount()
        }
    }

    private fun gasLimit(): Long = asset.gasLimit()

    /** Strips a leading 0x. */
    private fun core(h: String): String = if (h.startsWith("0x", ignoreCase = true)) h.substring(2) else h

    /** Shows an error or caution under the amount, switching to the amount stage first. */
    private fun fail(main: String, caution: Boolean = false) {
        if (stage != Stage.AMOUNT) showStage(Stage.AMOUNT)
        val err = findViewById<TextView>(R.id.amountErr)
        if (caution) Kit.fieldCaution(null, err, main) else Kit.fieldError(null, err, main)
        err.gravity = Gravity.CENTER_HORIZONTAL
        Fx.reject(err)
    }

    // Saves the flow state into the bundle.
    private fun fillState(b: Bundle) {
        b.putString("hl.sym", asset.symbol)
        b.putString("hl.net", asset.network)
        b.putString("hl.payee", findViewById<EditText>(R.id.payee).text.toString())
        b.putString("hl.amount", findViewById<EditText>(R.id.amount).text.toString())
        b.putString("hl.stage", stage.name)
        b.putString("hl.phase", callPhase)
        b.putInt("hl.ref", reference)
        b.putString("hl.to", lastTo)
        b.putString("hl.amt", lastAmt)
        b.putString("hl.line", lineUsed)
        b.putLong("hl.placedAt", placedAt)
        b.putBoolean("hl.settled", callSettled)
        b.putBoolean("hl.retry", retryOnPrimary)
        builtFrame?.let { b.putString("hl.frame", it) }
        builtTxid?.let { b.putString("hl.txid", it) }
        b.putStringArrayList("hl.tried", ArrayList(triedGateways))
        pendingTel?.let { b.putString("hl.tel", it.toString()) }
    }

    /**
     * The amount text steps down in size as it grows longer instead of running off the edge.
     */
    private fun fitAmount() {
        val e = findViewById<EditText>(R.id.amount)
        val len = e.text.length
        val sp = if (len <= 8) 48f else if (len <= 11) 40f else if (len <= 15) 32f else 26f
        e.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp)
    }

    /**
     * Before the amount stage opens, PayeeUi.expected records the family, network and address. The
     * "To" line uses the address book label when the address is saved there.
     */
    private fun goAmount() {
        val to = findViewById<EditText>(R.id.payee).text.toString()
        RecipientPicker.familyOf(asset)?.let { PayeeUi.expected = Triple(it, asset.network, to) }
        val known = RecipientPicker.familyOf(asset)?.let { fam ->
            AddressBook.listFor(this, fam).firstOrNull { it.address.equals(to, true) }
        }
        findViewById<TextView>(R.id.amountTo).text =
            "To ${known?.label?.takeIf { it.isNotBlank() }?.let { "$it · " } ?: ""}${Kit.short(to, 8, 6)}"
        findViewById<TextView>(R.id.amountTitle).text = "Send ${asset.symbol}"
        showStage(Stage.AMOUNT)
    }

    /**
     * Any exception from Holdings is treated as no holding, and callers then treat the balance as
     * never read.
     */
    private fun held(symbol: String, network: String): Holdings.H? = try {
        Holdings.all(this).firstOrNull { it.ticker.equals(symbol, true) && it.network == network }
    } catch (_: Exception) { null }

    /**
     * Keys the stored frame to one gateway and starts the call. It records the gateway, the
     * pending confirmation and its scope (the chain and account for EVM sends, or zero and empty
     * for other kinds), then shows the placing state. After the frame ticker finishes, it builds
     * the tel: URI and, 500 ms later, either places the call or asks for CALL_PHONE under request
     * code 1.
     */
    private fun keyToGateway(gateway: String) {
        val frame = builtFrame ?: return
        lineUsed = gateway
        if (!triedGateways.contains(gateway)) triedGateways.add(gateway)

        builtTxid?.let { Prefs.setPendingConfirm(this, it, asset.network) }

        if (asset.kind == SendKind.NATIVE || asset.kind == SendKind.ERC20) {
            Prefs.setPendingConfirmScope(this, asset.chainId, Session.address ?: Prefs.address(this) ?: "")
        } else {
            Prefs.setPendingConfirmScope(this, 0L, "")
        }
        val status = findViewById<TextView>(R.id.status)
        val digits = findViewById<TextView>(R.id.digits)
        val line = findViewById<LineView>(R.id.line)

        showStage(Stage.CALL)
        callPhase = "placing"
        // Resetting placedAt to 0 makes onResume ignore this call until place() stamps it, so
        // returning before the dialer opens does not show the waiting state.
        placedAt = 0L

        findViewById<View>(R.id.callSave).visibility = View.GONE
        callState("Signed on this phone", null, false)
        track(1)
        findViewById<TextView>(R.id.callRef).text =
            "$lastAmt ${asset.symbol} to ${Kit.short(lastTo, 8, 6)} · Reference $reference"
        status.text = "Signed on this device. Reference $reference. Line $lineUsed."
        line.runProgress(1600)
        Fx.ticker(digits, "${frame.take(48)}…", 30) {
            status.text = "The call is the broadcast. Placing it now."
            callState("Placing the call", null, false)
            // The dial string is the gateway, two commas, then the frame; in a dial string, commas
            // are pauses before the next digits are sent. Uri.encode leaves ",", "*" and "+" as
            // they are and percent-encodes everything else.
            pendingTel = Uri.parse("tel:" + Uri.encode("${lineUsed},,$frame", ",*+"))
            Handler(Looper.getMainLooper()).postDelayed({
                if (checkSelfPermission(Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED) place()
                else PermissionGate.request(this, Manifest.permission.CALL_PHONE, 1)
            }, 500)
        }
    }

    /** The held amount for this ticker and network, and when it was read. */
    private fun lastRead(symbol: String, network: String): Pair<BigDecimal, Long>? {
        // Grouping commas are stripped before parsing, so "1,234.5" reads as 1234.5. Unparsable
        // text counts as no read.
        val h = held(symbol, network) ?: return null
        val amount = h.amount.replace(",", "").trim().toBigDecimalOrNull() ?: return null
        return amount to h.at
    }

    /**
     * The primary button's action depends on the flags that callState set, checked in order:
     * balance, top-up, start over, then the settled or retry path.
     */
    private fun leaveCall() {
        if (balanceOnPrimary) {
            balanceOnPrimary = false
            openBalance()
            return
        }
        if (topUpOnPrimary) {
            EchoWait.openTopUp(this)
            return
        }
        if (startOverOnPrimary) {
            // Once the user agrees to discard, the frame is dropped, the InFlight record is
            // cleared and retryOnPrimary is set. The recursive call therefore lands on the amount
            // stage, because "Start over" is only set through callState with settled true.
            SendWait.confirmDiscard(this, "payment") {
                builtFrame = null
                builtTxid = null
                showCallAgain(false)
                InFlight.clearFor(this, "SendActivity")
                startOverOnPrimary = false
                retryOnPrimary = true
                leaveCall()
            }
            return
        }
        // A settled call clears the phase, so onResume does not bring back the waiting or no-echo
        // screen.
        if (callSettled) callPhase = ""

        if (callSettled && retryOnPrimary) {
            callSettled = false
            retryOnPrimary = false
            showStage(Stage.AMOUNT)
            return
        }

        if (callSettled) {
            findViewById<EditText>(R.id.amount).setText("")
            callSettled = false
        }
        showStage(Stage.RECIPIENT)
    }

    /**
     * Runs when LiveState reports a change. A pending result is handled first. Outside the call
     * stage the recipient chrome is repainted, while an active call screen is left alone.
     */
    private fun onLive() {

        maybeShowInclusionResult()

        if (stage != Stage.CALL) paint()
    }

    /**
     * Offers to save only when canOfferSave agrees. The label prompt saves the entry and refreshes
     * the saved list.
     */
    private fun maybeOfferSaveRecipient() {

        if (!canOfferSave()) return
        val family = RecipientPicker.familyOf(asset) ?: return
        val addr = lastTo.trim()
        RecipientPicker.promptLabel(this, "Save recipient", addr) { label ->
            AddressBook.add(this, AddressBook.R(label, addr, family))
            Snack.show(this, "Recipient saved")
            paintSaved()
        }
    }

    /**
     * Turns a stored confirmation result into the final call screen, then clears it so the 1.5 s
     * poll handles each result once. ownTx is true when the result names no txid or names the one
     * signed here, and only then do the frame, history and InFlight record change. The txid is
     * shortened for display: a 64-character id shows its first 8 and last 6 characters.
     */
    private fun maybeShowInclusionResult() {
        val state = Prefs.confirmResultState(this) ?: return

        val net = Prefs.confirmResultNet(this).ifEmpty { "the network" }
        val fullTxid = Prefs.confirmResultTxid(this)
        val txid = fullTxid.let {
            if (it.length > 14) "${it.take(8)}…${it.takeLast(6)}" else it
        }

        val status = findViewById<TextView>(R.id.status)
        val line = findViewById<LineView>(R.id.line)

        val ownTx = builtTxid != null &&
            (fullTxid.isEmpty() || fullTxid.equals(builtTxid, true))

        // The stage change is animated only when the result arrives while another stage is on
        // screen.
        val freshArrival = stage != Stage.CALL

        showStage(Stage.CALL, freshArrival)
        // "resending" keeps the call open as waiting; every other state settles it.
        callPhase = if (state == "resending") "waiting" else "settled"

        showCallAgain(false)
        when (state) {
            "included" -> {
                status.text = "Sent. The line broadcast the exact transaction you signed to $net " +
                    "($txid). It can take a few minutes to show at the other end."
                callState("Sent", Kit.Status.CONFIRMED, true)
                overlay.hide()

                explorerHost?.let { host ->
                    host.removeAllViews()
                    val exNet = Prefs.confirmResultNet(this).ifEmpty { asset.network }
                    val exTx = fullTxid.ifEmpty { builtTxid ?: "" }
                    ExplorerQr.view(this, exNet, exTx)?.let {
                        host.addView(it)
                        host.visibility = View.VISIBLE
                    } ?: run { host.visibility = View.GONE }
                }
                track(3)
                line.runProgress(1)
                Fx.confirm(status)
                Fx.confirmTone()

                if (lineUsed.isNotBlank()) DialPlan.recordOutcome(this, lineUsed, true)
                paint()
                findViewById<View>(R.id.callSave).visibility =
                    if (ownTx && canOfferSave()) View.VISIBLE else View.GONE

                // Once included, the frame is dropped so Call again cannot be offered. The
                // persistInFlight call at the end then clears the InFlight record.
                if (ownTx) { builtFrame = null; builtTxid = null }
            }
            "resend-exhausted" -> {
                status.text = "The line couldn't read the payment clearly, even after your phone " +
                    "called again. Nothing was sent and your money has not moved. Tones can " +
                    "get blurred on the way, often on long international routes. Call again: " +
                    "it sends the same signed payment, so it can only land once."
                callState("Not sent", Kit.Status.NOT_SENT, true, "Start over")
                track(2, true)
                Fx.reject(status)
                // Call again resends the stored frame, so it is offered only for this screen's own
                // transaction while the frame is still held.
                showCallAgain(ownTx && builtFrame != null)

                if (lineUsed.isNotBlank()) DialPlan.recordOutcome(this, lineUsed, false)

                paint()
            }
            "no-credit" -> {
                status.text = "Nothing was sent, and your money has not moved. The line found no " +
                    "prepaid credit for this wallet. Add credit at linehub.example/topup, then tap " +
                    "Call again: it sends this same payment."
                callState("No credit. Nothing was sent.", Kit.Status.NOT_SENT, true, "Top up")
                track(2, true)
                Fx.reject(status)
                showCallAgain(ownTx && builtFrame != null)

            }
            "maintenance" -> {
                status.text = "LINEHUB is down for maintenance. Your payment was not sent. Please " +
                    "try again later. linehub.example has the latest news. No credit was used."
                callState("LINEHUB is down for maintenance. Nothing was sent.", Kit.Status.NOT_SENT, true)
                track(2, true)
                Fx.reject(status)
                showCallAgain(ownTx && builtFrame != null)
            }
            "nonce-fixed" -> {
                status.text = "Nothing was sent, and your money has not moved. $net had already " +
                    "moved past this payment's place in line, so it needs signing again. Tap " +
                    "Try again, check it and place it."
                callState("Not sent", Kit.Status.NOT_SENT, true, "Try again")
                track(2, true)
                Fx.reject(status)

                // The nonce has moved on, so the frame can never be included. It is dropped, and
                // "Try again" returns to the amount stage to sign anew.
                if (ownTx) { builtFrame = null; builtTxid = null }
                paint()
            }
            "resending" -> {
                status.text = "The line asked for the payment again, so it is redialling the same " +
                    "signed payment now. It can only ever land once, so nothing is sent twice."
                callState("Sending again", Kit.Status.RESENDING, false)
                track(1)
            }
            else -> {
                status.text = "A result came back for a different transaction. Your money is " +
                    "safe. Read your balance to see whether this payment went through before " +
                    "you send again."
                callState("Check your balance", Kit.Status.CHECK, true)
                showCallAgain(ownTx && builtFrame != null)

            }
        }
        // History gets the raw state string, for example "included" or "no-credit", under this
        // send's reference.
        if (ownTx && reference > 0) History.setSendStatus(this, reference, state)
        Prefs.clearConfirmResult(this)

        if (ownTx) {
            // persistInFlight clears the InFlight record when no frame remains and otherwise saves
            // the phase.
            persistInFlight(if (state == "resending") "resending" else callPhase)
        }
    }

    /**
     * Builds a sheet of other send routes. Hardware sessions see only the signed-transaction
     * import; the batch, smart-account and permit rows are added only for other sessions.
     */
    private fun moreWays() {
        val sheet = Sheet(this, "More ways to send")
        val body = sheet.body

        val items = ArrayList<View>()
        // Each row dismisses the sheet before running its action, and reads its title and body as
        // one content description.
        fun way(icon: Int, title: String, body2: String, go: () -> Unit) {
            items += Kit.row(this).apply {
                minimumHeight = Tok.dp(this@SendActivity, 64)
                setPadding(Tok.dp(this@SendActivity, 20), Tok.dp(this@SendActivity, 10),
                    Tok.dp(this@SendActivity, 12), Tok.dp(this@SendActivity, 10))
                addView(Kit.icon(this@SendActivity, icon, Tok.TEXT))
                addView(Kit.col(this@SendActivity).apply {
                    addView(Kit.text(this@SendActivity, title, Tok.Type.BODY_L))
                    addView(Kit.text(this@SendActivity, body2, Tok.Type.BODY_S, Tok.MUTED),
                        Kit.matchWrap(2, this@SendActivity))
                }, Kit.weight().apply { leftMargin = Tok.dp(this@SendActivity, 16) })
                addView(Kit.icon(this@SendActivity, R.drawable.ic_chevron, Tok.DIM, 16))
                setBackgroundResource(R.drawable.row_bg)
                contentDescription = "$title. $body2"
                setOnClickListener { Fx.tick(it); sheet.dismiss(); go() }
            }
        }

        if (!Session.isHardware()) way(R.drawable.ic_batch, "Send to many",
            "A list of payments, placed as calls one after another") {
            startActivity(Intent(this, BatchSendActivity::class.java)) }
        way(R.drawable.ic_carry, "Carry a signed transaction",
            "Broadcast one signed on another device") { openRailImport() }
        if (!Session.isHardware()) way(R.drawable.ic_key, "Send from a smart account", "A user operation the account pays gas for") { openSmartAccountSend() }
        if (!Session.isHardware()) way(R.drawable.ic_key, "Sign a token permit", "Let a spender use a token; nothing moves now") {
            startActivity(Intent(this, AuthorizeActivity::class.java)) }

        Kit.addGroup(body, Kit.groupList(this, items, 56), 4)
        sheet.show()
    }

    private fun openSmartAccountSend() {
        startActivity(Intent(this, SmartAccountSendActivity::class.java))
    }

    private fun openRailImport() {
        startActivity(Intent(this, RailImportActivity::class.java))
    }

    /**
     * XRP is left out here, because the XRP branch of onSendClick looks up its saved memo itself
     * at send time. A family with no memo kind also clears the pair, so a memo from an earlier
     * pick cannot stick.
     */
    private fun notePickedMemo(family: String, address: String) {
        // Keeps a memo saved for the picked recipient, together with the address it belongs to.
        if (AddressBook.memoKind(family) == null || family == "xrp") {
            acctMemo = null
            acctMemoFor = null
        } else {
            acctMemo = savedMemo(family, address)
            acctMemoFor = if (acctMemo != null) address.trim() else null
        }
    }

    /** Opens the balance screen for the asset being sent, using its catalog entry when there is one. */
    private fun openBalance() {
        // The catalog entry supplies the coin's display name. Without one, the screen gets only
        // the ticker and network.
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
        // The key is the uppercased ticker, a "|" and the network, for example "ETH|" followed by
        // the network name.
        startActivity(Intent(this, BalanceActivity::class.java)
            .putExtra("asset_key", "${ticker.uppercase()}|$network"))
    }

    /**
     * Repaints the recipient and amount chrome from the current asset. It runs on create and
     * resume, on every amount edit, after asset picks and from onLive outside the call stage, so
     * it must not touch the call overlay.
     */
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

        // Live assets get an editable payee, a kind-specific hint and, for EVM, the sync gate.
        // Non-live assets get a disabled payee and a receive-address button.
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
            val needsSync = isEvmSend &&
                Prefs.evmMaxFee(this, asset.chainId, addrForSync) == null
            sync.text = "Sync ${asset.network}${if (needsSync) " by call (10 cents)" else " again"}"
            sync.visibility = if (isEvmSend) View.VISIBLE else View.GONE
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
        val avail = if (asset.live) {
            syncedAvailable()
        } else null
        if (avail != null) {
            totalLabel.text = avail.first as CharSequence?
            availRow.visibility = View.VISIBLE
            (findViewById<View>(R.id.maxBtn)).visibility =
                if (avail.second != null) View.VISIBLE else View.GONE
        } else {
            availRow.visibility = View.GONE
        }
    }

    /**
     * Shows at most the first five saved recipients of this asset's family, in the order
     * AddressBook.listFor returns them; the heading hides when there are none.
     */
    private fun paintSaved() {
        val list: LinearLayout = findViewById(R.id.savedList)
        list.removeAllViews()
        val family = RecipientPicker.familyOf(asset)
        val saved = if (family == null) emptyList() else AddressBook.listFor(this, family)
        findViewById<View>(R.id.savedHead).visibility = if (saved.isEmpty()) View.GONE else View.VISIBLE
        val recent = saved.take(5).map { r ->
            RecipientPicker.recipientRow(this, r) { pickSaved(r) }
        }
        if (recent.isNotEmpty()) list.addView(Kit.groupList(this, recent, 60), Kit.matchWrap())
    }

    /**
     * Setting the text fires the payee watcher, so the picked address is validated as if typed.
     */
    private fun pickSaved(r: AddressBook.R) {
        (findViewById<EditText>(R.id.payee)).setText(r.address)
        notePickedMemo(r.family, r.address)
    }

    /**
     * Saves the send state for resumption while a frame is held; without a frame the record is
     * removed. The "sw." keys add the phase mapped to upper-case names (any other phase becomes
     * SETTLED), a holding flag, and the txid lowercased with Locale.ROOT so that the device locale
     * cannot change the letters.
     */
    private fun persistInFlight(phase: String?) {
        try {
            if (builtFrame == null) {
                InFlight.clearFor(this, "SendActivity")
                return
            }
            val bundle = Bundle()
            fillState(bundle)
            val map = LinkedHashMap(InFlight.mapOf(bundle))
            map["sw.phase"] = when (phase) {
                "noecho" -> "NO_RESULT"
                "placing" -> "CALLING"
                "waiting" -> "WAITING"
                "resending" -> "RESENDING"
                else -> "SETTLED"
            }
            map["sw.holding"] = true
            builtTxid?.let {
                map["sw.txid"] = it.lowercase(Locale.ROOT)
                map["sw.armed"] = true
            }
            InFlight.save(this, "SendActivity", emptyMap(), map)
        } catch (e: Exception) {
        }
    }

    /**
     * Needs pendingTel from keyToGateway or from a restored bundle; without it nothing happens.
     * After dialing it stamps placedAt, which onResume uses to show the waiting state, and
     * advances the reference counter.
     */
    private fun place() {
        val p = pendingTel ?: return
        CallGate.dial(this, p)
        placedAt = System.currentTimeMillis()
        explorerHost?.visibility = View.GONE
        overlay.show(CallOverlay.estimateSecs(builtFrame?.length ?: 0))
        Prefs.bumpCounter(this)
        Prefs.setRedial(this, p.toString())
        // For EVM sends, record the confirmed nonce as pending for this chain and account.
        if (asset.kind == SendKind.NATIVE || asset.kind == SendKind.ERC20) {
            val addr = Session.address ?: Prefs.address(this) ?: ""
            val confirmed = Prefs.raw(this)
                .getLong(Prefs.evmNonceKey(asset.chainId, addr), 0L)
            Prefs.setPendingSent(this, asset.chainId, addr, confirmed)
            // File the signed bytes with the TxID in the EvmSendBook; failures are ignored.
            val raw = builtFrame?.let { EvmReplace.rawOf(it, asset.chainId) }
            val txid = builtTxid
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
        // Persisted as placing before the History entry is written, so the record exists even if
        // the process dies mid-call.
        persistInFlight("placing")
        History.addSend(this, lastTo, "$lastAmt ${asset.symbol}", reference, lineUsed, asset.network, builtTxid)
        // Mark the payee as recently used in the address book.
        RecipientPicker.familyOf(asset)?.let { AddressBook.touch(this, lastTo, it) }
    }

    // The age words for a displayed amount: estimates say they are
    // estimates (with their read age unless the row is legacy), reads
    // carry their age.
    private fun readWords(h: Holdings.H?, l: Long): String = when {
        h?.via == "estimate" -> if (h.legacy) "estimated" else "estimated, read ${Holdings.ago(h.at)}"
        else -> "read ${Holdings.ago(l)}"
    }

    // Puts the screen back from a saved bundle; false when nothing was saved.
    private fun restoreState(bundle: Bundle): Boolean {
        val sym = bundle.getString("hl.sym") ?: return false
        val net = bundle.getString("hl.net")
        SendItem.list(this).firstOrNull { it.symbol == sym && it.network == net }?.let {
            asset = it
            paint()
        }
        findViewById<EditText>(R.id.payee).setText(bundle.getString("hl.payee", ""))
        findViewById<EditText>(R.id.amount).setText(bundle.getString("hl.amount", ""))
        validatePayee()
        reference = bundle.getInt("hl.ref", 0)
        lastTo = bundle.getString("hl.to", "")
        lastAmt = bundle.getString("hl.amt", "")
        lineUsed = bundle.getString("hl.line", "")
        placedAt = bundle.getLong("hl.placedAt", 0L)
        builtFrame = bundle.getString("hl.frame")
        builtTxid = bundle.getString("hl.txid")
        triedGateways.clear()
        bundle.getStringArrayList("hl.tried")?.let { triedGateways.addAll(it) }
        bundle.getString("hl.tel")?.let { pendingTel = Uri.parse(it) }
        callPhase = bundle.getString("hl.phase", "")
        val stage = try {
            Stage.valueOf(bundle.getString("hl.stage", "RECIPIENT"))
        } catch (e: Exception) {
            Stage.RECIPIENT
        }
        when {
            stage == Stage.AMOUNT -> goAmount()
            // A call already handed to the dialer is left for onResume, which sees pendingTel and
            // placedAt and shows the waiting state. A "placing" phase with placedAt 0 falls to the
            // last branch.
            stage == Stage.CALL && callPhase == "placing" && placedAt > 0L -> {} // a call being placed is left as it is
            stage == Stage.CALL && (callPhase == "waiting" || callPhase == "noecho") -> showStage(Stage.CALL, false)
            stage == Stage.CALL -> {
                showStage(Stage.CALL, false)
                callSettled = bundle.getBoolean("hl.settled", false)
                retryOnPrimary = bundle.getBoolean("hl.retry", false)
                findViewById<TextView>(R.id.callRef).text =
                    "$lastAmt ${asset.symbol} to ${Kit.short(lastTo, 8, 6)} \u00b7 Reference $reference"
            }
        }
        return true
    }

    // The decision review: checks computed from synced state plus the
    // measured fee, and a note only when a check warrants one.
    private fun reviewChecks(amt: BigDecimal):
        Pair<java.util.ArrayList<Pair<String, String>>, java.util.ArrayList<ConfirmSend.Note>> {
        val address = Session.address ?: Prefs.address(this).orEmpty()
        val token = asset.kind == SendKind.ERC20
        // The fee is paid in the NETWORK's native asset - for a token on
        // an L2 that is ETH, not the asset being sent.
        val feeSym = BatchNetworks.nativeOf(this, asset.chainId)?.symbol ?: "ETH"
        val cap = Prefs.evmMaxFee(this, asset.chainId, address)?.toBigIntegerOrNull()
        val sent = lastRead(asset.symbol, asset.network)
        val eth = if (token) lastRead(feeSym, asset.network) else null
        val check = ReviewCheck.check(ReviewCheck.Input(
            amt, token, asset.decimals,
            cap, gasLimit(),
            sent?.first, eth?.first))
        val rows = java.util.ArrayList<Pair<String, String>>()
        fun row(label: String, detail: String) = rows.add(label to detail)
        row("Network fee", check.fee?.let { "Up to ${ReviewCheck.fmtUp(it)} $feeSym" } ?: "Shown after a sync")
        when {
            !token && check.total != null ->
                row("Total", "Up to ${ReviewCheck.fmtUp(check.total)} ${asset.symbol}")
            token && check.fee != null -> // the sender spends amount + fee - nothing else leaves
                row("Total", "${amt.toPlainString()} ${asset.symbol} plus up to ${ReviewCheck.fmtUp(check.fee)} $feeSym")
        }
        // An estimate is never shown as a read.
        val h = held(asset.symbol, asset.network); val est = h?.via == "estimate"
        row("Balance", when (check.balance) {
            ReviewCheck.State.ENOUGH -> if (est)
                "Enough (about ${ReviewCheck.fmt(sent!!.first)} ${asset.symbol}, ${readWords(h, sent.second)})"
            else "Enough (last read ${ReviewCheck.fmt(sent!!.first)} ${asset.symbol}, ${Holdings.ago(sent.second)})"
            ReviewCheck.State.SHORT -> "Short by ${ReviewCheck.fmtUp(check.shortBy!!)} ${asset.symbol} (${if (est) readWords(h, sent!!.second) else "last read ${Holdings.ago(sent!!.second)}"})"
            else -> "Not read yet"
        })
        if (token) row("$feeSym for the fee", when (check.gas) {
            ReviewCheck.State.ENOUGH -> "Enough (last read ${ReviewCheck.fmt(eth!!.first)} $feeSym)"
            ReviewCheck.State.SHORT -> "Too low (last read ${ReviewCheck.fmt(eth!!.first)} $feeSym)"
            else -> "Not read yet"
        })
        // Each note comes from a check that needs it; a read costs 10
        // cents, stated on the action's label.
        val notes = java.util.ArrayList<ConfirmSend.Note>()
        // A short balance gives one warning. The text is milder when only the fee pushes the total
        // over the last read balance. Both versions offer a paid balance read.
        if (check.balance == ReviewCheck.State.SHORT) {
            val text = if (check.feeOnlyShort)
                "With the network fee, this is more than your last read balance (${ReviewCheck.fmt(sent!!.first)} ${asset.symbol}). Lower the amount a little, or read your balance first."
            else "That is more than your last read balance (${ReviewCheck.fmt(sent!!.first)} ${asset.symbol}). Read your balance first, or lower the amount. If the network refuses it, nothing leaves your wallet, but the call still uses 10 cents of credit."
            notes.add(ConfirmSend.Note(text, Tok.WARN,
                "Read my ${asset.symbol} balance (10 cents)") { openBalanceFor(asset.symbol, asset.network) })
        } else if (check.balance == ReviewCheck.State.ENOUGH && Holdings.offerRead(h, true)) {
            // Estimates cover this send, but never as if they were a
            // read: the note offers a real read.
            val est = "${ReviewCheck.fmt(sent!!.first)} ${asset.symbol}"
            notes.add(ConfirmSend.Note(getString(R.string.b22_review_est, est,
                if (h!!.legacy) getString(R.string.b22_older_read) else getString(R.string.b22_read_age, Holdings.ago(h.at))),
                Tok.MUTED,
                getString(R.string.b22_read_btn)) { openBalanceFor(asset.symbol, asset.network) })
        }
        // Token sends get an extra warning whenever the fee coin is short or was never read.
        if (token && check.gas != ReviewCheck.State.ENOUGH) notes.add(
            ConfirmSend.Note(
                "Sending ${asset.symbol} on ${asset.network} needs a little $feeSym on ${asset.network} to pay the network fee. " +
                    feeSym + " on " + asset.network + ": " + (if (check.gas == ReviewCheck.State.SHORT)
                        "too low for the fee (last read " + ReviewCheck.fmt(eth!!.first) + ")." else
                            "not read yet."),
                Tok.WARN, "Read it (10 cents)") { openBalanceFor(feeSym, asset.network) })
        return rows to notes
    }

    // The saved memo for an address, or null when there is none or it
    // cannot be read.
    private fun savedMemo(address: String, network: String): String? =
        try {
            AddressBook.memoFor(this, address, network)
        } catch (e: Exception) { null }

    // Shows or hides the option to place the same call again.
    private fun showCallAgain(show: Boolean) {
        findViewById<View>(R.id.retryOther).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.retryPanel).apply {
            text = SendWait.sameBytesNote("payment")
            visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    // Shown when the call got no echo: offers a balance read and, when a
    // frame was built, placing the same call again.
    private fun showNoEcho() {
        if (callPhase == "settled") return // already settled
        callPhase = "noecho"
        persistInFlight("noecho")
        findViewById<TextView>(R.id.status).setText(R.string.c14_send_no_echo)
        callState(getString(R.string.send_no_echo_title),
            Kit.Status.CHECK, true, getString(R.string.send_read_balance))
        track(2)
        findViewById<LineView>(R.id.line).runProgress(1L)
        // The same signed bytes may be placed again.
        showCallAgain(builtFrame != null)
        if (reference > 0) History.setSendStatus(this, reference, "no-echo")
    }

    // ── Flow stages ──────────────────────────────────────────

    private fun showStage(s: Stage, animate: Boolean = true) {
        val back = s.ordinal > stage.ordinal
        stage = s
        mapOf(
            Stage.RECIPIENT to R.id.stageRecipient,
            Stage.AMOUNT to R.id.stageAmount,
            Stage.CALL to R.id.theatre
        ).forEach { (st, id) ->
            val v = findViewById<View>(id)
            if (st == s) {
                v.visibility = View.VISIBLE
                if (animate && Fx.motionOn(this)) {
                    v.alpha = 0f
                    v.translationX = Tok.dpf(this, if (back) 24f else -24f)
                    v.animate().alpha(1f).translationX(0f)
                        .setDuration(280).setInterpolator(Fx.ENTER).start()
                }
            } else v.visibility = View.GONE
        }
        // The bottom navigation shows only on the recipient stage.
        findViewById<View>(R.id.bottomNav).visibility =
            if (s == Stage.RECIPIENT) View.VISIBLE else View.GONE
    }

    /**
     * Persists the waiting phase, then shows the early or regular waiting text. On phones that
     * EchoStreak.usPhone reports, the non-early path shows the longer text, a progress run and
     * Call again whenever a frame exists. Otherwise the line pulses, and Call again is offered
     * only in the early case.
     */
    private fun showWaiting(early: Boolean) {
        callPhase = "waiting"
        persistInFlight("waiting")
        val status = findViewById<TextView>(R.id.status)
        status.text = if (early) getString(R.string.c14_send_early, reference)
        else getString(R.string.c14_send_waiting, reference)
        showStage(Stage.CALL, animate = false)
        callState(
            getString(if (early) R.string.send_waiting_title_early else R.string.send_waiting_title),
            Kit.Status.BROADCAST, true
        )
        track(2)
        // US phones get the longer status text and a progress run instead of the pulse.
        if (!early && EchoStreak.usPhone(this)) {
            status.text = getString(R.string.u37_send_meta) + "\n\n" +
                getString(R.string.u37_send_more, "payment") + " Reference $reference."
            callState(getString(R.string.u37_send_title), Kit.Status.BROADCAST, true)
            findViewById<LineView>(R.id.line).runProgress(1L)
            showCallAgain(builtFrame != null)
            return
        }
        findViewById<LineView>(R.id.line).pulseForever()
        showCallAgain(early && builtFrame != null)
    }

    // A review note when the cached EVM gas data is a day old or older.
    private fun staleSyncRow(): List<Pair<String, String>> {
        if (asset.kind != SendKind.NATIVE && asset.kind != SendKind.ERC20) return emptyList()
        val addr = Session.address ?: Prefs.address(this) ?: return emptyList()
        val at = Prefs.evmGasSyncAt(this, asset.chainId, addr)
        if (at <= 0L || System.currentTimeMillis() / 1000 - at < 86_400)
            return emptyList()
        return listOf(getString(R.string.review_sync_label) to
            getString(R.string.review_sync_stale, Holdings.ago(at)))
    }

    // The Available row and the spendable maximum, from the last cached read.
    private fun syncedAvailable(): Pair<String, String?>? {
        val l = lastRead(asset.symbol, asset.network) ?: return null
        val h = held(asset.symbol, asset.network)
        val note = if (h?.via == "estimate") "about " else ""
        val avail = "Available: $note${ReviewCheck.fmt(l.first)} ${asset.symbol} " +
            "(${readWords(h, l.second)})"
        if (asset.kind != SendKind.NATIVE && asset.kind != SendKind.ERC20)
            return avail to null
        val me = Session.address ?: Prefs.address(this).orEmpty()
        val maxFee = Prefs.evmMaxFee(this, asset.chainId, me)?.toBigIntegerOrNull()
        val cap = ReviewCheck.max(
            l.first, asset.kind == SendKind.ERC20,
            asset.decimals, maxFee,
            gasLimit()
        )?.toPlainString()
        return avail to cap
    }

    // The symbol for a token contract: the bundled registry first, then the
    // user's custom tokens, then nothing.
    private fun tokenSymbolFor(chainId: Long, contract: String): String? =
        TokenRegistry.find(chainId, contract)?.symbol ?: try {
            CustomTokens.list(this).firstOrNull {
                it.chainId == chainId && it.contract.equals(contract, true)
            }?.symbol
        } catch (_: Exception) { null }

    /**
     * Redraws the three-step tracker. Steps up to done are filled, and the next step is marked
     * current unless broadcasting is set. For example, track(2) marks step 3 as current, while
     * track(2, true) leaves it pending. Connectors between rows darken once the step above them is
     * done.
     */
    private fun track(done: Int, broadcasting: Boolean = false) {
        val box = findViewById<LinearLayout>(R.id.tracker)
        box.removeAllViews()
        listOf(
            "Signed on this phone",
            "Sent as tones",
            "Confirmed by the line"
        ).forEachIndexed { i, label ->
            val n = i + 1
            val state = when {
                n <= done -> 2
                n == done + 1 && !broadcasting -> 1
                else -> 0
            }
            val row = Kit.row(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = Tok.dp(this@SendActivity, 36)
            }
            row.addView(View(this).apply {
                background = Kit.rounded(
                    if (state == 2) Tok.TEXT else 0,
                    Tok.dpf(this@SendActivity, 2f), Tok.dp(this@SendActivity, 1).coerceAtLeast(2),
                    if (state == 0) Tok.STROKE else Tok.TEXT
                )
            }, LinearLayout.LayoutParams(Tok.dp(this, 12), Tok.dp(this, 12)))
            row.addView(Kit.text(
                this, label, Tok.Type.BODY,
                if (state == 0) Tok.DIM else Tok.TEXT
            ).apply { textSize = 16f }, Kit.weight().apply { leftMargin = Tok.dp(this@SendActivity, 14) })
            box.addView(row)
            if (i < 2) box.addView(View(this).apply {
                setBackgroundColor(if (n <= done) Tok.TEXT else Tok.HAIRLINE)
            }, LinearLayout.LayoutParams(Tok.dp(this, 2), Tok.dp(this, 14)).apply { leftMargin = Tok.dp(this@SendActivity, 5) })
        }
    }

    // ── Entry and validation ─────────────────────────────────

    // An XRP X-address carries a destination tag. Unpack it into the payee and
    // the tag rather than passing it through as the payee. Returns true if unpacked.
    private fun unpackXAddress(): Boolean {
        if (asset.kind != SendKind.XRP_NATIVE) return false
        val field = findViewById<EditText>(R.id.payee)
        val raw = field.text.toString()
        if (!PaymentUri.looksLikeXAddress(raw)) return false
        val parsed = PaymentUri.parse(raw)
        parsed.error?.let { codeRefusal("This XRP address can't be used", it); return false }
        scannedDestTag = parsed.destTag
        scannedTagFor = parsed.payee
        field.setText(parsed.payee)
        Snack.show(this, if (parsed.destTag != null)
            "X-address unpacked: destination tag ${parsed.destTag} filled in."
        else "X-address unpacked.")
        return true
    }

    /**
     * strict shows a message even for an empty field. For non-live assets the check hides and
     * Continue stays enabled, since that button then opens the receive address.
     */
    private fun validatePayee(strict: Boolean = false) {
        val text = findViewById<EditText>(R.id.payee).text.toString()
        val check = findViewById<TextView>(R.id.payeeCheck)
        val box = findViewById<View>(R.id.payeeBox)
        val go = findViewById<Button>(R.id.toAmount)
        if (!asset.live) {
            check.visibility = View.GONE
            go.isEnabled = true; go.alpha = 1f
            box.setBackgroundResource(R.drawable.field_bg)
            return
        }
        val family = RecipientPicker.familyOf(asset)
        val ok = family != null && RecipientPicker.validAddress(family, text)
        go.isEnabled = ok
        go.alpha = if (ok) 1f else 0.4f
        if (text.isEmpty() && !strict) {
            check.visibility = View.GONE
            box.setBackgroundResource(R.drawable.field_bg)
            return
        }
        check.visibility = View.VISIBLE
        if (ok) {
            // A valid address always has a non-null family here, because ok requires one.
            val known = AddressBook.listFor(this, family!!)
                .firstOrNull { it.address.equals(text, ignoreCase = true) }
            check.text = if (known != null && known.label.isNotBlank())
                "Saved as ${known.label}"
            else "${asset.network} address"
            check.setTextColor(Tok.MUTED)
            check.setCompoundDrawablesRelative(null, null, null, null)
            box.setBackgroundResource(R.drawable.field_bg)
        } else {
            Kit.fieldError(
                box, check,
                "This doesn't look like ${article(asset.network)} ${asset.network} address. ${addressShape()}"
            )
        }
    }

    // ── Scan results ─────────────────────────────────────────

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_SCAN && resultCode == RESULT_OK) {
            data?.getStringExtra("qr")?.let { raw ->
                // A balance sync code first, then an EVM sync state code,
                // then a payment code.
                when (SyncPayload.apply(this, raw)) {
                    true -> { History.addSync(this, asset.symbol, asset.network, ""); Snack.show(this, "Balance synced"); return }
                    false -> { Snack.show(this, "That sync code is for a different wallet"); return }
                    null -> {}
                }
                when (EvmSyncState.apply(this, raw)) {
                    true -> { History.addSync(this, asset.symbol, asset.network, ""); paint(); Snack.show(this, "${asset.network} is ready to send."); return }
                    false -> { Snack.show(this, "That sync code is for a different wallet"); return }
                    null -> {}
                }
                applyScannedCode(PaymentUri.parse(raw))
            }
        }
    }

    // ── Navigation ───────────────────────────────────────────

    override fun onBackPressed() {
        when (stage) {
            Stage.AMOUNT -> showStage(Stage.RECIPIENT)
            Stage.CALL -> {
                balanceOnPrimary = false
                leaveCall()
            }
            else -> super.onBackPressed()
        }
    }

  /**
   * Returns at once when LockGuard bounces the screen, before any view exists. FLAG_SECURE keeps
   * this window out of screenshots and screen recordings. The asset is fixed from the intent
   * extras before any listener or paint runs.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (LockGuard.bounced(this)) return
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    setContentView(R.layout.activity_send)
    DialPlan.warmSimCountry(this)
    Edge.fit(this)
    Nav.bind(this, R.id.t_send)
    ContextHelp.attach(this, R.string.ch_send_t, R.string.ch_send_b, "send-call")

    // Screen-reader structure: a live region for stage/status text; passive chrome skipped.
    findViewById<View>(R.id.status).accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    findViewById<View>(R.id.callTitle).accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    findViewById<View>(R.id.line).importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    // Prefill from the intent's exact (symbol, network) match; unknown -> default asset.
    val sym = intent.getStringExtra("symbol")
    val net = intent.getStringExtra("network")
    // Only an exact symbol and network pair selects the asset. A missing or unknown pair falls
    // back to SendItem.default.
    val preset = if (sym != null) SendItem.list(this).firstOrNull { it.symbol==sym && it.network==net } else null
    asset = preset ?: SendItem.default(this)

    val payee = findViewById<EditText>(R.id.payee)
    val amount = findViewById<EditText>(R.id.amount)
    val dial = findViewById<Button>(R.id.dial)

    findViewById<Button>(R.id.syncBtn).setOnClickListener { UnboundSyncPlanner.run(this) }

    findViewById<View>(R.id.assetRow).setOnClickListener { showAssetPicker { paint(); render(payee, amount) } }
    findViewById<View>(R.id.scanPayee).setOnClickListener { scanClick(this, it) }

    // Paste from the system clipboard, then run the same validation as typing.
    // If nothing usable is on the clipboard, say so rather than failing silently.
    findViewById<View>(R.id.pastePayee).setOnClickListener {
      // A clipboard suggestion is tried before the raw clipboard text; when neither yields text,
      // an error snack says the clipboard is empty.
      val raw = network.minutes.hardline.wallet.CryptoGate.clipboardSuggestion(this)
        ?: network.minutes.hardline.wallet.CryptoGate.clipboard(this)
      if (!raw.isNullOrEmpty()) { payee.setText(raw); validatePayee() }
      else Snack.show(this, getString(R.string.clip_empty), Snack.Kind.ERROR)
    }
    // Saved recipients; tap to pick one.
    findViewById<TextView>(R.id.savedPayee).setOnClickListener { showSavedPayees() }

    // The recipient is re-checked as it is typed.
    payee.addTextChangedListener(ReceivePicker.watch { onPayeeChanged(payee) })
    findViewById<TextView>(R.id.maxBtn).setOnClickListener { setMaxAmount() }

    // The system keyboard stays hidden for the amount, which is typed on the keypad below. For
    // example, "1.5" followed by "." stays "1.5", and "⌫" drops the last character.
    amount.setShowSoftInputOnFocus(false)
    amount.addTextChangedListener(ReceivePicker.watch { paint(); fitAmount() })
    findViewById<FrameLayout>(R.id.keypadHost).addView(Keypad(this, Keypad.Mode.AMOUNT) {
      k -> val cur = amount.text.toString()
      val next = if (k== "⌫") cur.dropLast(1) else { if (k== "." && cur.contains(".")) cur else "$cur$k" }
      amount.setText(next); amount.setSelection(amount.text.length)
    })

    findViewById<Button>(R.id.retryOther).setOnClickListener { retryOther() }
    findViewById<Button>(R.id.toAmount).setOnClickListener { continueToAmount() }
    findViewById<View>(R.id.amountBack).setOnClickListener { showStage(Stage.RECIPIENT, true) }
    findViewById<View>(R.id.moreWays).setOnClickListener { moreWays() }

    findViewById<Button>(R.id.callDone).setOnClickListener { leaveCall() }
    findViewById<Button>(R.id.callSave).setOnClickListener { maybeOfferSaveRecipient() }

    // "From" that actually changes the account, not just describes one.
    (findViewById<View>(R.id.assetRow).parent as LinearLayout).let { group ->
      Kit.textButton(this, getString(R.string.send_from, AccountNames.title(this)), Tok.MUTED) {
        showAccountPicker { paint(); validatePayee() }
      }.apply {
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        setCompoundDrawablesRelative(null, null, this@SendActivity.getDrawable(R.drawable.ic_chevron_down)!!.mutate().apply {
          setTint(Tok.MUTED); setBounds(0, 0, Tok.dp(this@SendActivity, 16), Tok.dp(this@SendActivity, 16)) }, null)
        compoundDrawablePadding = Tok.dp(this@SendActivity, 6)
        contentDescription = getString(R.string.send_from, AccountNames.title(this@SendActivity)) + ". " + getString(R.string.acct_change)
        val lp = LinearLayout.LayoutParams(-2, -2).apply { topMargin = Tok.dp(this@SendActivity, 4); marginStart = -Tok.dp(this@SendActivity, 12) }
        group.addView(this, 1, lp)
      }
    }
    paint()
    validatePayee()
    // Hidden host for the explorer rows, placed right after the retry panel.
    (findViewById<View>(R.id.retryPanel).parent as? android.widget.LinearLayout)?.let { p ->
      explorerHost = Kit.col(this).apply { visibility = View.GONE }
      // Inserted right after the retry panel, if that panel's parent is a LinearLayout. Without
      // that parent explorerHost stays null, and the included branch skips the explorer view.
      p.addView(explorerHost, p.indexOfChild(findViewById(R.id.retryPanel)) + 1, Kit.matchWrap(24, this))
    }

    showStage(Stage.RECIPIENT, false)

    // Process death or a lock can land anywhere in the send flow. LockGuard.restored runs first;
    // the InFlight record for this screen is the fallback.
    val restored = LockGuard.restored(this, savedInstanceState)
      ?: InFlight.forScreen(this, "SendActivity", intent)?.let { InFlight.bundleOf(it.state) }
    // State from LockGuard comes first, then this screen's InFlight record. The entry stagger runs
    // only when neither yields a state that restoreState accepts.
    if (restored == null || !restoreState(restored))
      Fx.stagger(findViewById<View>(R.id.assetRow), findViewById(R.id.payeeBox))
    // The Send listener is attached last, after any restore has settled the asset and fields.
    dial.setOnClickListener { onSendClick(this, dial, payee, amount, it) }
  }

  /**
   * Stops the outcome poll and live updates while the screen is hidden; onResume starts both
   * again.
   */
  override fun onPause() {
    super.onPause()
    overlay.onPause()
    outcomePoll.removeCallbacks(outcomeTick)   // stop the poll while not on screen
    live.stop()
  }

  // Permission result for the dialer: nothing dials until the user grants CALL_PHONE,
  // and a denial says so plainly.
  override fun onRequestPermissionsResult(
    requestCode: Int, p: Array<out String>, g: IntArray
  ) {
    // Request code 1 comes from keyToGateway. On a grant the held dial is placed; on a denial it
    // is dropped, the screen says nothing was sent and the primary button becomes "Try again".
    if (requestCode == 1 && g.isNotEmpty()
        && g[0] == PackageManager.PERMISSION_GRANTED) { place(); return }
    if (requestCode == 1) {
      PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
      pendingTel = null
      findViewById<TextView>(R.id.status).text = "Nothing was sent. TELRPC sends by phone call, so it needs permission to make calls. Allow it, then place the send again."
      callState("Not sent", Kit.Status.NOT_SENT, true, "Try again")
      track(1, true)
    }
  }

  /**
   * Re-gates the payee and, when the user returns from the dialer, shows the waiting state once.
   * pendingTel is then cleared, so a later resume goes by callPhase instead. For example, a return
   * 20,000 ms after placedAt is not early.
   */
  override fun onResume() {
    super.onResume()
    paint()
    validatePayee()   // re-gate on resume
    // Back from the dialer: repaint the waiting state; otherwise restore the last call phase.
    if (pendingTel != null && placedAt > 0L) {
      showWaiting(System.currentTimeMillis() - placedAt < EARLY_MS)
      pendingTel = null
    } else when (callPhase) {
      "waiting" -> showWaiting(false)
      "noecho"  -> showNoEcho()
    }
    findViewById<View>(R.id.status).parent.let { (it as? ViewGroup)
      ?.let { p -> ScreeningRole.notice(this, p, p.indexOfChild(findViewById(R.id.status)) + 1) } }
    (findViewById<View>(R.id.assetRow).parent as? ViewGroup)?.let { ClockCheck.notice(this, it, 0) }
    maybeShowInclusionResult()
    // Removing before posting keeps a single tick chain even if onPause did not run first.
    outcomePoll.removeCallbacks(outcomeTick); outcomePoll.postDelayed(outcomeTick, 1500)
    live.start()
    overlay.onResume()   // rebind the overlay on return
  }

  /**
   * The same keys as the InFlight record, so both restore paths go through restoreState.
   */
  override fun onSaveInstanceState(out: Bundle) {
    super.onSaveInstanceState(out)
    fillState(out)
  }

    /** Opens the asset picker; the picked asset becomes the one this screen sends. */
    private fun showAssetPicker(onPicked: () -> Unit) = AssetPicker.show(this) { asset = it; onPicked() }

    /** After another asset is picked: the payee is checked for its family, the amount refitted. */
    private fun render(payee: EditText, amount: EditText) {
        // Validation is strict only when the payee has text, so the new family's error shows at
        // once for an existing address.
        validatePayee(payee.text.isNotEmpty())
        if (amount.text.isNotEmpty()) fitAmount()
    }

    /** The account sheet, in pick mode; [onChange] runs once another account is active. */
    private fun showAccountPicker(onChange: () -> Unit) = AccountSheet.show(this, pick = true, onChange = onChange)

    /** The saved recipients of this asset's family; a pick fills the payee and keeps its memo. */
    private fun showSavedPayees() {
        // Nothing opens for an asset with no address family.
        val family = RecipientPicker.familyOf(asset) ?: return
        val payee = findViewById<EditText>(R.id.payee)
        RecipientPicker.show(this, family, payee.text.toString()) { addr ->
            payee.setText(addr)
            notePickedMemo(family, addr)
        }
    }

    /** Re-checks the payee as it changes; an XRP X-address is unpacked first (which changes it again). */
    private fun onPayeeChanged(payee: EditText) {
        // When an X-address was unpacked, the resulting setText already triggered validation.
        if (payee.text.isNotEmpty() && unpackXAddress()) return
        validatePayee()
    }

    /** Fills in the spendable maximum the Available row offers. */
    private fun setMaxAmount() {
        // Does nothing without a cached read, or for non-EVM kinds, whose maximum is null.
        val max = syncedAvailable()?.second ?: return
        val amount = findViewById<EditText>(R.id.amount)
        amount.setText(max)
        amount.setSelection(amount.text.length)
    }

    /** Call again: the same signed frame, keyed to a line not tried yet when there is one. */
    private fun retryOther() {
        // Resends the same frame without rebuilding. pickBest receives the lines already tried,
        // and DialPlan.pick is the fallback when it returns null.
        keyToGateway(DialPlan.pickBest(this, triedGateways) ?: DialPlan.pick(this))
    }
}
