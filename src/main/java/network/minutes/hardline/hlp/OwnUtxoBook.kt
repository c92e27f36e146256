package network.minutes.hardline.hlp

import network.minutes.hardline.crypto.AdaParams

/**
 * The device's own UTXO book: a fee rate plus the coins it holds, either synced (`S`) or locally
 * added change (`L`). Serialized as `<feeRate>;<txid>,<vout>,<value>,<S|L>|…`.
 */
object OwnUtxoBook {

    /**
     * line is true for locally added change (L) and false for synced coins (S).
     */
    data class Coin(val txid: String, val vout: Long, val value: Long, val line: Boolean)

    data class Book(val feeRate: Long, val coins: List<Coin>) {
        val total: Long get() = coins.sumOf { it.value }
        val syncedCount: Int get() = coins.count { !it.line }
        val lineCount: Int get() = coins.count { it.line }
    }

    // Strict lowercase-hex txid (64) — a malformed entry fails the parse.
    private val TXID = Regex("^[0-9a-f]{64}$")

    /** Build the `HLS2:<tag>:<addr>:<feeRate>:<txid>,<vout>,<value>[,<note>]|…` argument; [annotate]
     *  may append an extra field per coin, looked up by its txid. */
    @JvmOverloads
    fun hls2(tag: String, addr: String, b: Book, annotate: ((String) -> String?)? = null): String =
        "HLS2:$tag:$addr:${b.feeRate}:" + b.coins.joinToString("|") {
            "${it.txid},${it.vout},${it.value}" + (annotate?.invoke(it.txid)?.let { note -> ",$note" } ?: "")
        }

    /** Build the ADA `HLS2:ada:<addr>:<ttl>:<minFeeA>,<minFeeB>,<coinsPerUtxoByte>,<maxTxSize>:<txid>#<vout>,<value>|…`
     *  argument. Null when the fee rate names no known parameter set or no ttl can be derived. */
    fun adaHls2(addr: String, b: Book, now: Long): String? {
        // AdaParams.of takes an Int, so a larger rate is refused here rather than truncated by
        // toInt() into some other parameter set.
        if (b.feeRate > Int.MAX_VALUE) return null
        val set = AdaParams.of(b.feeRate.toInt()) ?: return null
        val ttl = AdaParams.ttlAt(now) ?: return null
        val coins = b.coins.joinToString("|") { "${it.txid}#${it.vout},${it.value}" }
        return "HLS2:ada:$addr:$ttl:${set.minFeeA},${set.minFeeB},${set.coinsPerUtxoByte},${set.maxTxSize}:$coins"
    }

    /** Parse the `{feeRate;txid,vout,value,kind|…}` book. Null when absent/invalid/empty. */
    fun decode(s: String?): Book? {
        if (s.isNullOrEmpty()) return null
        // the fee rate runs up to the first ';'
        val up = s.indexOf(';').takeIf { it > 0 } ?: return null
        // A fee rate below 1, such as "0;", fails the whole decode.
        val feeRate = s.substring(0, up).toLongOrNull()?.takeIf { it >= 1 } ?: return null
        val payload = s.substring(up + 1)
        val coins = mutableListOf<Coin>()
        // A book like "7;" has an empty payload and decodes to a book with no coins, not null.
        if (payload.isNotEmpty()) {
            for (e in payload.split("|")) {
                val f = e.split(",")
                // a malformed / non-hex entry fails the whole decode
                if (f.size != 4 || !TXID.matches(f[0])) return null
                val vout = f[1].toLongOrNull() ?: return null
                val value = f[2].toLongOrNull() ?: return null
                if (vout < 0 || value <= 0 || (f[3] != "S" && f[3] != "L")) return null
                coins.add(Coin(f[0], vout, value, f[3] == "L"))
            }
        }
        return Book(feeRate, coins)
    }

    /** Serialize the book into the `{feeRate};{coins}` format read by [decode]. */
    fun encode(b: Book): String = "${b.feeRate};" + b.coins.joinToString("|") {
        "${it.txid},${it.vout},${it.value},${if (it.line) "L" else "S"}"
    }

    /** Build a book from a synced `(txid, vout, value)` list; every coin is a synced one. */
    fun fromSync(feeRate: Long, utxos: List<Triple<String, Long, Long>>): Book =
        Book(feeRate, utxos.map { (t, v, sat) -> Coin(t.lowercase(), v, sat, false) })

    /** Drop the spent inputs by `txid:vout`, leaving the rest unchanged. */
    fun spend(b: Book, spent: List<Pair<String, Long>>): Book {
        // Keys are lowercased because every stored txid is lowercase (decode's regex, fromSync and
        // addChange), so an upper-case spent txid still matches.
        val drop = spent.map { "${it.first.lowercase()}:${it.second}" }.toSet()
        return b.copy(coins = b.coins.filterNot { "${it.txid}:${it.vout}" in drop })
    }

    /** Push one `L` coin (the tx's own txid, vout, value) so it is chainable before any sync.
     *  A non-positive value and a duplicate push are no-ops. */
    fun addChange(b: Book, txid: String, vout: Long, value: Long): Book {
        val t = txid.lowercase()
        if (value <= 0) return b
        // The coin key is txid plus vout, so confirming the same pending tx twice leaves a single
        // L coin.
        if (b.coins.any { it.txid == t && it.vout == vout }) return b
        return b.copy(coins = b.coins + Coin(t, vout, value, true))
    }

    /** On a matching confirm (`pending.txid` equals the `0x`-stripped confirmed txid, ignoring case)
     *  return the book with the change [addChange]'d; otherwise null. */
    fun applyConfirm(book: Book?, pending: Pending?, confirmedTxid: String): Book? {
        val tx = confirmedTxid.removePrefix("0x")
        if (book == null || pending == null || !pending.txid.equals(tx, ignoreCase = true)) return null
        // pending.txid may differ in case from the book's txids; addChange lowercases it before
        // storing.
        return addChange(book, pending.txid, pending.vout, pending.value)
    }

    data class Pending(val tag: String, val addr: String, val txid: String, val vout: Long, val value: Long) {
        fun encode(): String = "$tag|$addr|$txid|$vout|$value"
        companion object {
            fun decode(s: String?): Pending? {
                if (s == null) return null
                // Fields are split on '|', so a tag, addr or txid that contains '|' gives more
                // than 5 fields and decodes to null.
                val f = s.split("|"); if (f.size != 5) return null
                val vout = f[3].toLongOrNull() ?: return null
                val value = f[4].toLongOrNull() ?: return null
                return Pending(f[0], f[1], f[2], vout, value)
            }
        }
    }
}
