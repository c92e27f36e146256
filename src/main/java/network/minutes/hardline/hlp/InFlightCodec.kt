package network.minutes.hardline.hlp

/**
 * Serializes in-flight transaction records as a `v:1` text record: typed key=value lines,
 * percent-escaped `=`/`%`/newline, and the `x.`/`s.` extras/state namespaces.
 */
object InFlightCodec {
    /** A record is meaningful only within 24h. */
    const val MAX_AGE_MS = 24 * 3_600_000L
    /** Window after sending within which an echo is still awaited. */
    const val CONFIRM_WINDOW_MS = 300_000L
    /** Maximum record age for automatically reopening its screen. */
    const val AUTO_OPEN_MS = 6 * 3_600_000L

    /**
     * OPEN is not in LIVE, so a record in that phase never counts as awaiting an echo.
     */
    const val OPEN = "OPEN"
    const val CALLING = "CALLING"
    const val WAITING = "WAITING"
    const val RESENDING = "RESENDING"
    val LIVE = setOf(CALLING, WAITING, RESENDING)

    /** One saved in-flight transaction. */
    data class Rec(
        val screen: String,
        val wallet: Int,
        val account: Long,
        val savedAt: Long,
        val extras: Map<String, Any?>,
        val state: Map<String, Any?>,
    ) {
        fun str(k: String): String? = state[k] as? String
        fun boolOf(k: String): Boolean = state[k] as? Boolean ?: false
        // A Long is narrowed with toInt(). A missing key or a key of another type gives 0.
        fun intOf(k: String): Int = when (val v = state[k]) {
            is Int -> v
            is Long -> v.toInt()
            else -> 0
        }
        fun longOf(k: String): Long = when (val v = state[k]) {
            is Long -> v
            is Int -> v.toLong()
            else -> 0L
        }
        // An absent phase reads as "", which autoOpen treats as nothing to reopen.
        val phase: String get() = str("sw.phase") ?: ""
    }

    /** Single record freshness clamp (tolerates up to a minute of clock skew). */
    fun fresh(r: Rec, nowMs: Long): Boolean =
        nowMs >= r.savedAt - 60_000L && nowMs - r.savedAt < MAX_AGE_MS

    /** Whether the record should reopen its screen automatically. */
    fun autoOpen(r: Rec, nowMs: Long, wallet: Int, account: Long): Boolean {
        // A savedAt up to 60s in the future still passes. Anything 24h or older fails.
        if (!fresh(r, nowMs)) return false
        // A record saved 7h ago is fresh but too old to reopen automatically.
        if (nowMs - r.savedAt >= AUTO_OPEN_MS) return false
        if (r.wallet != wallet || r.account != account) return false
        if (r.phase.isEmpty()) return false
        return r.boolOf("sw.holding")
    }

    /** Echo correlation: an armed record with a matching txid, sent within the confirm window. */
    fun awaitingEcho(r: Rec, txid: String?, sentMs: Long, nowMs: Long): Boolean {
        // The phase, holding flag, armed flag and a non-empty stored txid must all hold before the
        // txids are compared.
        if (r.phase !in LIVE) return false
        if (!r.boolOf("sw.holding")) return false
        val aTxId = r.str("sw.txid")
        val armed = r.boolOf("sw.armed")
        if (!armed || aTxId.isNullOrEmpty()) return false
        // Txids are compared ignoring case.
        if (txid == null || !txid.equals(aTxId, ignoreCase = true)) return false
        // A send time of zero or less means no send was recorded.
        if (sentMs <= 0) return false
        // A sentMs later than nowMs gives a negative gap and is rejected. So is a gap of 300000 ms
        // or more.
        return (nowMs - sentMs) in 0 until CONFIRM_WINDOW_MS
    }

    /** Whether the record belongs to the given screen; unless ignored, its send extras must match. */
    fun belongsTo(
        r: Rec, screen: String, wallet: Int, account: Long,
        extras: Map<String, Any?>, ignoreExtras: Boolean, nowMs: Long,
    ): Boolean {
        if (!fresh(r, nowMs)) return false
        if (r.screen != screen || r.wallet != wallet || r.account != account) return false
        if (ignoreExtras) return true
        // Only extras named in SEND_KEYS are compared. All other extras are ignored.
        val a = LinkedHashMap<String, Any?>().apply {
            for ((k, v) in r.extras) if (k in SEND_KEYS) put(k, v)
        }
        // A record with no send extras never matches unless ignoreExtras is set.
        if (a.isNotEmpty()) {
            val b = LinkedHashMap<String, Any?>().apply {
                for ((k, v) in extras) if (k in SEND_KEYS) put(k, v)
            }
            // Map equality ignores insertion order but not value type, so Int 5 and Long 5 differ.
            if (a == b) return true
        }
        return false
    }

