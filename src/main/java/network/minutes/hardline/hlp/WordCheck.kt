package network.minutes.hardline.hlp

/** The backup quiz: the words typed against the phrase's words asked for. */
object WordCheck {

    /** Null when any answer is blank; else the positions answered wrong (trimmed, any case). */
    fun quiz(given: List<String>, want: List<String>): List<Int>? {
        if (given.any { it.isBlank() }) return null
        return given.indices.filter { !given[it].trim().equals(want.getOrNull(it)?.trim(), ignoreCase = true) }
    }
}
