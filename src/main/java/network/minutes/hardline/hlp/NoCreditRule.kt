/*
 * Sorts a failed credit check into one of four cases and lists which tag and address pairs still
 * lack credit. Pairs are matched as entry strings, a tag plus the lowercased address, against an
 * optional fragment set. When there is no fragment set, a legacy flag falls back to a fixed tag
 * set.
 */
package network.minutes.hardline.hlp

object NoCreditRule {
    const val REASON_NOT_LINKED = 4
    const val REASON_OUT_OF_CREDIT = 5

    // Tag characters treated as linked when no fragment set is available but the legacy mode applies.
    @JvmField
    val LEGACY_TAGS: Set<Char> = setOf('b', 'l', 'd', 'x', 't', 's', 'a')

    @JvmStatic
    fun classify(
        reason: Int,
        tagChar: Char?,
        amount: String?,
        creditFragments: Set<String>?,
        legacy: Boolean,
        phoneHint: Boolean,
    ): Case {
        // Reason 5 wins before any tag is looked at. With no tag, NO_CREDIT_YET needs no
        // fragments, no legacy and no phone hint; any one of those gives PHONE_NOT_LINKED.
        if (reason == REASON_OUT_OF_CREDIT) return Case.OUT_OF_CREDIT
        if (tagChar == null) {
            return if (creditFragments == null && !legacy && !phoneHint) Case.NO_CREDIT_YET else Case.PHONE_NOT_LINKED
        }
        // A tag found credited blames the phone, not the address. A null amount with a fragment
        // set leaves this false.
        var exactCredit = false
        if (creditFragments != null) {
            if (amount != null && creditFragments.contains(entry(tagChar, amount))) {
                exactCredit = true
            }
        } else if (legacy) {
            exactCredit = LEGACY_TAGS.contains(tagChar)
        }
        return if (exactCredit) Case.PHONE_NOT_LINKED else Case.UNLINKED_ADDRESS
    }

    @JvmStatic
    fun classify(
        reason: Int,
        tagChar: Char?,
        amount: String?,
        creditFragments: Set<String>?,
        legacy: Boolean,
        phoneHint: Boolean,
        surfaceContradictsCredit: Boolean,
    ): Case {
        if (reason == REASON_OUT_OF_CREDIT) return Case.OUT_OF_CREDIT
        // With a tag present, only the contradiction flag decides; fragments and legacy are
        // ignored.
        if (tagChar == null) return classify(reason, null, amount, creditFragments, legacy, phoneHint)
        return if (surfaceContradictsCredit) Case.PHONE_NOT_LINKED else Case.UNLINKED_ADDRESS
    }

    /**
     * Only the address is lowercased, so 'b' with "ABC" and "abc" give the same entry, but tag
     * case still matters.
     */
    @JvmStatic
    fun entry(tagChar: Char, address: String): String = "$tagChar:${address.lowercase()}"

    // Order-independent hash of the missing entries, rendered in hex.
    @JvmStatic
    fun fingerprint(missing: List<Pair<Char, String>>): String =
        missing.map { (tagChar, address) -> entry(tagChar, address) }
            .sorted().joinToString(",").hashCode().toString(16)

    /**
     * Accepts 1 through 5 inclusive.
     */
    @JvmStatic
    fun knownReason(reason: Int): Boolean = reason in 1..5

    @JvmStatic
    fun missing(current: List<Pair<Char, String>>, fragments: Set<String>?, legacy: Boolean): List<Pair<Char, String>> {
        if (fragments != null) {
            return current.filter { (tagChar, amount) -> !fragments.contains(entry(tagChar, amount)) }
        }
        if (legacy) {
            return current.filter { !LEGACY_TAGS.contains(it.first) }
        }
        // With neither fragments nor legacy, nothing is reported missing.
        return emptyList()
    }

    enum class Case { UNLINKED_ADDRESS, PHONE_NOT_LINKED, OUT_OF_CREDIT, NO_CREDIT_YET }
}
