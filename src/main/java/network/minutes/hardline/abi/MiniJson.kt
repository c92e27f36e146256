/*
 * Recursive-descent JSON parser. `parse` builds a `P` whose cursor `i` is shared by all its
 * methods, reads one value, and then requires that only whitespace remains. Objects become
 * insertion-ordered LinkedHashMaps, arrays become ArrayLists, literals become Boolean or null, and
 * numbers become `Num`. Every nested value raises depth by one, and depth must stay below 64.
 * Malformed input throws IllegalArgumentException.
 */
package network.minutes.hardline.abi

/** Minimal JSON parser; numbers are kept as [Num] text. */
object MiniJson {
    /** JSON number kept as its literal text: full precision, and never silently rounded through Double/Float. */
    data class Num(val text: String)

    fun parse(s: String): Any? {
        val p = P(s)
        p.ws()
        val v = p.value(0)
        p.ws()
        require(p.i == s.length) { "trailing characters in JSON" }
        return v
    }

    class P(val s: String) {
        /**
         * Index of the next unread character, and every reader advances it past what it consumed.
         */
        var i = 0

        fun value(depth: Int): Any? {
            require(depth < 64) { "JSON nested too deeply" }
            ws()
            require(i < s.length) { "unexpected end of JSON" }
            // Any other leading character goes to `num`, which rejects anything that is not a
            // number.
            return when (s[i]) {
                '{' -> obj(depth)
                '[' -> arr(depth)
                '"' -> str()
                't' -> lit("true", true)
                'f' -> lit("false", false)
                'n' -> lit("null", null)
                else -> num()
            }
        }

        fun ws() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        fun obj(depth: Int): Map<String, Any?> {
            i++
            val m = LinkedHashMap<String, Any?>()
            ws()
            // An empty object returns at once, before the loop that requires a key.
            if (s.getOrNull(i) == '}') { i++; return m }
            while (true) {
                ws()
                require(s.getOrNull(i) == '"') { "expected a key" }
                val key = str()
                ws()
                require(s.getOrNull(i++) == ':') { "expected :" }
                // A duplicate key overwrites the earlier value, while the key keeps its first
                // position.
                m[key] = value(depth + 1)
                ws()
                // A trailing comma, as in {"a":1,}, fails on the next pass with "expected a key".
                when (s.getOrNull(i++)) { ',' -> {} '}' -> return m
                    else -> throw IllegalArgumentException("expected , or }") }
            }
        }

        fun arr(depth: Int): List<Any?> {
            i++
            val a = ArrayList<Any?>()
            ws()
            if (s.getOrNull(i) == ']') { i++; return a }
            while (true) {
                // A trailing comma, as in [1,], sends ']' to `value`, which falls through to `num`
                // and fails.
                a += value(depth + 1)
                ws()
                when (s.getOrNull(i++)) { ',' -> {} ']' -> return a
                    else -> throw IllegalArgumentException("expected , or ]") }
            }
        }

        fun str(): String {
            i++ // opening quote
            val b = StringBuilder()
            while (true) {
                require(i < s.length) { "unterminated string" }
                val c = s[i++]
                when {
                    c == '"' -> return b.toString()
                    c == '\\' -> {
                        val e = s.getOrNull(i++) ?: throw IllegalArgumentException("unterminated string")
                        when (e) {
                            '"', '\\', '/' -> b.append(e)
                            'b' -> b.append('\b')
                            'f' -> b.append('\u000C')
                            'n' -> b.append('\n')
                            'r' -> b.append('\r')
                            't' -> b.append('\t')
                            'u' -> {
                                // Reads exactly four hex digits and appends them as one UTF-16
                                // unit, so a surrogate pair arrives as two separate escapes.
                                require(i + 4 <= s.length) { "bad escape" }
                                val cp = s.substring(i, i + 4).toInt(16)
                                i += 4
                                b.append(cp.toChar())
                            }
                            else -> throw IllegalArgumentException("bad escape")
                        }
                    }
                    // Raw characters below 0x20 must be escaped inside strings.
                    c.code < 0x20 -> throw IllegalArgumentException("control character in string")
                    else -> b.append(c)
                }
            }
        }

        /** Consumes one RFC 8259 number and returns its literal text, never a Double, so JSON bigints keep full precision. */
        fun num(): Num {
            // RFC 8259 grammar: -?(0|[1-9]\d*)(\.\d+)?([eE][+-]?\d+)?
            val m = Regex("""-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?""")
                .find(s, i)
            // `find` may match further on, so the match must start at the cursor: "-" alone fails,
            // and "01" takes only "0" and then fails at the caller.
            require(m != null && m.range.first == i) { "bad JSON number" }
            i = m.range.last + 1
            return Num(m.value)
        }

        fun lit(w: String, v: Any?): Any? {
            // Only the exact word is consumed, so "trueX" passes here and then fails at the next
            // separator check.
            require(s.startsWith(w, i)) { "bad JSON literal" }
            i += w.length
            return v
        }
    }
}
