package network.minutes.hardline.hw.ledger.chains.btc

import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.ledger.crypto.Secp256k1

/** The prepared transaction: coin context plus every fact the protocol and verification need. */
class BtcPlan(
    val coin: BtcCoin,
    val version: Long,
    val locktime: Long,
    val ins: List<In>,
    val outs: List<Out>,
) {
    class In(
        val txid: String,
        val vout: Int,
        val value: Long,
        val pub: ByteArray,         // compressed
        val path: HdPath,
        val sequence: Long,
        val prevTx: ByteArray?,     // previous raw tx with witness data stripped, if supplied
        val script: ByteArray,      // own script for the compressed key
    )

    class Out(val value: Long, val script: ByteArray, val changePath: HdPath?)

    companion object {
        /** Prepare a request: resolve each input's key path and each output's script/classification. */
        fun of(tx: UnsignedTx.Utxo, pubOf: (HdPath) -> ByteArray): BtcPlan {
            val coin = BtcCoin.of(tx.coin.chain)
            val ins = tx.inputs.map { i ->
                val pub = Secp256k1.compress(pubOf(i.path))
                In(
                    txid = i.txid.lowercase(),
                    vout = i.vout,
                    value = i.amountSats,
                    pub = pub,
                    path = i.path,
                    sequence = i.sequence,
                    prevTx = i.prevTx?.let(BtcCodec::stripWitness),
                    script = coin.ownScript(pub),
                )
            }
            val outs = tx.outputs.map { o ->
                if (o.changePath != null)
                    Out(o.amountSats, coin.ownScript(pubOf(o.changePath!!)), o.changePath)
                else Out(o.amountSats, coin.script(o.address!!), null)
            }
            // Inputs and outputs keep the order of the request.
            return BtcPlan(coin, tx.version, tx.lockTime, ins, outs)
        }
    }
}
