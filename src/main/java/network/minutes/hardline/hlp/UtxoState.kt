package network.minutes.hardline.hlp

import network.minutes.hardline.crypto.PrevTx

/**
 * The UTXO-sync state string for DOGE and LTC, and how a received one is checked
 * before anything is signed with it.
 *
 * Format: HLS2:<doge|ltc>:<address>:<feeRate>:txid,vout,valueSats,prevTxHex|...
 */
object UtxoState {

    data class Utxo(
        val txid: String,
        val vout: Int,
        val valueSats: Long,
        /** null when the line did not send this coin their full previous tx. */
        val prevHex: String? = null,
    )

    data class UtxoSendState(
        val tag: String,          // "doge" | "ltc"
        val address: String,
        val feeRate: Long,
        val utxos: List<Utxo>,
    )

    // Upper bounds on a sync's fee rate, per coin.
    const val MAX_DOGE_FEE_RATE = 100_000L
    const val MAX_LTC_FEE_RATE = 1_000L
    // Upper bounds on a single fee, per coin.
    const val MAX_DOGE_FEE = 100_000_000L
    const val MAX_LTC_FEE = 1_000_000L

    private val TXID = Regex("^[0-9a-fA-F]{64}$")
    private val LTC_ADDR = Regex("^(ltc1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]{6,87}|[LM][1-9A-HJ-NP-Za-km-z]{25,40})$")
    // mainnet Dogecoin base58 address starting with D, A or 9.
    private val DOGE_ADDR = Regex("^[DA9][1-9A-HJ-NP-Za-km-z]{25,40}$")

    /**
     * Accepts only even-length hex of 20 to 200000 characters. An odd length or 200001 characters
     * is rejected.
     */
    private fun prevHexOk(s: String): Boolean =
        !(s.length % 2 != 0 || s.length < 20 || s.length >= 200001 ||
            s.any { c -> !(c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F') })

    fun isUtxoState(tag: String, text: String): Boolean =
        text.trim().startsWith("HLS2:$tag:")

    /** Null when malformed — never a partial state. */
    fun parse(expectedTag: String, text: String): UtxoSendState? {
        val s = text.trim()
        if (!s.startsWith("HLS2:$expectedTag:")) return null
        // Limit 5 leaves everything after the fourth colon in parts[4], so a stray colon ends up
        // in a coin entry and fails its field checks.
        val parts = s.split(":", limit = 5)
        if (parts.size != 5 || parts[0] != "HLS2" || parts[1] != expectedTag) return null
        val addrOk = when (expectedTag) {
            "ltc" -> LTC_ADDR.matches(parts[2])
            "doge" -> DOGE_ADDR.matches(parts[2])
            else -> false
        }
        if (!addrOk) return null
        val feeRate = parts[3].toLongOrNull() ?: return null
        if (!feeRateOk(expectedTag, feeRate)) return null
        val utxos = ArrayList<Utxo>()
        val utxoStr = parts[4]
        // An empty coin list parses as a state with no coins. Splitting "" would otherwise give
        // one empty entry and reject the state.
        if (utxoStr.isNotEmpty()) {
            for (entry in utxoStr.split("|")) {
                val fields = entry.split(",")
                val wantsPrev = (expectedTag == "doge" || expectedTag == "ltc") && fields.size == 4
                // An entry has three fields, or four when the fourth is valid previous-transaction
                // hex.
                if (!(fields.size == 3 || wantsPrev) || (wantsPrev && !prevHexOk(fields[3]))) return null
                val txid = fields[0]
                if (!TXID.matches(txid)) return null
                val vout = fields[1].toIntOrNull() ?: return null
                if (vout < 0) return null
                val value = fields[2].toLongOrNull() ?: return null
                if (value <= 0) return null
                // The previous transaction is stored lowercase.
                val prevHex = if (wantsPrev) fields[3].lowercase() else null
                utxos.add(Utxo(txid, vout, value, prevHex))
            }
        }
        return UtxoSendState(expectedTag, parts[2], feeRate, utxos)
    }

    /** True when the rate is at least 1 and not above the coin's cap. */
    fun feeRateOk(tag: String, feeRate: Long): Boolean {
        val cap = when (tag) {
            "doge" -> MAX_DOGE_FEE_RATE
            "ltc" -> MAX_LTC_FEE_RATE
            else -> Long.MAX_VALUE
        }
        // Zero and negative rates fail. A doge rate of 100000 passes and 100001 does not.
        return feeRate in 1..cap
    }

    /** True when [text] is a state for [tag] whose fee rate is positive but above the cap. */
    fun feeRateTooHigh(tag: String, text: String): Boolean {
        val p = text.trim().split(":", limit = 5)
        if (p.size != 5 || p[0] != "HLS2" || p[1] != tag) return false
        val rate = p[3].toLongOrNull() ?: return false
        // Rates below 1 count as malformed rather than too high, so they return false here.
        if (rate < 1) return false
        return !feeRateOk(tag, rate)
    }

    /** True when the fee is negative, above the coin's cap, or more than a tenth of the total. */
    fun feeLooksWrong(tag: String, feeSats: Long, totalSats: Long): Boolean {
        val cap = when (tag) {
            "doge" -> MAX_DOGE_FEE
            "ltc" -> MAX_LTC_FEE
            else -> Long.MAX_VALUE
        }
        // The cap test runs first, so for doge and ltc the multiply only sees capped fees. A fee
        // of 11 on a total of 100 is flagged (110 > 100), but a fee of 10 is not. A total of 0
        // skips the ratio test.
        return feeSats < 0 || feeSats > cap || (totalSats > 0 && feeSats * 10 > totalSats)
    }

    /** A sync is only honoured for the wallet whose address it carries. */
    fun isForThisWallet(ownAddr: String, state: UtxoSendState): Boolean =
        ownAddr.isNotEmpty() && state.address == ownAddr

    sealed class DogeCheck {
        class Ok(val utxos: List<Utxo>) : DogeCheck()
        object Missing : DogeCheck()
        class Bad(val why: String) : DogeCheck()
    }

    /** Empty when the send may proceed; a screen-specific message otherwise. */
    fun dogeMessage(c: DogeCheck): String = when (c) {
        is DogeCheck.Bad -> "A coin in this Dogecoin sync did not match its own transaction, " +
            "so the amounts cannot be trusted. Nothing was signed. Sync again."
        is DogeCheck.Missing -> "This Dogecoin sync does not include each coin's full previous " +
            "transaction, which this version needs to prove the amounts. Nothing was signed. " +
            "Sync again once relay.example/sync or the line sends them."
        else -> ""
    }

    /**
     * Checks every coin against its full previous transaction and keeps the proved value;
     * Missing when a coin has no previous transaction, Bad when one does not match.
     */
    fun verifyDoge(state: UtxoSendState, ownScript: ByteArray): DogeCheck {
        val verified = ArrayList<Utxo>(state.utxos.size)
        for (u in state.utxos) {
            // The first coin without its previous transaction ends the check, even if a later coin
            // would be Bad.
            val prev = u.prevHex ?: return DogeCheck.Missing
            val value = try {
                PrevTx.verifiedValue(prev, u.txid, u.vout, ownScript)
            } catch (e: PrevTx.Mismatch) {
                return DogeCheck.Bad(e.message ?: "mismatch")
            }
            // The proved value must equal the claimed one exactly. Any difference rejects the
            // whole sync.
            if (value != u.valueSats) return DogeCheck.Bad("value differs for ${u.txid}:${u.vout}")
            verified.add(u.copy(valueSats = value))
        }
        return DogeCheck.Ok(verified)
    }
}
