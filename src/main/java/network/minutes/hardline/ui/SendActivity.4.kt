package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import java.math.BigDecimal
import network.minutes.hardline.R
import network.minutes.hardline.hlp.AcctChains
import network.minutes.hardline.hlp.AcctRules
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.ReviewCheck
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session

class SendActivity : Activity() {
    private var acctMemo: String? = null
    private var acctMemoFor: String? = null
    private lateinit var asset: SendItem
    private var builtFrame: String? = null
    private var builtTxid: String? = null
    private var scannedDestTag: Long? = null
    private var scannedTagFor: String? = null

    companion object {
        // Routes the entered payee and amount to the send screen for the selected asset.
        private fun onSendClick(
            a: SendActivity,
            b: Button,
            addressField: EditText,
            amountField: EditText,
            view: View
        ) {
            // A closed session sends the user back to the launch screen and finishes this one, so
            // nothing below runs without an open session.
            if (!Session.isOpen()) {
                a.startActivity(Intent(a, LaunchActivity::class.java)); a.finish(); return
            }
            // An asset that is not live cannot be sent. The tap opens the receive screen with this
            // asset's symbol preselected instead.
            if (!a.asset.live) {
                Fx.tick(b)
                a.startActivity(Intent(a, ReceiveActivity::class.java).putExtra("preselect", a.asset.symbol))
                return
            }
            // Each per-kind branch below follows the same order: tick, trim the payee, convert the
            // amount to integer base units, reject, then hand off to that chain's own send screen.
            // The tick comes first, so the tap gets feedback even when the input is rejected.
            if (a.asset.kind == SendKind.BTC_UTXO) {
                Fx.tick(b)
                val btcTo = addressField.text.toString().trim()
                // A conversion that throws becomes -1, so the single `<= 0` check below rejects
                // unparseable, zero and negative amounts alike.
                val btcSats = try {
                    BtcSendActivity.toSats(amountField.text.toString())
                } catch (e: Exception) {
                    -1L
                }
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
                // The "dt" extra is added only when a scanned tag matches this payee or a memo was
                // saved for it; otherwise the intent carries no tag at all.
                if (xrpTag != null) {
                    xrpIntent.putExtra("dt", xrpTag)
                }
                a.startActivity(xrpIntent)
                return
            }
            // This uses the same screen and the same toSun conversion as TRX_NATIVE. Only the
            // extra key differs: "usdt" here, "sun" there.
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

            if (a.asset.kind == SendKind.BCH_UTXO) {
                Fx.tick(b)
                val bchTo = addressField.text.toString().trim()
                // This converter returns null instead of throwing, so null is mapped to -1 for the
                // same positive-amount check.
                val bchSats = network.minutes.hardline.hlp.Bch
                    .toSats(amountField.text.toString()) ?: -1L
                val prob = network.minutes.hardline.hlp.Bch.payeeProblem(bchTo)
                // `when` takes the first match. The specific payee messages ("btc", "prefix") must
                // stay ahead of the generic one, and the dust check comes after validity, so a bad
                // payee or amount never shows the dust message.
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

            if (a.asset.kind == SendKind.NANO) {
                Fx.tick(b)
                val nanoTo = addressField.text.toString().trim()
                val nanoNorm = network.minutes.hardline.hlp.Nano.pubOf(nanoTo)
                val nanoRaw = network.minutes.hardline.hlp.Nano.parseAmount(amountField.text.toString())
                when {
                    // A null from either parser means a bad payee or a bad amount, and both get
                    // one shared message.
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

            // A "preview" payee gets its own message. Any other problem, or a non-positive amount,
            // falls through to the generic one. The payee is lowercased before hand-off.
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

            if (a.asset.kind == SendKind.ACCT) {
                Fx.tick(b)
                val chain = AcctChains.Chain.ofCode(a.asset.chainCode)
                val acctTo = addressField.text.toString().trim()
                // An unknown chain code and a payee the parser throws on both end up as null here,
                // so the check below treats them the same way.
                val acctPayee = if (chain != null) try {
                    AcctChains.parsePayee(chain, acctTo)
                } catch (e: Exception) {
                    null
                } else null
                val acctWei = AcctRules.toBase(amountField.text.toString(), a.asset.decimals)
                // One message covers an unknown chain, a bad payee and an amount AcctRules.toBase
                // could not convert for the asset's decimals.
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
                    // text, so it still applies when parsing changes the payee's form.
                    a.acctMemoFor == acctPayee.text || a.acctMemoFor == acctTo
                }?.let { acctIntent.putExtra("memo", it) }
                a.startActivity(acctIntent)
                return
            }

            // Every kind not handled above takes this path, which requires an EVM-format payee.
            val to = addressField.text.toString().trim()
            val amount = try {
                BigDecimal(amountField.text.toString().trim())
            } catch (_: Exception) {
                null
            }
            // Zero and negative amounts are rejected along with unparseable ones, and all of them
            // show the same invalid-send message.
            if (!Hlp.isValidEvm(to) || amount == null || amount.signum() <= 0) {
                a.fail(a.getString(R.string.c14_send_invalid)); return
            }
            // An already-built transaction must be discarded first. Once the discard is confirmed,
            // performClick re-enters this handler from the top, so every check above runs again on
            // the current fields.
            if (a.builtFrame != null) {
                // a transaction is already built: discard it before starting over
                SendWait.confirmDiscard(a, "payment") {
                    a.builtFrame = null; a.builtTxid = null; b.performClick()
                }
                return
            }
            // The review rows are computed before fee gating, so the gate callback can show them
            // without recomputing.
            val (rows, needed) = a.reviewChecks(amount)
            // Falls back from the session address to the stored one, then to an empty string,
            // which is passed to Prefs.evmMaxFee as the sender.
            val spendFrom = Session.address ?: Prefs.address(a) ?: ""
            // A fee is estimated only for NATIVE. Every other kind gets null, so the gate receives
            // zero and the display reads "0" plus the symbol.
            val feeUp =
                if (a.asset.kind == SendKind.NATIVE) {
                    val feePerGas = Prefs.evmMaxFee(a, a.asset.chainId, spendFrom)
                    // A stored fee that is missing or not an integer string becomes null before it
                    // reaches ReviewCheck.feeUnits.
                    ReviewCheck.feeUnits(feePerGas?.toBigIntegerOrNull(), a.gasLimit())
                } else null
            val feeDisplay = (feeUp?.let {
                ReviewCheck.fmtUp(it)
            } ?: "0") + " " + a.asset.symbol
            // The review screen opens only through the gate's callback, never directly, so every
            // EVM send passes the fee check first.
            FeeWarn.gate(a, feeUp ?: BigDecimal.ZERO, amount, feeDisplay) {
                a.showReview(rows, needed, to, amount, b)
            }
        }
    }
}
