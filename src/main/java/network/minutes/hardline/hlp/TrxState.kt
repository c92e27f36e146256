package network.minutes.hardline.hlp

/**
 * TRON (TRX) 送信状態文字列 `HLS2:trx:...` のパーサ／検証ヘルパ。**副作用ゼロ**。
 */
object TrxState {
    // TRON base58 アドレス: 先頭 "T" + 33文字
    private val ADDR = Regex("^T[1-9A-HJ-NP-Za-km-z]{33}$")
    // ref block: 2byte = 4 hex 桁
    private val HEX4 = Regex("^[0-9a-fA-F]{4}$")
    // ref block hash: 8byte = 16 hex 桁
    private val HEX16 = Regex("^[0-9a-fA-F]{16}$")

    /** [ownAddr] が空でなく、[TrxSendState.address] と一致するか。 */
    fun isForThisWallet(ownAddr: String, state: TrxSendState): Boolean =
        ownAddr.isNotEmpty() && state.address == ownAddr

    /** 前後の空白を除いて `HLS2:trx:` で始まるか。 */
    fun isTrxState(text: String): Boolean = text.trim().startsWith("HLS2:trx:")

    data class TrxSendState(
        /** アドレスの base58check。 */
        val address: String,
        /** ref block bytes (4 hex = 2byte、小文字化済み)。 */
        val refBlockBytesHex: String,
        /** ref block hash (16 hex = 8byte、小文字化済み)。 */
        val refBlockHashHex: String,
        /** 12トークン形式のときだけ存在する残高・資源情報。5トークン形式では null。 */
        val v3: V3? = null,
    )

    /**
     * 状態文字列を検証して [TrxSendState] を返す。不正／未対応形式なら null。
     *
     * 2形式のどちらかを期待:
     *  - 5トークン: `HLS2:trx:<address>:<refbytes>:<refhash>`
     *  - 12トークン: `HLS2:trx:<address>:<refbytes>:<refhash>:<trx>:<usdt>:<free_bw>:<energy>:<energy_fee>:<bw_fee>:<dest_byte>` ([V3] 参照)
     */
    fun parse(text: String): TrxSendState? {
        // Only surrounding whitespace is tolerated. Whitespace inside a token fails the regex or
        // number checks.
        val trimmed = text.trim()
        if (!trimmed.startsWith("HLS2:trx:")) return null
        // split keeps empty tokens. A trailing colon adds a token and breaks the 5/12 count, and
        // "::" yields an empty token that fails validation.
        val parts = trimmed.split(":")
        if (parts.size != 5 && parts.size != 12) return null
        if (parts[0] != "HLS2" || parts[1] != "trx") return null
        val address = parts[2]
        val refBytes = parts[3]
        val refHash = parts[4]
        if (!ADDR.matches(address)) return null
        if (!HEX4.matches(refBytes)) return null
        if (!HEX16.matches(refHash)) return null
        if (parts.size == 5) {
            // Hex is stored in lowercase whatever the input case.
            return TrxSendState(address, refBytes.lowercase(), refHash.lowercase())
        }
        // 12トークン形式: 5-10 の6トークンが残高/資源 (非負整数)
        val resourceTokens = parts.subList(5, 11)
        // Tokens 5..10 map to nums[0..5] in this order: trx, usdt, free_bw, energy, energy_fee,
        // bw_fee.
        val nums = resourceTokens.map {
            // The return is non-local from parse, because map is inline. A non-numeric token or
            // one beyond Long range rejects the whole string.
            val v = it.toLongOrNull() ?: return null
            if (v < 0) return null
            v
        }
        val destByte = parts[11].toIntOrNull() ?: return null
        // Values outside 0..15, and values with bit0-1 equal to 3, are rejected. For example 7
        // fails and 6 passes.
        if (!validDestByte(destByte)) return null
        // energy/bandwidth の単価が正でなければ不正とみなす
        if (nums[4] <= 0 || nums[5] <= 0) return null
        return TrxSendState(
            address, refBytes.lowercase(), refHash.lowercase(),
            V3(trxSun = nums[0], usdt = nums[1], freeBandwidth = nums[2], energy = nums[3],
               energyFeeSun = nums[4], bandwidthFeeSun = nums[5], destByte = destByte),
        )
    }

    /** 残高・資源情報 (12トークン形式)。 */
    data class V3(
        /** TRX 残高 (sun 単位)。 */
        val trxSun: Long,
        val usdt: Long,
        val freeBandwidth: Long,
        val energy: Long,
        val energyFeeSun: Long,
        val bandwidthFeeSun: Long,
        /** 状態 bitfield: bit0-1 = 受取アカウントの状態、bit2 = 受取側が USDT 保持済み、
         *  bit3 = 自分側が未アクティベート。 */
        val destByte: Int,
    ) {
        /** 自分側アカウントが未アクティベート (bit3)。 */
        val ownNotActivated: Boolean get() = (destByte and 0b1000) != 0

        /** 受取アカウントが既に USDT を持っている (bit2)。 */
        val payeeHoldsUsdt: Boolean get() = (destByte and 0b100) != 0

        /** 受取アカウントの状態 bit0-1。 */
        val payeeState: Int get() = destByte and 0b11
    }

    /** destByte の検証: 0..15 で、bit0-1 が 3 でないこと。 */
    fun validDestByte(v: Int) = v in 0..15 && (v and 0b11) != 0b11
}
