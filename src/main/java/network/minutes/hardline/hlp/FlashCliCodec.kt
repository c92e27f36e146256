package network.minutes.hardline.hlp

import java.math.BigDecimal
import java.math.BigInteger

/**
 * Pure codec for the digits-only flash CLI records: sync headers (tiered nonce/fee),
 * sign-back confirmations, not-read notices, balance echoes and the chunked
 * flash / flash2 sync frames. Every input is reduced to its decimal digits first.
 */
object FlashCliCodec {
    // Low-tier sync header (8002): marker + nonce(6) + tier(1).
    const val LOW_TIER_MARKER = "8002"

    // notRead (8004): marker + reason(1) + "000000".
    const val REQUEST_NOT_READ_MARKER = "8004"

    // sync data (8005): marker + seq(2) + data(5).
    const val FLASH_SYNC_DATA = "8005"

    // sync header (8006): marker + totalFrames(2) + digitLen(4) + fmtVer(1).
    const val FLASH_SYNC_HEADER = "8006"

    // Sign-back confirm (8007): marker + subtype(1) + ref(6).
    const val CONFIRM_MARKER = "8007"

    // Prefix of the flash DID (8008): marker + nonce(6) + tier(1).
    const val FLASH_DID = "8008"

    // Balance echo (8009): marker + exponent(1) + mantissa(6).
    const val BALANCE_MARKER = "8009"

    private const val FLASH_SEQ_LEN = 2
    private const val FLASH_DATA_LEN = 5
    private const val FLASH_TF_LEN = 2
    private const val FLASH_DL_LEN = 4
    private const val FLASH_FV_LEN = 1
    const val FLASH_MAX_FRAMES = 99

    const val NOT_READ_CRC = 1
    const val NOT_READ_INCOMPLETE = 2
    const val NOT_READ_UNKNOWN = 3
    const val NOT_READ_NOT_LINKED = 4
    const val NOT_READ_NO_CREDIT = 5

    // confirmation subtypes.
    const val CONF_SUBTYPE_MAC = 0
    const val CONF_SUBTYPE_INCLUSION = 1
    const val CONF_SUBTYPE_RESEND = 2
    const val CONF_SUBTYPE_NONCE_FIX = 3
    const val CONF_SUBTYPE_NO_CREDIT = 4
    const val CONF_SUBTYPE_MAINTENANCE = 5
    const val CONF_SUBTYPE_RESEND_RAW = 6
    const val CONF_SUBTYPE_SOL_NONCE_STALE = 7
    const val CONF_SUBTYPE_SWAPPED = 8
    const val CONF_SUBTYPE_NOT_SWAPPED = 9

    const val CONF_NO_CREDIT_UNLINKED = 1

    // tier digit -> (maxFeeWei, maxPrioWei).
    val TIERS: Map<Int, Pair<String, String>> = mapOf(
        0 to Pair("1000000000", "1000000000"),
        1 to Pair("2000000000", "1000000000"),
        2 to Pair("5000000000", "2000000000"),
        3 to Pair("10000000000", "2000000000"),
        4 to Pair("25000000000", "2000000000"),
        5 to Pair("60000000000", "2000000000"),
        6 to Pair("150000000000", "5000000000"),
        7 to Pair("300000000000", "5000000000"),
        8 to Pair("600000000000", "25000000000"),
        9 to Pair("3000000000000", "100000000000"),
    )

    // tier digit -> (maxFeeWei, maxPrioWei) for the low-tier (8002) header.
    val LOW_TIERS: Map<Int, Pair<String, String>> = mapOf(
        0 to Pair("10000000", "1000000"),
        1 to Pair("20000000", "1000000"),
        2 to Pair("50000000", "2000000"),
        3 to Pair("100000000", "5000000"),
        4 to Pair("250000000", "10000000"),
        5 to Pair("500000000", "20000000"),
        6 to Pair("1000000000", "50000000"),
        7 to Pair("2000000000", "100000000"),
        8 to Pair("5000000000", "200000000"),
        9 to Pair("10000000000", "500000000"),
    )

