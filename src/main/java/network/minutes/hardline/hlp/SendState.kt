package network.minutes.hardline.hlp

import network.minutes.hardline.crypto.Btc
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.store.Session

/**
 * BTC-send envelope codec (stateless).
 *
 * Wire: `HLS2:btc:<fromBech32>:<feeRateSat/vB>:<utxos>` where `<utxos>`
 * is `|`-joined `txid,vout,value[,prevTxHex]` (empty when there are none).
 */
object SendState {
    private val TXID = Regex("^[0-9a-fA-F]{64}$")
    private val BECH32 = Regex("^bc1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]{6,87}$")

    data class Utxo(
        /** 64-hex transaction id. */
        val txid: String,
        val vout: Int,
        val valueSats: Long,
        /** Optional serialized previous transaction as hex; null when not supplied. */
        val prevTxHex: String? = null
    )

    data class BtcState(
        val address: String,
        val feeRate: Long,
        val utxos: List<Utxo>
    )

    /** True when the text is a well-shaped BTC state whose fee rate fails the fee cap. */
    fun feeRateTooHigh(text: String): Boolean {
        val p = text.trim().split(":", limit = 5)
        if (p.size == 5 && p[0] == "HLS2" && p[1] == "btc") {
            val fee = p[3].toLongOrNull()
            // Returns false for malformed text or a fee below 1, so true means only that the cap
            // rejected an otherwise valid fee.
            if (fee != null && fee >= 1 && !FeeCaps.btcFeeRateOk(fee)) return true
        }
        return false
    }

    /**
     * Strict parser: only the exact canonical form parses; anything else yields null.
     */
    fun parse(text: String): BtcState? {
        val s = text.trim()
        if (!s.startsWith("HLS2:btc:")) return null
        // The limit keeps any further colons inside the UTXO field, where they cause a failed TXID
        // or number parse and a null result instead of being silently dropped.
        val p = s.split(":", limit = 5)
        if (p.size != 5 || p[0] != "HLS2" || p[1] != "btc") return null
        // Lowercased before matching, so an all-uppercase address is accepted and stored in
        // lowercase, which isForThisWallet relies on.
        val address = p[2].lowercase()
        if (!BECH32.matches(address)) return null
        val fee = p[3].toLongOrNull() ?: return null
        if (fee < 1 || !FeeCaps.btcFeeRateOk(fee)) return null
        val utxoField = p[4]
        val utxos = mutableListOf<Utxo>()
        // An empty field gives an empty UTXO list, not a failure.
        if (utxoField.isNotEmpty()) {
            for (u in utxoField.split("|")) {
                val f = u.split(",")
                // An empty entry, as from a trailing "|", splits into one field and is rejected.
                if (f.size != 3 && f.size != 4) return null
                // Optional 4th element: serialized previous tx as non-empty, even-length hex.
                val prevTx = if (f.size == 4) {
                    val h = f[3]
                    // For example "0a1" fails for odd length.
                    if (h.isEmpty() || h.length % 2 != 0 ||
                        h.any { !(it.isDigit() || it.lowercaseChar() in 'a'..'f') }
                    ) return null
                    h
                } else null
                if (!TXID.matches(f[0])) return null
                val vout = f[1].toIntOrNull() ?: return null
                if (vout < 0) return null
                val value = f[2].toLongOrNull() ?: return null
                if (value <= 0) return null
                utxos.add(Utxo(f[0], vout, value, prevTx))
            }
        }
        return BtcState(address, fee, utxos)
    }

    /**
     * True when the state's address is the one this wallet derives at `Session.index`,
     * via the hardware descriptor if connected, otherwise from the seed.
     */
    fun isForThisWallet(state: BtcState): Boolean {
        val hw = Session.hw
        // A connected hardware device takes precedence over the seed.
        if (hw != null) {
            val mine = hw.address(HwChain.BTC, Session.index)
            return state.address == mine?.lowercase()
        }
        val seed = Session.seed ?: return false
        val mine = Btc.bitcoin(seed, Session.index)
        return state.address == mine.lowercase()
    }

    /** True iff this is a BTC HLS2 send (so the handler routes to the BTC decoder). */
    fun isBitcoinState(text: String): Boolean = text.trim().startsWith("HLS2:btc:")
}
