package network.minutes.hardline.hw.trezor.chains

import network.minutes.hardline.hw.core.UtxoCoin

/** The Bitcoin-family coins a Trezor signs: its coin name, address versions and sighash rules. */
enum class BtcCoinParams(
    val coin: UtxoCoin,
    val trezorName: String,
    /** Bech32 prefix of native segwit addresses, or null for a coin without them. */
    val hrp: String?,
    val p2pkh: Int,
    val p2sh: Set<Int>,
    /** Whether own accounts are native segwit (P2WPKH). */
    val segwit: Boolean,
    val sighash: Int,
    /** Whether inputs are signed over the BIP-143 digest with a fork id. */
    val forkId: Boolean,
    /** The coin name in the "<coin> Signed Message:" header. */
    val messageCoin: String,
) {
    BITCOIN(UtxoCoin.BITCOIN, "Bitcoin", "bc", 0x00, setOf(0x05), true, 0x01, false, "Bitcoin"),
    // Litecoin's P2SH addresses once used Bitcoin's version too.
    LITECOIN(UtxoCoin.LITECOIN, "Litecoin", "ltc", 0x30, setOf(0x32, 0x05), true, 0x01, false, "Litecoin"),
    DOGECOIN(UtxoCoin.DOGECOIN, "Dogecoin", null, 0x1E, setOf(0x16), false, 0x01, false, "Dogecoin"),
    BITCOINCASH(UtxoCoin.BITCOINCASH, "Bcash", null, 0x00, setOf(0x05), false, 0x41, true, "Bitcoin");

    companion object {
        fun of(coin: UtxoCoin): BtcCoinParams = entries.first { it.coin == coin }
    }
}
