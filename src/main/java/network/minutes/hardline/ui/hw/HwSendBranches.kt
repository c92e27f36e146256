package network.minutes.hardline.ui.hw

import android.app.Activity

import java.math.BigDecimal
import java.math.BigInteger

import network.minutes.hardline.R
import network.minutes.hardline.crypto.Ada
import network.minutes.hardline.crypto.BtcCoinSelect
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.crypto.PrevTx
import network.minutes.hardline.crypto.Sol
import network.minutes.hardline.crypto.Trx
import network.minutes.hardline.crypto.Xrp
import network.minutes.hardline.hlp.FeeCaps
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.UtxoState
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.HwDescriptor
import network.minutes.hardline.hw.HwSign
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.store.PrevTxCache
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.ConfirmSend
import network.minutes.hardline.ui.FeeWarn

object HwSendBranches {

    /** The open hardware wallet; throws if none is open. */
    private fun hwDescriptor(): HwDescriptor =
        Session.hw ?: throw IllegalStateException("no hardware wallet open")

    /** EVM send: builds the unsigned transaction and signs it on the device. */
    fun evm(a: Activity, asset: SendItem, to: String, amt: BigDecimal,
            onBuilt: (SendItem.Built) -> Unit) {
        // The transaction is built before the sheet appears, so a build failure reaches the caller
        // before anything is shown.
        val evm = asset.buildUnsigned(a, to, amt)
        HwConfirmSheet(
            a, HwChain.EVM,
            { signer -> HwSign.evm(signer, hwDescriptor(), Session.index, asset, a, evm) },
            onBuilt,
        ).show()
    }

    /** Tron send, signed on the device. */
    fun tron(
        a: Activity,
        to: String,
        amount: Long,
        refBlockBytes: ByteArray,
        refBlockHash: ByteArray,
        timestamp: Long,
        expiration: Long,
        onSigned: (Trx.Signed) -> Unit,
    ) {
        HwConfirmSheet(
            a, HwChain.TRX,
            { signer ->
                HwSign.tron(
                    signer, hwDescriptor(), Session.index,
                    to, amount, refBlockBytes, refBlockHash, timestamp, expiration,
                )
            },
            onSigned,
        ).show()
    }

    /** Solana: the device signs the message from [message]; [finish] turns the result into the signed transaction. */
    fun solana(
        a: Activity,
        message: (ByteArray) -> ByteArray,
        finish: (ByteArray, ByteArray) -> Sol.Signed,
        onSigned: (Sol.Signed) -> Unit,
    ) {
        HwConfirmSheet(
            a, HwChain.SOL,
            { signer -> HwSign.solana(signer, hwDescriptor(), Session.index, message, finish) },
            onSigned,
        ).show()
    }

    /** XRP. The caller builds the unsigned payment; this signs it on the device. */
    fun xrp(a: Activity, u: Xrp.UnsignedPayment, onSigned: (String) -> Unit) {
        HwConfirmSheet(
            a, HwChain.XRP,
            { signer -> HwSign.xrp(signer, hwDescriptor(), Session.index, u) },
            onSigned,
        ).show()
    }

    /** The XRP account pubkey, or empty if the wallet reports none. */
    fun xrpPub(): ByteArray {
        // The `!!` throws if the wallet has no XRP address at this index. An empty pubkeyHex gives
        // an empty array rather than a decode error.
        val hex = hwDescriptor().addr(HwChain.XRP, Session.index)!!.pubkeyHex
        return if (hex.isEmpty()) ByteArray(0) else Hlp.hex(hex)
    }

    /** Cardano send, signed on the device. */
    fun cardano(
        a: Activity,
        inputs: List<Ada.Utxo>,
        outputs: List<Ada.Out>,
        amount: Long,
        fee: Long,
        payee: String,
        ownAddr: String,
        changeBases: List<Long>? = null,
        onSigned: (ByteArray) -> Unit,
    ) {
        HwConfirmSheet(
            a, HwChain.ADA,
            { signer ->
                HwSign.cardano(
                    signer, hwDescriptor(), Session.index,
                    inputs, outputs, amount, fee, payee, ownAddr, changeBases,
                )
            },
            onSigned,
        ).show()
    }