    private const val NONCE_LEN = 6
    private const val TIER_LEN = 1
    private const val BAL_EXP_LEN = 1
    private const val BAL_MANT_LEN = 6
    private const val BAL_EXP_BIAS = 6
    private const val CONF_SUBTYPE_LEN = 1
    private const val CONF_REF_LEN = 6

    // The confirmation ref is the tx hash modulo 10^CONF_REF_LEN.
    val CONF_REF_MOD: BigInteger = BigInteger.TEN.pow(CONF_REF_LEN)

    // flash2 frames are 15-digit CLIs: 5-digit prefix + 10 digits.
    private const val FLASH2_CLI_LEN = 15
    const val FLASH2_HEADER_PREFIX = "43690"
    const val FLASH2_MAX_FRAMES = 120
    const val FLASH2_MAX_FRAMES_V3 = 250
    const val FLASH2_DATA_WIDTH = 10
    const val FLASH2_FMT_VER = 2
    const val FLASH2_FMT_STATE_V3 = 3
    const val FLASH2_FMT_DIALPLAN = 4
    const val FLASH2_FMT_SWAP_QUOTE = 5
    const val FLASH2_FMT_CONTRACT_READ = 6

    // A data frame's prefix index becomes the first payload digit.
    val FLASH2_DATA_PREFIXES: List<String> = listOf(
        "43650", "43660", "43663", "43664", "43670",
        "43676", "43677", "43678", "43680", "43681",
    )

    /** Frame cap for a flash2 format version; 0 for an unknown version. */
    fun maxFramesFor(fmtVer: Int): Int = when (fmtVer) {
        // These versions share the 120-frame cap. Only version 3 allows 250.
        FLASH2_FMT_VER, FLASH2_FMT_DIALPLAN, FLASH2_FMT_SWAP_QUOTE, FLASH2_FMT_CONTRACT_READ -> FLASH2_MAX_FRAMES
        FLASH2_FMT_STATE_V3 -> FLASH2_MAX_FRAMES_V3
        else -> 0
    }

    fun isSwapResultSubtype(subtype: Int): Boolean =
        subtype == CONF_SUBTYPE_SWAPPED || subtype == CONF_SUBTYPE_NOT_SWAPPED

    /**
     * Every one-digit subtype is in range, so any parsed Confirmation passes this check.
     */
    fun knownConfirmSubtype(subtype: Int): Boolean = subtype >= 0 && subtype < 10

    fun noCreditUnlinked(ref: Int): Boolean = ref == CONF_NO_CREDIT_UNLINKED

    /** A successful, validated decode. All financial fields are unsigned decimal strings. */
    data class Parsed(val nonce: Long, val maxFeeWei: String, val maxPrioWei: String)

    /** Balance echo: the decoded balance as a plain decimal string. */
    data class BalanceEcho(val value: String)

    /** A sign-back confirmation: a one-digit `subtype` plus a 6-digit `ref`. */
    data class Confirmation(val subtype: Int, val ref: Int) {
        // Only an inclusion confirmation can be checked: its ref is the tx hash mod 10^6.
        fun matches(signerTxHash: String?): Boolean {
            if (subtype != CONF_SUBTYPE_INCLUSION || signerTxHash.isNullOrBlank()) return false
            val hex = signerTxHash.removePrefix("0x").removePrefix("0X")
            // Checking the hex first means a malformed hash returns false before BigInteger can
            // reject it.
            if (hex.isEmpty() || !hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return false
            return try {
                // The remainder is always 0..999999, so toInt() cannot overflow.
                BigInteger(hex, 16).mod(CONF_REF_MOD).toInt() == ref
            } catch (e: Exception) {
                false
            }
        }
    }

