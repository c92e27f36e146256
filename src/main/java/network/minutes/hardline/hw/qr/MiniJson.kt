/*
 * Parses JSON text into plain Kotlin values: objects become insertion-ordered maps with string
 * keys, arrays become mutable lists and numbers become Doubles. parse makes a cursor P, reads one
 * value, skips trailing whitespace and requires the whole string to be consumed. value dispatches
 * on the first non-whitespace character and recurses into containers, and str, value and ws all
 * advance the one shared index i.
 */
package network.minutes.hardline.hw.qr

// ── Tiny JSON (the subset we need) ───────────────────────

/** Parses a JSON subset (strings/objects/arrays/booleans/null/numbers). Throws on malformed input. */
internal object MiniJson {
    /**
     * For "1 x", value stops at index 1, ws moves to 2, and 2 is not the length 3, so parse
     * throws.
     */
    fun parse(s: String): Any? = P(s).let { p -> p.value(0).also { p.ws(); require(p.i == s.length) { "trailing JSON" } } }

    /** A tiny cursor over the JSON text; everything it yields is the portable Map/List/String/Double/Boolean/null model. */
    class P(val s: String) {
        var i = 0

        /** Parses the JSON string starting at [i], which must sit on the opening `"`; leaves [i] just past the closing `"`. Handles escapes, including `\u`. */
        fun str(): String {
            require(s[i++] == '"') { "expected string" }
            val out = StringBuilder()
            while (true) {
                val c = s[i++]
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> when (val e = s[i++]) {
                        'n' -> out.append('\n'); 't' -> out.append('\t'); 'r' -> out.append('\r')
                        'b' -> out.append('\b'); 'f' -> out.append('\u000C')
                        'u' -> { out.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> out.append(e) // '"', '\', '/'
                    }
                    else -> out.append(c)
                }
            }
        }

        fun value(depth: Int): Any? {
            // Depth counts enclosing containers, so in "[[1]]" the 1 is read at depth 2, and a
            // value inside 16 containers throws.
            require(depth < 16) { "JSON too deep" }
            ws()
            require(i < s.length) { "truncated JSON" }
            return when (s[i]) {
                '{' -> {
                    i++; val m = linkedMapOf<String, Any?>(); ws()
                    if (s[i] == '}') { i++; m } else {
                        // A repeated key overwrites the earlier value but keeps its first position
                        // in the map.
                        while (true) { ws(); val k = str(); ws(); require(s[i++] == ':'); m[k] = value(depth + 1); ws(); if (s[i] == ',') i++ else break }
                        require(s[i++] == '}'); m
                    }
                }
                '[' -> {
                    i++; val a = mutableListOf<Any?>(); ws()
                    if (s[i] == ']') { i++; a } else {
                        while (true) { a += value(depth + 1); ws(); if (s[i] == ',') i++ else break }
                        require(s[i++] == ']'); a
                    }
                }
                '"' -> str()
                't' -> { require(s.startsWith("true", i)); i += 4; true }
                'f' -> { require(s.startsWith("false", i)); i += 5; false }
                'n' -> { require(s.startsWith("null", i)); i += 4; null }
                else -> {
                    val start = i
                    while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
                    require(i > start) { "bad JSON" }
                    s.substring(start, i).toDouble()
                }
            }
        }

        fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
    }
}
