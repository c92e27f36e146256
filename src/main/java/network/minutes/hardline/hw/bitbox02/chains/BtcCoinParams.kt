package network.minutes.hardline.hw.bitbox02.chains

import network.minutes.hardline.hw.core.UtxoCoin

/** The Bitcoin-family coins a BitBox02 signs (native segwit only): address versions, BIP-44 coin type and BTCCoin value. */
enum class BtcCoinParams(
    val coin: UtxoCoin,
    val hrp: String,
    val p2pkh: Int,
    val p2sh: Set<Int>,
    val coinName: String,
    val bip44Coin: Long,
    /** The firmware's BTCCoin value. */
    val bitboxCoin: Long,
) {
    BITCOIN(UtxoCoin.BITCOIN, "bc", 0x00, setOf(0x05), "Bitcoin", 0, 0),
    // Litecoin's P2SH addresses once used Bitcoin's version too.
    LITECOIN(UtxoCoin.LITECOIN, "ltc", 0x30, setOf(0x32, 0x05), "Litecoin", 2, 2);

    companion object {
        /** Null for a coin the BitBox02 does not sign. */
        fun of(coin: UtxoCoin): BtcCoinParams? = entries.firstOrNull { it.coin == coin }
    }
}