    /** One sync data frame: a 2-digit `seq` and 5 payload digits. */
    data class SyncData(val seq: Int, val data: String)

    /** Sync header: frame count, payload digit length and format version. */
    data class SyncHeader(val totalFrames: Int, val digitLen: Int, val fmtVer: Int)

    /**
     * flash2 data frame: `seq` is a wrap digit 0..9; `data` is the prefix index
     * followed by the frame's 9 payload digits.
     */
    data class SyncDataV2(val seq: Int, val data: String)

    /** flash2 header: total payload digits, CRC-16 over them and format version. */
    data class SyncHeaderV2 @JvmOverloads constructor(
        val digitLen: Int,
        val crc: Int,
        val fmtVer: Int = FLASH2_FMT_VER,
    ) {
        /**
         * Ceiling division, so a partial last frame still counts. For example, digitLen 25 gives 3
         * frames.
         */
        val totalFrames: Int
            get() = (digitLen + FLASH2_DATA_WIDTH - 1) / FLASH2_DATA_WIDTH
    }

    private fun afterDid(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val d = url.filter { it.isDigit() }
        // One leading "00" is dropped, so a record matches with or without it.
        val body = if (d.startsWith("00")) d.substring(2) else d
        return when {
            body.startsWith(FLASH_DID) -> body.substring(4)
            // A shorter "008" prefix is also accepted. It is tested after "8008", and the
            // remaining digits must still be nonce plus tier.
            d.startsWith("008") -> d.substring(3)
            else -> null
        }
    }

    /** Digits following `marker`, after stripping a leading "00"; null if the marker is absent. */
    private fun afterMarker(url: String?, marker: String): String? {
        if (url.isNullOrBlank()) return null
        val d = url.filter { it.isDigit() }
        val body = if (d.startsWith("00")) d.substring(2) else d
        return if (body.startsWith(marker)) body.substring(marker.length) else null
    }

    /** The 15-digit flash2 CLI, after stripping a leading "00"; null for any other length. */
    private fun cli15(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val d = url.filter { it.isDigit() }
        val body = if (d.startsWith("00")) d.substring(2) else d
        return if (body.length == FLASH2_CLI_LEN) body else null
    }

    /** Decodes "NNN" + decimal value into an N-byte big-endian array. */
    fun digitsToBytes(digits: String): ByteArray {
        // The first three digits give the byte count and the rest is one decimal value written
        // big-endian into that many bytes. For example, "002258" gives 258 = 0x0102, which becomes
        // [1, 2]. Bits above the count are dropped, and a missing value gives all-zero bytes.
        if (digits.length < 3) return ByteArray(0)
        val size = digits.substring(0, 3).toIntOrNull() ?: return ByteArray(0)
        val rest = if (digits.length > 3) digits.substring(3) else ""
        var value = if (rest.isEmpty()) BigInteger.ZERO else BigInteger(rest)
        val bytes = ByteArray(size)
        val mask = BigInteger.valueOf(255L)
        for (i in size - 1 downTo 0) {
            bytes[i] = value.and(mask).toInt().toByte()
            value = value.shiftRight(8)
        }
        return bytes
    }

    fun parse(url: String?): Parsed? {
        val rest = afterDid(url) ?: return null
        if (rest.length != NONCE_LEN + TIER_LEN) return null
        if (!rest.all { it.isDigit() }) return null
        val nonce = rest.substring(0, NONCE_LEN).toLongOrNull() ?: return null
        val tier = rest.substring(NONCE_LEN).toIntOrNull() ?: return null
        val fees = TIERS[tier] ?: return null
        return Parsed(nonce, fees.first, fees.second)
    }

