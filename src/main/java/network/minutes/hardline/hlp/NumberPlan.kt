/*
 * Checks and reformats E.164 phone numbers against a fixed per-country table of calling codes and
 * trunk prefixes. wellFormed gates the other checks; inCountry and national compare a number's
 * digits with one country's rule, while isPremium finds the calling code from the digits alone and
 * tests that code's premium-rate prefixes. A number that fails wellFormed counts as premium, but
 * one whose calling code matches nothing counts as not premium.
 */
package network.minutes.hardline.hlp

object NumberPlan {
    /**
     * cc holds the calling code without the plus; trunk, which may be empty, is prepended by
     * national; national set to false makes national return null for that country.
     */
    data class Rule(val cc: String, val trunk: String, val national: Boolean = true)

    /**
     * Several countries share a calling code, for example US, CA, PR and DO all use "1", so a code
     * found from the digits cannot tell these countries apart.
     */
    val RULES = mapOf(
        "US" to Rule("1", "1"), "CA" to Rule("1", "1"), "PR" to Rule("1", "1"),
        "DO" to Rule("1", "1"), "GB" to Rule("44", "0"), "AU" to Rule("61", "0"),
        "AR" to Rule("54", "0"), "BO" to Rule("591", "", false),
        "BR" to Rule("55", "", false), "CO" to Rule("57", ""),
        "DK" to Rule("45", ""), "GH" to Rule("233", "0"),
        "GT" to Rule("502", ""), "IL" to Rule("972", "0"),
        "IS" to Rule("354", ""), "KE" to Rule("254", "0"),
        "LT" to Rule("370", "0"), "MC" to Rule("377", "", false),
        "MX" to Rule("52", ""), "NI" to Rule("505", ""), "NL" to Rule("31", "0"),
        "PA" to Rule("507", ""), "PE" to Rule("51", ""), "PY" to Rule("595", "0"),
        "SV" to Rule("503", ""), "UA" to Rule("380", "0"), "VN" to Rule("84", "0"),
        "DE" to Rule("49", "0", false), "FR" to Rule("33", "0", false),
        "ES" to Rule("34", "", false), "IT" to Rule("39", "", false),
        "AT" to Rule("43", "0", false), "CH" to Rule("41", "0", false),
        "BE" to Rule("32", "0", false), "IE" to Rule("353", "0", false),
        "PT" to Rule("351", "", false), "SE" to Rule("46", "0", false),
        "NO" to Rule("47", "", false), "FI" to Rule("358", "0", false),
        "PL" to Rule("48", "", false), "CZ" to Rule("420", "", false),
        "RO" to Rule("40", "0", false), "GR" to Rule("30", "", false),
        "HU" to Rule("36", "06", false), "EE" to Rule("372", "", false),
        "LV" to Rule("371", "", false), "CL" to Rule("56", "", false),
        "EC" to Rule("593", "0", false), "CR" to Rule("506", "", false),
        "HN" to Rule("504", "", false), "UY" to Rule("598", "0", false),
        "VE" to Rule("58", "0", false), "ZA" to Rule("27", "0", false),
        "NG" to Rule("234", "0", false), "TZ" to Rule("255", "0", false),
        "UG" to Rule("256", "0", false), "IN" to Rule("91", "0", false),
        "PH" to Rule("63", "0", false), "ID" to Rule("62", "0", false),
        "MY" to Rule("60", "0", false), "TH" to Rule("66", "0", false),
        "SG" to Rule("65", "", false), "HK" to Rule("852", "", false),
        "JP" to Rule("81", "0", false), "KR" to Rule("82", "0", false),
        "NZ" to Rule("64", "0", false), "TR" to Rule("90", "0", false),
        "AE" to Rule("971", "0", false), "PK" to Rule("92", "0", false),
        "BD" to Rule("880", "0", false), "CY" to Rule("357", "", false),
        "MT" to Rule("356", "", false), "LU" to Rule("352", "", false),
        "SK" to Rule("421", "0", false), "SI" to Rule("386", "0", false),
        "HR" to Rule("385", "0", false), "BG" to Rule("359", "0", false),
        "RS" to Rule("381", "0", false)
    )

