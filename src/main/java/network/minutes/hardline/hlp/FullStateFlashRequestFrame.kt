package network.minutes.hardline.hlp

import android.content.Context
import network.minutes.hardline.crypto.Ada
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.crypto.Sol
import network.minutes.hardline.crypto.Trx
import network.minutes.hardline.crypto.Xrp
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session

/**
 * The full-state sync request a non-EVM send screen dials (ui.CallSync): the line calls back the
 * chain state of the own address as a v2 series (FlashCliCodec, 43690 header) whose blob
 * FlashStateCodec reads in format [Request.fmt]. The layout is the `*98` envelope that Bch, Nano,
 * Midnight and AcctChains build for their chains:
 *
 *   `*98` CC K [LL number] LL A [LL B] own CRC5 `#`
 *
 * - CC: the chain code (FlashStateCodec.CODE_*).
 * - K: 2 neither number nor B, 3 number only, 4 B only, 5 both.
 * - number: the call-back number (Prefs.flashCallbackNumber) after its two-digit length.
 * - A: a decimal after its two-digit length, "00" when empty: the amount to be sent in the chain's
 *   base unit (Bitcoin Cash: its last index; Nano and the account chains: empty).
 * - B: bytes (Hlp.bytesToDigits) after their two-digit length: the flags byte 1 (each coin's
 *   previous transaction, format 3) for BTC, LTC, DOGE and BCH; the payee for XRP and Tron (format
 *   3), Solana and the account chains; the most pending blocks for Nano.
 * - own: the own address, see [own]; Bch, Nano, Midnight and AcctChains write theirs.
 * - CRC5: Hlp.crc16 over "98" and the body, five digits.
 */
object FullStateFlashRequestFrame {

    /** The frame to dial, and the flash2 format the reply series comes in. */
    class Request(val frame: String, val fmt: Int)

    /** The 28-byte payment key hash of a Shelley Cardano address: the bytes after its header byte. */
    fun adaKeyHash(addr: String): ByteArray = Ada.decodeAddress(addr).copyOfRange(1, 29)

    /**
     * The own-address digits of the chains written here: BTC a type digit 0 and its witness
     * program, LTC and DOGE as BalanceFrame's payload (0 witness program, 2 key hash), Cardano its
     * payment key hash, Solana its key, Tron its 21 address bytes, XRP its account id.
     */
    fun own(code: String, addr: String): String? = try {
        when (code) {
            FlashStateCodec.CODE_BTC -> BtcTx.addressToScriptPubKey(BtcTx.Coin.BITCOIN, addr)
                .takeIf { it.size == 22 && it[0].toInt() == 0 }?.let { "0" + Hlp.bytesToDigits(it.copyOfRange(2, 22)) }
            FlashStateCodec.CODE_LTC -> BalanceFrame.altPayload("Litecoin", addr)?.substring(2)
            FlashStateCodec.CODE_DOGE -> BalanceFrame.altPayload("Dogecoin", addr)?.substring(2)
            FlashStateCodec.CODE_ADA -> Hlp.bytesToDigits(adaKeyHash(addr))
            FlashStateCodec.CODE_SOL -> Hlp.bytesToDigits(Sol.base58Decode(addr).also { require(it.size == 32) })
            FlashStateCodec.CODE_TRON -> Hlp.bytesToDigits(Trx.decodeAddress(addr))
            FlashStateCodec.CODE_XRP -> Hlp.bytesToDigits(Xrp.accountIdFromAddress(addr))
            else -> null
        }
    } catch (_: Exception) { null }

    /** The request for [ownAddr] on chain [code]; null when the address or payee can't be encoded. */
    fun build(ctx: Context, code: String, ownAddr: String, amount: Long, to: String, questionCost: String): Request? = try {
        val number = Prefs.flashCallbackNumber(ctx)
        val caps = Prefs.gridCaps(ctx)
        val amountField = if (amount > 0) amount.toString() else ""
        // The previous transactions are asked for where the signer needs them: a hardware wallet,
        // and every Dogecoin send (UtxoState.verifyDoge).
        val prev = byteArrayOf(Bch.OPT_PREV.toByte())
        val prevWanted = when (code) {
            FlashStateCodec.CODE_BTC, FlashStateCodec.CODE_LTC -> Session.isHardware() && caps and GridCaps.UTXO_PREVTX_V3 != 0
            FlashStateCodec.CODE_DOGE -> caps and GridCaps.DOGE_PREVTX_V3 != 0
            else -> false
        }
        when (code) {
            FlashStateCodec.CODE_BTC, FlashStateCodec.CODE_LTC, FlashStateCodec.CODE_DOGE, FlashStateCodec.CODE_ADA ->
                Request(frame(code, number, amountField, prev.takeIf { prevWanted }, own(code, ownAddr)!!), if (prevWanted) 3 else 2)
            FlashStateCodec.CODE_SOL ->
                Request(frame(code, number, amountField, to.takeIf { it.isNotEmpty() }?.let { Sol.base58Decode(it) }, own(code, ownAddr)!!), 2)
            // Tron's and XRP's format 3 adds the balances and the payee's state to the skeleton.
            FlashStateCodec.CODE_TRON, FlashStateCodec.CODE_XRP -> {
                val payee = when {
                    to.isEmpty() -> null
                    code == FlashStateCodec.CODE_TRON -> Trx.decodeAddress(to)
                    caps and GridCaps.XRP_STATE_V3 != 0 -> Xrp.accountIdFromAddress(to)
                    else -> null
                }
                Request(frame(code, number, amountField, payee, own(code, ownAddr)!!), if (payee != null) 3 else 2)
            }
            FlashStateCodec.CODE_BCH -> Request(Bch.syncRequest(Bch.ownPkh(ownAddr)!!, number, 0, Session.isHardware()), 2)
            FlashStateCodec.CODE_NANO ->
                Request(Nano.syncRequest(Nano.pubOf(ownAddr)!!, number, questionCost.removePrefix("p").toIntOrNull()), 2)
            FlashStateCodec.CODE_MN -> Request(Midnight.syncRequest(Midnight.decodeAddress(ownAddr)!!.second, number, amount), 2)
            else -> {
                val chain = AcctChains.Chain.ofCode(code)!!
                val own = AcctChains.syncAddressBytes(chain, Session.seed!!, Session.index)
                Request(AcctChains.syncRequest(chain, own, number, AcctChains.parsePayee(chain, to)), 2)
            }
        }
    } catch (_: Exception) { null }

    private fun frame(code: String, number: String, a: String, b: ByteArray?, own: String): String {
        val kind = (if (b == null) 2 else 4) + (if (number.isEmpty()) 0 else 1)
        val num = if (number.isEmpty()) "" else "%02d".format(number.length) + number
        val opt = b?.let { Hlp.bytesToDigits(it) }?.let { "%02d".format(it.length) + it } ?: ""
        val body = "$code$kind$num${"%02d".format(a.length)}$a$opt$own"
        return "*98$body${"%05d".format(Hlp.crc16("98$body"))}#"
    }
}
