package network.minutes.hardline.hlp

/** Which grid number a request call goes to, and which numbers are never dialled. */
object RequestLine {

    /** Emergency and service short codes. */
    private val SHORT = setOf(
        "000", "08", "100", "101", "102", "108", "110", "112", "113", "117", "118", "119",
        "122", "123", "15", "17", "18", "190", "191", "192", "193", "197", "911", "999",
    )

    /**
     * True for a number that must never be dialled: an emergency or service code, anything
     * shorter than a subscriber number, or a North American N11 service code ("+1 911 …").
     */
    fun neverDial(number: String): Boolean {
        val d = number.filter { it.isDigit() }
        if (d in SHORT || d.length < 7) return true
        return number.trim().startsWith("+1") && d.length > 3 && d.substring(2, 4) == "11"
    }

    /**
     * A random number of the [local] pool, else of the [default] pool; never the [balance]
     * line, which only answers balance checks. Null when both pools are empty.
     */
    fun choose(local: List<String>, balance: String, default: List<String>, rnd: (Int) -> Int): String? {
        val pool = local.filter { it != balance }.ifEmpty { default.filter { it != balance } }
        return if (pool.isEmpty()) null else pool[rnd(pool.size)]
    }

    /**
     * The country whose pool a request uses: the one the user picked, else the SIM's country,
     * else the SIM card's own country code; only one with a pool counts.
     */
    fun localCountry(prefer: String?, simCountry: String?, simIso: String?, hasPool: (String) -> Boolean): String? =
        listOf(prefer, simCountry, simIso).firstOrNull { !it.isNullOrEmpty() && hasPool(it.uppercase()) }?.uppercase()
}
