/*
 * Gives the hardware-wallet screens a BCH address and a BCH send. address reads the hw device in
 * Session at the current index, and returns null when no device is set. send passes its arguments
 * on with fixed chain, coin and extra values.
 */
package network.minutes.hardline.ui

import android.app.Activity
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.hw.HwSendBranches

/* Bitcoin Cash on a hardware wallet: delegates to utxoSend with the BCH coin. */
internal object BchHw {
  fun address(): String? = Session.hw?.address(HwChain.BCH, Session.index)

  /**
   * The result p is unpacked for onSigned into the signed transaction, the inputs used, the
   * candidate UTXOs and the fee.
   */
  fun send(
    a: Activity,
    ownAddr: String,
    dest: String,
    amt: Long,
    feeRate: Long,
    coins: List<Triple<String, Int, Long>>,
    prevOf: (String) -> String?,
    notEnough: String,
    rows: (Long) -> List<Pair<String, String>>,
    onSigned: (BtcTx.SignedTx, List<BtcTx.Utxo>, List<BtcTx.Utxo>, Long) -> Unit
  ) = HwSendBranches.utxoSend(
    a, HwChain.BCH, BtcTx.Coin.BITCOINCASH, ownAddr, dest, amt, feeRate, coins,
    prevOf, true, 4294967295L, notEnough, rows
  ) { p -> onSigned(p.signed, p.inputs, p.candidates, p.fee) }
}