    fun parseLow(url: String?): Parsed? {
        if (url.isNullOrBlank()) return null
        val d = url.filter { it.isDigit() }
        val body = if (d.startsWith("00")) d.substring(2) else d
        if (!body.startsWith(LOW_TIER_MARKER)) return null
        val rest = body.substring(4)
        if (rest.length != NONCE_LEN + TIER_LEN) return null
        val nonce = rest.substring(0, NONCE_LEN).toLongOrNull() ?: return null
        // Only digits remain and this part is one character long, so toInt() cannot throw.
        val fees = LOW_TIERS[rest.substring(NONCE_LEN).toInt()] ?: return null
        return Parsed(nonce, fees.first, fees.second)
    }

    /**
     * The accepted prefixes ("8008"/"008" here, "8002" in parseLow) never overlap, so at most one
     * parser matches a record.
     */
    fun parseAnySync(url: String?): Parsed? = parse(url) ?: parseLow(url)

    fun parseBalance(url: String?): BalanceEcho? {
        val rest = afterMarker(url, BALANCE_MARKER) ?: return null
        if (rest.length != BAL_EXP_LEN + BAL_MANT_LEN) return null
        if (!rest.all { it.isDigit() }) return null
        val exp = rest.substring(0, BAL_EXP_LEN).toIntOrNull() ?: return null
        val mantissa = rest.substring(BAL_EXP_LEN).toIntOrNull() ?: return null
        // The value is mantissa × 10^(exp − 6). For example, exp 8 with mantissa 123456 gives
        // 12345600, and exp 0 with mantissa 1500 gives 0.0015.
        val value = BigDecimal(mantissa.toLong()).scaleByPowerOfTen(exp - BAL_EXP_BIAS).stripTrailingZeros()
        // A zero mantissa is replaced by BigDecimal.ZERO so the text is "0" whatever the exponent.
        return BalanceEcho((if (value.signum() == 0) BigDecimal.ZERO else value).toPlainString())
    }

    fun parseConfirmation(url: String?): Confirmation? {
        val rest = afterMarker(url, CONFIRM_MARKER) ?: return null
        if (rest.length != CONF_SUBTYPE_LEN + CONF_REF_LEN) return null
        if (!rest.all { it.isDigit() }) return null
        val subtype = rest.substring(0, CONF_SUBTYPE_LEN).toIntOrNull() ?: return null
        val ref = rest.substring(CONF_SUBTYPE_LEN).toIntOrNull() ?: return null
        return Confirmation(subtype, ref)
    }

    /** The not-read reason digit, or null when the record is malformed or the reason unknown. */
    fun parseRequestNotRead(url: String?): Int? {
        val rest = afterMarker(url, REQUEST_NOT_READ_MARKER) ?: return null
        if (rest.length != 7) return null
        if (!rest.all { it.isDigit() }) return null
        // The reason digit must be followed by exactly six zeros. Any other padding makes the
        // record malformed.
        if (rest.substring(1) != "000000") return null
        val reason = rest[0] - '0'
        return if (NoCreditRule.knownReason(reason)) reason else null
    }

    fun parseSyncData(url: String?): SyncData? {
        val rest = afterMarker(url, FLASH_SYNC_DATA) ?: return null
        if (rest.length != FLASH_SEQ_LEN + FLASH_DATA_LEN) return null
        if (!rest.all { it.isDigit() }) return null
        val seq = rest.substring(0, FLASH_SEQ_LEN).toIntOrNull() ?: return null
        // Valid seq values are 0..98, which gives at most FLASH_MAX_FRAMES frames indexed from
        // zero.
        if (seq < 0 || seq >= FLASH_MAX_FRAMES) return null
        return SyncData(seq, rest.substring(FLASH_SEQ_LEN, FLASH_SEQ_LEN + FLASH_DATA_LEN))
    }