    const val ADA_WITNESS_OVERHEAD = 107

    /**
     * The hardware send path shared by the Bitcoin-family chains. Each selected input is checked
     * against its previous transaction before the unsigned transaction is prepared and handed to
     * [review]; the device signs once the review proceeds.
     *
     * Returns false if the wallet has no address for [chain], or if any input's previous
     * transaction is missing, malformed or doesn't carry the expected amount.
     */
    @Suppress("LongParameterList")
    fun utxo(
        a: Activity,
        chain: HwChain,
        coin: BtcTx.Coin,
        selected: List<Triple<String, Int, Long>>,
        prevTxOf: (txid: String, vout: Int) -> String?,
        ownAddr: String,
        destAddress: String,
        amount: Long,
        fee: Long,
        sequence: Long,
        review: (BtcTx.Unsigned, () -> Unit) -> Unit,
        onSigned: (BtcTx.SignedTx) -> Unit,
    ): Boolean {
        // A missing address returns false before any input is checked or any UI is shown.
        val pub = hwDescriptor().addr(chain, Session.index) ?: return false
        val myPub = Hlp.hex(pub.pubkeyHex)
        // Our own address's scriptPubKey, which every selected input must pay to.
        val myScript = BtcTx.addressToScriptPubKey(coin, ownAddr)
        val pubs = selected.map { (txid, vout, sats) ->
            val raw = prevTxOf(txid, vout) ?: return false
            // The previous transaction must itself show this output with the expected amount.
            val prevHex = try {
                // The witness is stripped and the bytes re-encoded as hex; removePrefix drops a
                // leading "0x" if the encoder adds one, so verifiedValue and PubUtxo get bare hex.
                val stripped = Hlp.toHex(PrevTx.stripWitness(Hlp.hex(raw))).removePrefix("0x")
                // The `return false` here and above leaves utxo itself, not just the map lambda,
                // because map is inline. One input whose previous transaction doesn't show exactly
                // `sats` paying to myScript at `vout` fails the whole send before anything is
                // prepared.
                if (PrevTx.verifiedValue(stripped, txid, vout, myScript) != sats) return false
                stripped
            } catch (_: Exception) {
                // Any parse or verification error counts as a bad previous transaction instead of
                // propagating.
                return false
            }
            BtcTx.PubUtxo(txid, vout, sats, myScript, myPub, prevHex)
        }
        val unsigned = BtcTx.prepare(coin, pubs, destAddress, amount, fee, ownAddr, sequence = sequence)
        // The device is asked to sign only once the caller's review proceeds.
        review(unsigned) { HwConfirmSheet(a, chain, { signer -> utxoSign(chain, unsigned, destAddress, signer) }, onSigned).show() }
        return true
    }

    private fun utxoSign(
        chain: HwChain,
        unsigned: BtcTx.Unsigned,
        destAddress: String,
        signer: HardwareSigner,
    ): BtcTx.SignedTx = HwSign.utxo(signer, hwDescriptor(), Session.index, chain, unsigned, destAddress)