    // Premium-rate prefixes per calling code, matched against the digits after the code.
    private val PREMIUM = mapOf(
        "1" to listOf("900", "976"),
        "44" to listOf("9", "70", "84", "87"),
        "61" to listOf("19"),
        "31" to listOf("90"),
        "45" to listOf("90"),
        "370" to listOf("9"),
        "354" to listOf("90"),
        "972" to listOf("19"),
        "254" to listOf("900"),
        "380" to listOf("900"),
        "84" to listOf("1900"),
        "52" to listOf("900"),
        "57" to listOf("1900"),
        "55" to listOf("900", "500"),
        "54" to listOf("600", "609"),
        "49" to listOf("900", "137"),
        "33" to listOf("89", "81", "82"),
        "34" to listOf("80", "90"),
        "39" to listOf("89"),
        "43" to listOf("9"),
        "41" to listOf("90"),
        "32" to listOf("90"),
        "353" to listOf("15"),
        "46" to listOf("900", "939", "944")
    )

    // Calling codes always treated as premium; ccOf matches longest prefix first
    // (3..1), rules before banned.
    private val BANNED_CC = listOf("979", "870", "881", "882", "883", "888")

    /**
     * Tries prefixes of three, two, then one digit, so "4420…" tests "442" first and returns "44".
     * Returns null when no prefix matches a rule code or a banned code.
     */
    private fun ccOf(sub: String): String? {
        for (len in 3 downTo 1) {
            val p = sub.take(len)
            if (RULES.values.any { it.cc == p }) return p
            if (p in BANNED_CC) return p
        }
        return null
    }

    fun inCountry(e164: String, country: String): Boolean {
        // Only the calling-code prefix is compared, so "+1…" is in country for US, CA, PR and DO
        // alike.
        val r = RULES[country.uppercase()] ?: return false
        return wellFormed(e164) && e164.substring(1).startsWith(r.cc)
    }

    fun isPremium(e164: String): Boolean {
        // Malformed input is reported as premium rather than passed through.
        if (!wellFormed(e164)) return true
        val sub = e164.substring(1)
        // Banned codes are caught here before ccOf runs.
        if (BANNED_CC.any { sub.startsWith(it) }) return true
        val cc = ccOf(sub) ?: return false
        val r = sub.substring(cc.length)
        // Example: "+4490…" gives cc "44" and remainder "90…", which starts with "9", so the
        // result is true. A calling code with no PREMIUM entry yields false.
        return PREMIUM[cc]?.any { r.startsWith(it) } ?: false
    }

    // National form: trunk prefix + subscriber; AR numbers starting with 9 have
    // no national form, PE ones keep the 9 without a prefix.
    fun national(e164: String, country: String): String? {
        val r = RULES[country.uppercase()] ?: return null
        if (!r.national || !inCountry(e164, country)) return null
        val sub = e164.substring(1 + r.cc.length)
        // Subscriber parts shorter than six digits have no national form.
        if (sub.length < 6) return null
        // Example: GB "+442071234567" becomes "02071234567", and US "+12125550100" becomes
        // "12125550100" because the US trunk is "1".
        return when (country.uppercase()) {
            "AR" -> if (sub.startsWith("9")) null else "0$sub"
            "PE" -> if (sub.startsWith("9")) sub else "0$sub"
            else -> r.trunk + sub
        }
    }

    /**
     * The length range counts the plus, so 8 to 15 digits are allowed, and the first digit must
     * not be zero.
     */
    fun wellFormed(e164: String): Boolean =
        e164.length in 9..16 && e164[0] == '+' &&
            e164[1] in '1'..'9' && e164.substring(1).all { it in '0'..'9' }
}
