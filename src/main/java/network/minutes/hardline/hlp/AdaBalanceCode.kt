package network.minutes.hardline.hlp

import java.math.BigDecimal

/**
 * A lovelace-amount code for a Cardano (`addr1…`) address. Pure:
 * lovelace is an exact `Long` (1 ADA = 1,000,000 lovelace,
 * 6 decimals).
 *
 * The address is carried as typed and is only matched against the
 * Bech32 character set, never parsed or canonicalised.
 */
object AdaBalanceCode {
    const val TAG = "ada"
    const val DECIMALS = 6

    // 45 × 10^15 lovelace ceiling; larger amounts are rejected as a
    // parse failure.
    const val MAX_LOVELACE = 45_000_000_000_000_000L

    data class Code(val address: String, val lovelace: Long, val unixS: Long)

    // Fixed-decimal formatting (never locale-scaled): 500000 → "0.5",
    // 2000000 → "2".
    @JvmStatic
    fun fmt(lovelace: Long): String =
        BigDecimal(lovelace)
            .movePointLeft(DECIMALS)
            .stripTrailingZeros()
            .toPlainString()

    // A code that claims to be an ada code (starts with "HLS2:ada:")
    // but fails the strict parse.
    @JvmStatic
    fun isSyncCode(text: String?) = (text ?: "").trim().startsWith("HLS2:ada:") && parse(text) == null

    @JvmStatic
    fun parse(text: String?): Code? = runCatching {
        val body = (text ?: "").trim()
        val f = body.split(":")
        // The split has no limit, so any extra colon adds a field and fails here.
        require(f.size == 6 && f[0] == "HLS2" && f[1] == TAG)
        require(Regex("^addr1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]{50,110}$").matches(f[2]))
        require(f[3] == "bal")
        // At most 17 digits keeps toLong() within Long range, so overflow cannot occur; the
        // ceiling check below still applies.
        require(f[4].isNotEmpty() && f[4].length <= 17 && f[4].all { it in '0'..'9' })
        require(f[5].isNotEmpty() && f[5].length <= 12 && f[5].all { it in '0'..'9' })
        // Build the code first, then reject amounts above MAX_LOVELACE.
        Code(f[2], f[4].toLong(), f[5].toLong()).also {
            require(it.lovelace <= MAX_LOVELACE)
        }
    }.getOrNull()
}
