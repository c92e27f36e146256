package network.minutes.hardline.ui

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.PayeeGuard
import network.minutes.hardline.hlp.PayeeLookup
import network.minutes.hardline.hlp.PaymentUri
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.store.AddressBook
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.CallOverlay
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.SelfSend
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/**
 * Sends one payment: the recipient, the amount, then the call that carries it.
 */
class SendActivity : Activity() {

    private lateinit var asset: SendItem

    /** Three screens, one at a time. */
    enum class Stage { RECIPIENT, AMOUNT, CALL }

    private var stage = Stage.RECIPIENT

    /** The call's current phase, saved with the flow state. */
    private var callPhase: String? = null
    private var reference = 0
    private var lastTo = ""
    private var lastAmt = ""
    private var lineUsed = ""
    private var placedAt = 0L
    private var callSettled = false
    private var retryOnPrimary = false
    private var startOverOnPrimary = false
    private var topUpOnPrimary = false
    private var balanceOnPrimary = false
    /**
     * ArrayList so it can be saved with the rest of the flow state.
     */
    private val triedGateways = ArrayList<String>()
    /**
     * The call overlay, made when first needed.
     */
    private val overlay by lazy { CallOverlay(this, findViewById<ViewGroup>(R.id.root)) }
    private var pendingTel: Uri? = null

    private var builtTxid: String? = null

    private var builtFrame: String? = null

    /**
     * The own address the member already agreed to send to.
     */
    private var ownPayeeOk: String? = null
    private var scannedDestTag: Long? = null
    private var scannedTagFor: String? = null