    /** Extras that participate in the identity guard. */
    val SEND_KEYS = setOf(
        "to", "sats", "koinu", "lovelace", "lamports", "usdc", "drops", "sun",
        "asset", "dt", "symbol", "network", "memo",
    )

    /**
     * After escaping, a key or value holds no raw '=' or line break, so one line is one entry.
     */
    private fun esc(s: String): String = buildString {
        for (c in s) when (c) {
            '%' -> append("%25")
            '=' -> append("%3D")
            '\n' -> append("%0A")
            '\r' -> append("%0D")
            else -> append(c)
        }
    }

    private fun unesc(s: String): String? {
        val out = StringBuilder()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c != '%') { out.append(c); i++; continue }
            // Each '%' needs two more characters. A trailing "%2" makes the whole record invalid.
            if (i + 2 >= s.length) return null
            out.append((s.substring(i + 1, i + 3).toIntOrNull(16) ?: return null).toChar())
            i += 3
        }
        return out.toString()
    }

    private fun encodePut(out: StringBuilder, key: String, value: Any?) {
        val (tag, text) = when (value) {
            is String -> "s" to value
            is Long -> "l" to value.toString()
            is Int -> "i" to value.toString()
            is Boolean -> "b" to (if (value) "1" else "0")
            else -> return // unknown types are omitted
        }
        // The line format is key=tag:value, where tag is s, l, i or b.
        out.append(esc(key)).append('=').append(tag).append(':').append(esc(text)).append('\n')
    }

    /** Encode to the `v:1` text record (key=value lines, no trailing newline). */
    fun encode(r: Rec): String {
        // decode accepts only an Int-tagged 1 here. "v=l:1" decodes to a Long and is rejected.
        val out = StringBuilder("v=i:1\n")
        encodePut(out, "screen", r.screen)
        encodePut(out, "wallet", r.wallet)
        encodePut(out, "account", r.account)
        encodePut(out, "savedAt", r.savedAt)
        // Extras and state values of any other type, including null, are dropped and do not
        // survive a round trip.
        for ((k, v) in r.extras) encodePut(out, "x.$k", v)
        for ((k, v) in r.state) encodePut(out, "s.$k", v)
        // decode skips blank lines, so the trimmed trailing newline is not needed.
        return out.toString().trimEnd('\n')
    }

    /** Decode a record; null on anything malformed. */
    fun decode(raw: String?): Rec? {
        if (raw.isNullOrBlank()) return null
        val top = HashMap<String, Any?>()
        val extras = LinkedHashMap<String, Any?>()
        val state = LinkedHashMap<String, Any?>()
        for (line in raw.split('\n')) {
            val l = line.trimStart()
            if (l.isBlank()) continue
            // First '=' is the key/value separator; esc() encodes any raw '=' inside.
            val sep = l.indexOf('=')
            // Rejects a line with no '=' and a line with an empty key.
            if (sep <= 0) return null
            val key = unesc(l.substring(0, sep)) ?: return null
            val rest = l.substring(sep + 1)
            // A value needs a one-character tag followed by ':'. "s:" decodes to an empty string.
            if (rest.length < 2 || rest[1] != ':') return null
            val tag = rest[0]
            val raw = unesc(rest.substring(2)) ?: return null
            val v: Any = when (tag) {
                's' -> raw
                'l' -> raw.toLongOrNull() ?: return null
                'i' -> raw.toIntOrNull() ?: return null
                'b' -> when (raw) { "1" -> true; "0" -> false; else -> return null }
                else -> return null
            }
            when {
                // When a key repeats, the later line overwrites the earlier one.
                key.startsWith("x.") -> extras[key.substring(2)] = v
                key.startsWith("s.") -> state[key.substring(2)] = v
                else -> top[key] = v
            }
        }
        if (top["v"] != 1) return null
        // The tags must match. wallet must be 'i', account and savedAt must be 'l', and screen
        // must be a non-empty 's'.
        return Rec(
            screen = (top["screen"] as? String)?.takeIf { it.isNotEmpty() } ?: return null,
            wallet = top["wallet"] as? Int ?: return null,
            account = top["account"] as? Long ?: return null,
            savedAt = top["savedAt"] as? Long ?: return null,
            extras = extras,
            state = state,
        )
    }
}