    /**
     * Selects coins for a Bitcoin-family hardware send, reviews it and runs [utxo]. Returns a
     * failure message, or null once the send has been handed to the review.
     */
    @Suppress("LongParameterList")
    fun utxoSend(
        a: Activity,
        chain: HwChain,
        coin: BtcTx.Coin,
        ownAddr: String,
        dest: String,
        amount: Long,
        feeRate: Long,
        coins: List<Triple<String, Int, Long>>,
        prevOf: (String) -> String?,
        legacy: Boolean,
        sequence: Long,
        notEnough: String,
        rows: (feeSats: Long) -> List<Pair<String, String>>,
        onSigned: (UtxoPick) -> Unit,
    ): String? {
        val ownScript = BtcTx.addressToScriptPubKey(coin, ownAddr)
        val utxos = coins.map { (txid, vout, sats) ->
            BtcTx.Utxo(txid, vout, sats, ownScript, BigInteger.ONE)
        }
        val sel = try {
            if (legacy) BtcCoinSelect.select(utxos, amount, feeRate, BtcCoinSelect.LEGACY)
            else BtcCoinSelect.select(utxos, amount, feeRate)
        } catch (_: BtcCoinSelect.InsufficientFundsException) {
            // InsufficientFundsException is caught before the general Exception so a shortfall
            // shows notEnough rather than the generic prepare error.
            return notEnough
        } catch (_: Exception) {
            return a.getString(R.string.err_prepare)
        }
        // Refuse to sign on an implausible fee: DOGE and LTC by the chain's fee check,
        // BTC by the absolute fee cap.
        val feeChain = when (chain) {
            HwChain.DOGE -> "doge"
            HwChain.LTC -> "ltc"
            else -> ""
        }
        // BTC gets only the absolute cap and DOGE/LTC only the chain check. BCH has an empty
        // feeChain and is not BTC, so it passes through neither check.
        if ((feeChain.isNotEmpty() && UtxoState.feeLooksWrong(feeChain, sel.feeSats, amount))
            || (chain == HwChain.BTC && !FeeCaps.btcFeeOk(sel.feeSats))
        ) {
            return "The network fee looks wrong, so nothing was signed. Sync again to get a fresh fee."
        }
        // The vout argument is ignored because the lookup is by txid only. The caller's source is
        // tried first, then the local cache.
        val prevTxOf: (String, Int) -> String? = { t, _ -> prevOf(t) ?: PrevTxCache.get(a, t) }
        val ok = utxo(
            a, chain, coin,
            selected = sel.inputs.map { Triple(it.txid, it.vout, it.valueSats) },
            prevTxOf = prevTxOf,
            ownAddr = ownAddr, destAddress = dest, amount = amount,
            fee = sel.feeSats, sequence = sequence,
            review = { _, confirm ->
                val showConfirm: (List<String>) -> Unit = { notes ->
                    ConfirmSend.show(a, rows(sel.feeSats), "Confirm and place call", notes, onConfirm = { confirm() })
                }
                // Only BTC goes through the fee warning first.
                if (chain == HwChain.BTC) {
                    // Satoshis become BTC with scale 8, so 12500 gives 0.000125. toPlainString
                    // keeps small fees out of exponent form such as 1E-4.
                    val feeBtc = BigDecimal.valueOf(sel.feeSats, 8).stripTrailingZeros().toPlainString()
                    FeeWarn.gate(a, sel.feeSats, amount, "$feeBtc BTC", showConfirm)
                } else {
                    showConfirm(emptyList())
                }
            },
            onSigned = { signed: BtcTx.SignedTx ->
                PrevTxCache.put(a, signed.txid, signed.rawHex)
                onSigned(UtxoPick(signed, sel.inputs, utxos, sel.feeSats))
            },
        )
        // Any chain other than BTC, BCH and LTC is labelled Dogecoin.
        val label = when (chain) {
            HwChain.BTC -> "Bitcoin"; HwChain.BCH -> "Bitcoin Cash"
            HwChain.LTC -> "Litecoin"; else -> "Dogecoin"
        }
        // A false result can also mean the wallet has no address for the chain, but the
        // previous-transaction message is shown either way. hwDescriptor() throws here if no
        // wallet is open.
        return if (ok) null else a.getString(R.string.hw_e_prevtx, hwDescriptor().vendorLabel, label)
    }

    /** A signed UTXO send with the inputs it spent, the candidate coins and the fee. */
    class UtxoPick(
        val signed: BtcTx.SignedTx,
        val inputs: List<BtcTx.Utxo>,
        val candidates: List<BtcTx.Utxo>,
        val fee: Long,
    )

}
