/*
 * Turns colon-separated Solana sync state text into one of five SolSync variants, chosen by the
 * fourth field and the exact field count. parseOrThrow checks shape and returns null for wrong
 * layouts. Its number conversions and require checks throw on bad values, and parse turns any such
 * exception into null. token parses the optional trailing USDC field shared by Setup2 and the long
 * Ready form.
 */
package network.minutes.hardline.hlp

/**
 * Parser for Solana sync state strings:
 *   HLS2:sol:<address>:setup2:<k>:<poolNonce>:<rentLamports>:<feeLamports>:<lamports>:<token>
 *   HLS2:sol:<address>:<nonceAccount>:<nonceValue>:<feeLamports>[:<lamports>:<token>]
 *   HLS2:sol:<address>:nosetup:<lamports>
 *   HLS2:sol:<address>:foreign:<lamports>
 *   HLS2:sol:<address>:setup:<...three more fields>   (legacy form, only the address is kept)
 * <token> is either empty or usdc,<balance>,<payeeAccountMissing 0|1>,<payeeAccountRent>.
 */
object SolState {
    private val B58 = Regex("^[1-9A-HJ-NP-Za-km-z]{32,44}$")

    data class Token(val balance: Long, val payeeAccountMissing: Boolean, val payeeAccountRent: Long)

    /**
     * Every variant carries the address, which isForThisWallet compares against the caller's own
     * address.
     */
    sealed class SolSync { abstract val address: String }
    /** State with a durable-nonce account and its current nonce value. */
    data class Ready(override val address: String, val nonceAccount: String,
                     val nonceValue: String, val feeLamports: Long, val lamports: Long? = null,
                     val token: Token? = null) : SolSync()
    /**
     * Built only from the ten-field setup2 form, where rent must be positive.
     */
    data class Setup2(override val address: String, val k: Int, val poolNonce: String,
                      val rentLamports: Long, val feeLamports: Long, val lamports: Long,
                      val token: Token? = null) : SolSync()
    /** State without a nonce account. */
    data class NoSetup(override val address: String, val lamports: Long) : SolSync()
    data class Legacy(override val address: String) : SolSync()
    data class Foreign(override val address: String, val lamports: Long) : SolSync()

    /**
     * Returns null for a wrong prefix or field count but throws on unparsable or out-of-range
     * values, so callers should use parse.
     */
    private fun parseOrThrow(text: String): SolSync? {
        val s = text.trim()
        if (!s.startsWith("HLS2:sol:")) return null
        /**
         * Kotlin's split keeps empty trailing fields, so "...:<lamports>:" still yields ten parts
         * with an empty token.
         */
        val p = s.split(":")
        if (p.size < 4 || p[0] != "HLS2" || p[1] != "sol" || !B58.matches(p[2])) return null
        return when (p[3]) {
            "setup2" -> {
                if (p.size != 10) return null
                val k = p[4].toInt()
                // k must lie in 0..99; "100" passes toInt but fails here.
                require(k in 0..99 && B58.matches(p[5]))
                val rent = p[6].toLong()
                val fee = p[7].toLong()
                val bal = p[8].toLong()
                require(rent > 0 && fee >= 0 && bal >= 0)
                Setup2(p[2], k, p[5], rent, fee, bal, token(p[9]))
            }
            "foreign" -> if (p.size == 5) p[4].toLong().let {
                require(it >= 0); Foreign(p[2], it)
            } else null
            "setup" -> if (p.size == 7) Legacy(p[2]) else null
            "nosetup" -> if (p.size == 5) p[4].toLong().let {
                require(it >= 0); NoSetup(p[2], it)
            } else null
            else -> {
                // Any other fourth field is taken as a nonce account: six fields give Ready
                // without balance, eight add lamports and token.
                if ((p.size == 6 || p.size == 8) && B58.matches(p[3]) && B58.matches(p[4])) {
                    val fee = p[5].toLong()
                    require(fee >= 0)
                    if (p.size == 6) Ready(p[2], p[3], p[4], fee)
                    else p[6].toLong().let {
                        require(it >= 0); Ready(p[2], p[3], p[4], fee, it, token(p[7]))
                    }
                } else null
            }
        }
    }

    /**
     * An empty field means no token; "usdc,1500,1,20" becomes Token(1500, true, 20).
     */
    private fun token(raw: String): Token? {
        if (raw.isEmpty()) return null
        val p = raw.split(",")
        require(p.size == 4 && p[0] == "usdc")
        val balance = p[1].toLong()
        val missing = p[2]
        val rent = p[3].toLong()
        require(balance >= 0 && rent >= 0 && (missing == "0" || missing == "1"))
        return Token(balance, missing == "1", rent)
    }

    /** Parses a sol state string, or returns null if it is malformed. */
    fun parse(text: String): SolSync? = try {
        // Catching Exception covers NumberFormatException and the IllegalArgumentException from
        // require.
        parseOrThrow(text)
    } catch (_: Exception) {
        null
    }

    /** Whether the text carries the sol state prefix. */
    fun isSolState(text: String): Boolean = text.trim().startsWith("HLS2:sol:")

    /** Whether the state belongs to the given, non-empty address. */
    fun isForThisWallet(ownAddr: String, state: SolSync): Boolean =
        ownAddr.isNotEmpty() && state.address == ownAddr
}