    /** Fills the payee, amount and destination tag from a scanned payment code, or refuses
     *  a code meant for another coin, network or token. */
    private fun applyScannedCode(req: PaymentUri.Request) {
        // A code that failed to parse stops here, and its error text becomes the sheet's detail
        // line.
        req.error?.let { return codeRefusal("This code can't be used here", it) }
        // A code for another coin family is refused outright.
        val mine = RecipientPicker.familyOf(asset)
        // The family check runs only when both families are known. A coin with no family lets any
        // code through to the payee.
        req.family?.let { fam ->
            if (mine != null && fam != mine) {
                // Families not listed here are still refused, named only as "another network".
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
        // Only a chain id that is present and differs is refused. A code without one is read as
        // being for the current chain.
        if (mine == "evm") {
            val chainId = req.chainId
            // An unlisted chain is still named, for example "network 56", so the refusal never
            // shows a blank.
            val name = chainId?.let { EvmChains.byId(it)?.name ?: "network $it" }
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
                    // With no chain in the code, the token is looked up on the coin's own chain.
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
        findViewById<EditText>(R.id.payee).setText(req.payee)
        // The payee is already filled even if the amount is dropped. The amount lands only when
        // positive and within the coin's decimals, so 0.1234567 on a 6-decimal coin is left blank.
        req.amountIn(asset.decimals)?.let { amt ->
            if (amt.signum() > 0 && amt.scale() <= asset.decimals) {
                findViewById<EditText>(R.id.amount).setText(amt.toPlainString())
                Snack.show(
                    this,
                    "Address and amount filled in from the code. Check both before you send.",
                )
            }
        }
        // Always overwritten, so a code without a tag clears a tag left by an earlier scan.
        scannedDestTag = req.destTag
        // Records which payee the tag came with, so the tag stays tied to that address.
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
        if (kind == null) {
            tag.visibility = View.GONE
        } else {
            // The tag copies the status view's text, leading glyph and padding, styled in the status colour.
            Kit.status(this, kind).let { k ->
                tag.text = k.text
                Tok.style(tag, Tok.Type.TAG, kind.color())
                // The array is ordered start, top, end, bottom. Only the leading glyph is carried
                // over to the tag.
                val four = k.compoundDrawablesRelative
                tag.setCompoundDrawablesRelative(four[0], null, null, null)
                tag.compoundDrawablePadding = k.compoundDrawablePadding
            }
            tag.visibility = View.VISIBLE
        }
        callSettled = settled
        // The primary button's role is inferred from its label, so these strings must match the
        // callers' exactly. "Done" clears every flag.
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
        // Blank or whitespace-only input never raises the offer.
        val to = lastTo.trim()
        if (to.isEmpty()) return false
        // The wallet's own address is never offered.
        val me = Session.address ?: Prefs.address(this)
        // Compared ignoring case, so a differently cased copy of the wallet's own address is still
        // excluded.
        if (me != null && to.equals(me, ignoreCase = true)) return false
        val fam = RecipientPicker.familyOf(asset) ?: return false
        // An invalid address is never offered for the book.
        if (!RecipientPicker.validAddress(fam, to)) return false
        // An address already in the book for this family is not offered again.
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
        // A coin that is not live skips every address check and takes the dial path instead.
        if (!asset.live) { findViewById<Button>(R.id.dial).performClick(); return }
        val addr = findViewById<EditText>(R.id.payee).text.toString().trim()
        val fam = RecipientPicker.familyOf(asset)
        if (fam != null && !RecipientPicker.validAddress(fam, addr)) {
            validatePayee(true)
            Fx.shake(findViewById<View>(R.id.payeeBox))
            return
        }
        // Self-send check, lookup verdict, then any refusal the guard raises.
        if (fam != null) {
            // The self-send result is worked out first and fed into the lookup, so its verdict can
            // come back as OWN.
            val self = SelfSend.isSelf(this, addr, asset.symbol, (asset.network))
            val (v, why) = PayeeLookup.judge(this, fam, addr, selfSend = self)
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
                // Stops here until the sheet is answered. Cancelling leaves the member on the
                // recipient screen.
                return
            }
            // An address that looks like a known one asks before going on.
            if (!PayeeUi.checkLookalike(
                    this, fam, asset.network, addr,
                    onPick = { picked ->
                        findViewById<EditText>(R.id.payee).setText(picked)
                        goAmount()
                    },
                    onSendAnyway = { goAmount() },
                )
            ) goAmount()
        }
    }

    private fun gasLimit(): Long = asset.gasLimit()

    /** Strips a leading 0x. */
    private fun core(h: String): String = if (h.startsWith("0x", ignoreCase = true)) h.substring(2) else h

    /** Shows an error or caution under the amount, switching to the amount stage first. */
    private fun fail(main: String, caution: Boolean = false) {
        // The error view lives on the amount screen, so that screen is shown first or the message
        // would be hidden.
        if (stage != Stage.AMOUNT) showStage(Stage.AMOUNT)
        val err = findViewById<TextView>(R.id.amountErr)
        if (caution) Kit.fieldCaution(null, err, main) else Kit.fieldError(null, err, main)
        err.gravity = Gravity.CENTER_HORIZONTAL
        Fx.reject(err)
    }

    // Saves the flow state into the bundle.
    private fun fillState(b: Bundle) {
        // Symbol and network are saved together, since both are needed to tell which coin the flow
        // was sending.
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
        // Optional values are written only when set, so a missing key reads back as null.
        builtFrame?.let { b.putString("hl.frame", it) }
        builtTxid?.let { b.putString("hl.txid", it) }
        // A copy, so later changes to the live list do not alter the saved state.
        b.putStringArrayList("hl.tried", ArrayList(triedGateways))
        pendingTel?.let { b.putString("hl.tel", it.toString()) }
    }

    /**
     * The amount text steps down in size as it grows longer instead of running off the edge.
     */
    private fun fitAmount() {
        val e = findViewById<EditText>(R.id.amount)
        val len = e.text.length
        // The size steps by character count. "12345.678" has 9 characters and gets 40sp, and 16 or
        // more characters get 26sp.
        val sp = if (len <= 8) 48f else if (len <= 11) 40f else if (len <= 15) 32f else 26f
        e.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp)
    }
}
