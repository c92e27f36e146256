package network.minutes.hardline.hlp

/**
 * Checks a payee against addresses the user already knows, to catch lookalike
 * (spoofed) addresses and to flag first-time payees. Pure Kotlin, no
 * address-library dependency.
 */
object PayeeCheck {
    /** One match per address. Source says which kind of familiar it is. */
    data class Known(val address: String, val label: String, val source: Source)
    /** OWN = one of the user's own addresses, SAVED = a saved address,
     *  PAST = seen in earlier sends. */
    enum class Source { OWN, SAVED, PAST }

    /** Same canonical string. Case-insensitive for EVM, and for non-EVM addresses
     *  when both carry the same bech32-style prefix ("bc1", "ltc1", "addr1");
     *  otherwise case stays significant. */
    @JvmStatic
    fun same(family: String, a: String, b: String): Boolean {
        // Both sides are trimmed, so whitespace around a pasted address never makes a known payee
        // look new.
        val x = a.trim(); val y = b.trim()
        return if (family == "evm") x.equals(y, true)
        else {
            val bech32 = listOf("bc1", "ltc1", "addr1")
            // Case is ignored only when both carry the same prefix. "bc1Q…" matches "bc1q…", but
            // two addresses without such a prefix must match exactly.
            if (bech32.any { x.startsWith(it, true) && y.startsWith(it, true) }) x.equals(y, true)
            else x.equals(y, false)
        }
    }

    /** The characters that carry the identity, after the chain's leading scaffolding.
     *  EVM drops "0x"; TRX/XRP/DOGE drop their first character; BTC/LTC/ADA drop a
     *  known prefix ("bc1"/"ltc1" plus the following character, or "addr1" alone),
     *  or just the first character when no such prefix is present. */
    @JvmStatic
    fun core(family: String, a: String): String {
        val x = a.trim()
        return when (family) {
            "ada", "btc", "ltc" -> {
                // A prefix is matched case-insensitively. "addr1" keeps the character after it;
                // "bc1"/"ltc1" lose one more.
                val p = listOf("bc1", "ltc1", "addr1").firstOrNull { x.startsWith(it, true) }
                when (p) {
                    // "addr1": drop just the prefix.
                    "addr1" -> x.substring(p.length)
                    // No known prefix: drop the leading character.
                    null -> if (x.length > 1) x.substring(1) else x
                    // "bc1"/"ltc1": drop the prefix and the character after it.
                    else -> if (x.length > p.length + 1) x.substring(p.length + 1) else x
                }
            }
            "evm" -> x.removePrefix("0x").removePrefix("0X")
            "trx", "xrp", "doge" -> if (x.length > 1) x.substring(1) else x
            else -> x
        }
    }

    /** Length of the shared run from the start and from the end. */
    private fun commonLead(s: String, t: String): Int {
        var i = 0
        // Characters are compared ignoring case for every family. Two case-sensitive addresses
        // that differ only in case therefore share their whole core and count as lookalikes.
        while (i < s.length && i < t.length && s[i].equals(t[i], true)) i++
        return i
    }
    private fun commonTail(s: String, t: String): Int {
        var i = 0
        while (i < s.length && i < t.length &&
            s[s.length - 1 - i].equals(t[t.length - 1 - i], true)) i++
        return i
    }

    /** True when the two payees are NOT the same address but read as if they are - the
     *  spoofing case. Compares cores: they must have equal length (at least 10) and
     *  share both their leading and trailing characters, one side by at least [LEAD]
     *  or [TAIL] and the other by one fewer. */
    @JvmStatic
    fun looksLike(family: String, to: String, known: String): Boolean {
        // An exact match is the known payee itself, never a spoof of it.
        if (same(family, to, known)) return false
        val t = core(family, to); val k = core(family, known)
        // Unequal lengths are either a different format or not a payee at all.
        if (t.length != k.length || t.length < 10) return false
        // With LEAD = TAIL = 4: lead 4 and tail 3 match, lead 3 and tail 4 match, lead 3 and tail
        // 3 do not.
        val lead = commonLead(t, k); val tail = commonTail(t, k)
        // Both bookends must match; allow one of them to be a character shorter.
        return lead >= LEAD && tail >= TAIL - 1 || lead >= LEAD - 1 && tail >= TAIL
    }

    /**
     * Raising either bound makes fewer payees count as lookalikes; the one-fewer allowance follows
     * it.
     */
    const val LEAD = 4
    const val TAIL = 4

    /** Positions where `to` differs (ignoring case) from `known`; positions past the
     *  end of `known` count as different. */
    @JvmStatic
    fun diffPositions(to: String, known: String): List<Int> =
        to.indices.filter { !to[it].equals(known.getOrElse(it) { ' ' }, true) }

    /** The payee in four-character groups, for easier reading. */
    @JvmStatic
    fun groups(a: String): List<String> = a.chunked(4)

    /** A known address that this one resembles but isn't.
     *  null when the payee is already known, or when nothing resembles it. */
    @JvmStatic
    fun lookalike(family: String, to: String, known: List<Known>): Known? {
        // A payee that exactly matches any entry gets no warning, even if it resembles another
        // entry.
        if (known.any { same(family, it.address, to) }) return null   // they already know who this is
        // When several entries resemble the payee, the first in list order is reported.
        return known.firstOrNull { looksLike(family, to, it.address) }
    }

    /** First time paying this payee. Blank input is never a first time. */
    @JvmStatic
    fun firstTime(family: String, to: String, known: List<Known>): Boolean =
        to.isNotBlank() && known.none { same(family, it.address, to) }

    /** Shortened display form: first six and last four characters of a long address. */
    @JvmStatic
    fun shortForm(a: String): String =
        if (a.length <= 12) a else a.take(6) + "\u2026" + a.takeLast(4)
}
