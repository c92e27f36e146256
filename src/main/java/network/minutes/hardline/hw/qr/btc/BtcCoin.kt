package network.minutes.hardline.hw.qr.btc

import network.minutes.hardline.hw.core.UtxoCoin
import network.minutes.hardline.hw.qr.util.Base58
import network.minutes.hardline.hw.qr.util.Bech32
import network.minutes.hardline.hw.qr.util.Crypto

/**
 * Network parameters of the UTXO coins signed over crypto-psbt: bech32 prefix (null without
 * segwit), base58 version bytes, and the single-key script an account key owns (P2WPKH with
 * segwit, else P2PKH).
 */
enum class BtcCoin(val coin: UtxoCoin, val hrp: String?, val p2pkh: Int, val p2sh: Set<Int>) {
    BITCOIN(UtxoCoin.BITCOIN, "bc", 0x00, setOf(0x05)),
    LITECOIN(UtxoCoin.LITECOIN, "ltc", 0x30, setOf(0x32, 0x05)),
    DOGECOIN(UtxoCoin.DOGECOIN, null, 0x1e, setOf(0x16));

    val displayName: String get() = coin.chain.displayName
    val segwit: Boolean get() = hrp != null

    /** The account's receive address: bech32 P2WPKH, or base58 P2PKH without segwit. */
    fun addressOf(pub: ByteArray): String {
        val h = Crypto.hash160(Crypto.compress(pub))
        return if (hrp != null)
            Bech32.encodeRaw(hrp, intArrayOf(0) + Bech32.convertBits(h.map { it.toInt() and 0xff }.toIntArray(), 8, 5, true))
        else Base58.btc.encodeCheck(byteArrayOf(p2pkh.toByte()) + h)
    }

    fun ownScript(pub: ByteArray): ByteArray {
        val h = Crypto.hash160(Crypto.compress(pub))
        return if (segwit) BtcScript.p2wpkh(h) else BtcScript.p2pkh(h)
    }

    companion object {
        fun of(c: UtxoCoin): BtcCoin =
            entries.firstOrNull { it.coin == c } ?: throw IllegalArgumentException("${c.chain.displayName} is not signed over QR")
    }
}
