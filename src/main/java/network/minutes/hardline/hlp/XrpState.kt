package network.minutes.hardline.hlp

// XRP send state carried as text: `HLS2:xrp:<addr>:<seq>:<fee>:<lls>`, optionally
// followed by `:<balance_drops>:<owner_count>[:<dest_byte>]`.
object XrpState {

    // Classic XRPL address: base58 alphabet, 'r' prefix, 25-35 chars.
    private val ADDR = Regex("^r[1-9A-HJ-NP-Za-km-z]{24,34}$")

    data class XrpSendState(
        val address: String,
        val sequence: Long,
        val feeDrops: Long,
        val lastLedgerSeq: Long,
        // Reserve facts; null when the state carries none.
        val balanceDrops: Long? = null,
        val ownerCount: Long? = null,
        // Destination state and flags decoded from the optional trailing byte.
        val destState: Int = 0,
        val destFlags: Int = 0,
    )

    /** True when an `HLS2:xrp:` state carries a positive fee that [FeeCaps.xrpFeeOk] rejects. */
    fun feeTooHigh(text: String): Boolean {
        val f = text.trim().split(":")
        if (f.size >= 6 && f[0] == "HLS2" && f[1] == "xrp") {
            val fee = f[4].toLongOrNull()
            // A missing, non-numeric or zero fee returns false here; parse rejects those on its
            // own.
            if (fee != null && fee >= 1 && !FeeCaps.xrpFeeOk(fee)) return true
        }
        return false
    }

    fun isXrpState(text: String): Boolean = text.trim().startsWith("HLS2:xrp:")

    /** Is this state addressed to the wallet's own XRP address? An empty own address never matches. */
    fun isForThisWallet(ownAddr: String, state: XrpSendState): Boolean =
        ownAddr.isNotEmpty() && state.address == ownAddr

    /** Strict parse; null on anything malformed/out-of-policy. `HLS2:xrp:<addr>:<seq>:<fee>:<lls>`. */
    fun parse(text: String): XrpSendState? {
        val body = text.trim()
        if (!body.startsWith("HLS2:xrp:")) return null
        // The address alphabet has no ':', so a valid state keeps each field at a fixed index.
        val f = body.split(":")
        // Extended form adds `:<balance_drops>:<owner_count>[:<dest_byte>]` behind the same prefix.
        if (f.size != 6 && f.size != 8 && f.size != 9 ||
            f[0] != "HLS2" || f[1] != "xrp" || !ADDR.matches(f[2])) return null
        val seq = f[3].toLongOrNull() ?: return null
        // A sequence of 0 is accepted; only negatives fail.
        if (seq < 0) return null
        val fee = f[4].toLongOrNull() ?: return null
        if (fee < 1 || !FeeCaps.xrpFeeOk(fee)) return null
        val lls = f[5].toLongOrNull() ?: return null
        // Unlike the sequence, the last-ledger sequence must be at least 1.
        if (lls <= 0) return null
        // With six fields, the reserve facts stay null and the destination state and flags stay 0.
        if (f.size == 6) return XrpSendState(f[2], seq, fee, lls)
        // With eight or nine fields, both reserve facts must parse as numbers.
        val bal = f[6].toLongOrNull() ?: return null
        val own = f[7].toLongOrNull() ?: return null
        if (bal < 0 || own < 0) return null                                // reserve facts, >=0
        // Only a present trailing byte is validated; without one it defaults to 0.
        val flags = if (f.size == 9) f[8].toIntOrNull()?.takeIf { XrpReserve.validDestByte(it) } ?: return null else 0
        return XrpSendState(
            f[2], seq, fee, lls, bal, own, XrpReserve.destStateOf(flags), XrpReserve.destFlagsOf(flags))
    }
}
