package network.minutes.hardline.hw.ledger.chains.btc

import network.minutes.hardline.hw.core.CashAddr
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.ledger.crypto.Base58
import network.minutes.hardline.hw.ledger.crypto.Bech32
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.crypto.Secp256k1

/**
 * The UTXO coins the Ledger apps sign: the script of an own key ([segwit]: native P2WPKH, else
 * P2PKH), the sighash rules and the message-signing coin name.
 */
enum class BtcCoin(
    val chain: HwChain,
    val segwit: Boolean,
    /** Whether inputs are signed over the BIP-143 digest (segwit, and Bitcoin Cash's fork id). */
    val bip143: Boolean,
    val sighash: Int,
    val messageCoin: String,
    private val hrp: String?,
    private val p2pkh: Int,
    private val p2sh: Int,
) {
    BITCOIN(HwChain.BITCOIN, true, true, BtcCodec.SIGHASH_ALL, "Bitcoin", "bc", 0x00, 0x05),
    LITECOIN(HwChain.LITECOIN, true, true, BtcCodec.SIGHASH_ALL, "Litecoin", "ltc", 0x30, 0x32),
    DOGECOIN(HwChain.DOGECOIN, false, false, BtcCodec.SIGHASH_ALL, "Dogecoin", null, 0x1E, 0x16),
    BITCOINCASH(HwChain.BITCOINCASH, false, true, BtcCodec.SIGHASH_ALL_FORKID, "Bitcoin", null, 0x00, 0x05);

    /** The output script paying the key [pub] (33 or 65 bytes) in this coin's own form. */
    fun ownScript(pub: ByteArray): ByteArray {
        val h = Hashes.hash160(Secp256k1.compress(pub))
        return if (segwit) BtcCodec.p2wpkhScript(h) else BtcCodec.p2pkhScript(h)
    }

    /** The output script an [address] of this coin pays to. */
    fun script(address: String): ByteArray {
        if (hrp != null && address.lowercase().startsWith(hrp + "1")) return Bech32.segwitScript(hrp, address.lowercase())
        // A cashaddr is 42 characters or more; a base58 address 34 at most.
        if (this == BITCOINCASH && address.length >= 42) return CashAddr.deviceScript(address)
        val raw = Base58.btc.checkDecode(address)
        require(raw.size == 21) { "not a ${chain.displayName} address" }
        val h = raw.copyOfRange(1, 21)
        return when (raw[0].toInt() and 0xFF) {
            p2pkh -> BtcCodec.p2pkhScript(h)
            p2sh -> byteArrayOf(0xA9.toByte(), 0x14) + h + byteArrayOf(0x87.toByte())
            else -> throw IllegalArgumentException("not a ${chain.displayName} address")
        }
    }

    companion object {
        fun of(chain: HwChain): BtcCoin =
            entries.firstOrNull { it.chain == chain } ?: throw IllegalArgumentException("$chain is not a UTXO coin")
    }
}