    fun parseSyncHeader(url: String?): SyncHeader? {
        val rest = afterMarker(url, FLASH_SYNC_HEADER) ?: return null
        if (rest.length != FLASH_TF_LEN + FLASH_DL_LEN + FLASH_FV_LEN) return null
        if (!rest.all { it.isDigit() }) return null
        val totalFrames = rest.substring(0, 2).toIntOrNull() ?: return null
        val digitLen = rest.substring(2, 6).toIntOrNull() ?: return null
        val fmtVer = rest.substring(6, 7).toIntOrNull() ?: return null
        // totalFrames must be 1..99. digitLen is not compared with the frame count here.
        if (totalFrames < 1 || totalFrames > FLASH_MAX_FRAMES) return null
        return SyncHeader(totalFrames, digitLen, fmtVer)
    }

    fun parseSyncDataV2(url: String?): SyncDataV2? {
        val cli = cli15(url) ?: return null
        // A prefix's list position (0..9) becomes the first payload digit, so this list must keep
        // its order.
        val index = FLASH2_DATA_PREFIXES.indexOf(cli.substring(0, 5))
        if (index < 0) return null
        val seq = cli[5] - '0'
        // The one-digit prefix index plus cli[6..14] gives exactly FLASH2_DATA_WIDTH digits, the
        // width offer() assumes. cli15 keeps only digits, so seq is always 0..9.
        return SyncDataV2(seq, "$index${cli.substring(6, FLASH2_CLI_LEN)}")
    }

    fun parseSyncHeaderV2(url: String?): SyncHeaderV2? {
        val cli = cli15(url) ?: return null
        if (!cli.startsWith(FLASH2_HEADER_PREFIX)) return null
        // The sixth digit is the format version, not a seq as in data frames.
        val fmtVer = cli[5] - '0'
        val maxFrames = maxFramesFor(fmtVer)
        // maxFramesFor returns 0 for an unknown format version, so the header is rejected.
        if (maxFrames == 0) return null
        val digitLen = cli.substring(6, 10).toIntOrNull() ?: return null
        val crc = cli.substring(10, FLASH2_CLI_LEN).toIntOrNull() ?: return null
        // Five CRC digits can reach 99999, but a CRC-16 never exceeds 65535.
        if (digitLen < 4 || crc > 65535) return null
        val header = SyncHeaderV2(digitLen, crc, fmtVer)
        // The frame cap depends on the format version. For example, digitLen 1201 needs 121
        // frames, which fails version 2 (cap 120) but passes version 3 (cap 250).
        return if (header.totalFrames <= maxFrames) header else null
    }

    /** Reassembles flash2 data frames into a flat digit buffer and verifies it. */
    object V2Assembly {
        enum class Act { APPEND, DUPLICATE, GAP }

        sealed class Result {
            class Blob(val bytes: ByteArray) : Result()
            object CrcFail : Result()
            object Incomplete : Result()
        }

        // A frame is appended only when its seq matches the next position mod 10; a repeat of
        // the last frame is a duplicate; anything else is a gap.
        fun offer(buf: String, f: SyncDataV2): Act {
            // Every appended frame adds exactly FLASH2_DATA_WIDTH digits (index digit plus 9), so
            // the buffer length divided by 10 counts whole frames.
            val position = buf.length / FLASH2_DATA_WIDTH
            if (f.seq == position % 10) return Act.APPEND
            // A resent copy of the last frame carries the previous seq and the same ten digits, so
            // it is dropped instead of being read as a gap. For example, with 30 digits buffered
            // (position 3), seq 3 appends, while seq 2 whose data equals the last 10 digits is a
            // duplicate.
            if (position > 0 && f.seq == (position - 1) % 10 && buf.endsWith(f.data)) return Act.DUPLICATE
            return Act.GAP
        }

        fun finish(h: SyncHeaderV2, buf: String): Result {
            // The last frame may be padded past digitLen, so the buffer is cut to digitLen before
            // the CRC. A shorter buffer is still incomplete and is not a CRC failure.
            if (buf.length < h.digitLen) return Result.Incomplete
            val digits = buf.substring(0, h.digitLen)
            if (Hlp.crc16(digits) != h.crc) return Result.CrcFail
            return Result.Blob(digitsToBytes(digits))
        }
    }
}
