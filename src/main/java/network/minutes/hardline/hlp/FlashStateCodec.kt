package network.minutes.hardline.hlp

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.util.zip.Inflater
import network.minutes.hardline.crypto.AdaParams
import network.minutes.hardline.crypto.Sol

/**
 * Parser for the signer's compact flash-state blobs.
 *
 * Each build entry returns the 'HLS2:<chain>:<address>:...' link text, or
 * null for anything it cannot parse (malformed blobs and unknown chain
 * codes alike).
 */
object FlashStateCodec {

    const val CODE_BTC = "01"
    const val CODE_TRON = "11"
    const val CODE_XRP = "12"
    const val CODE_LTC = "13"
    const val CODE_DOGE = "14"
    const val CODE_BCH = "15"
    const val CODE_ADA = "16"
    const val CODE_SOL = "10"
    const val CODE_ATOM = "18"
    const val CODE_XLM = "19"
    const val CODE_TON = "20"
    const val CODE_XTZ = "21"
    const val CODE_NEAR = "22"
    const val CODE_NANO = "52"
    const val CODE_MN = "53"
    private const val MAX_INFLATED = 65536

    fun buildHls2V2(
        chainCode: String, addr: String, blob: ByteArray, nowSeconds: Long = System.currentTimeMillis() / 1000L
    ): String? = try {
        when (chainCode) {
            CODE_BTC -> utxoHls2V2("btc", addr, blob)
            CODE_LTC -> utxoHls2V2("ltc", addr, blob)
            CODE_DOGE -> utxoHls2V2("doge", addr, blob)
            CODE_ADA -> adaHls2V2(addr, blob, nowSeconds)
            CODE_BCH -> Bch.hls2(addr, blob)
            // In this entry Tron accepts only the exact 10-byte skeleton. buildHls2 passes longer
            // blobs and ignores the extra bytes.
            CODE_TRON -> if (blob.size == 10) trxHls2(addr, blob) else null
            CODE_XRP -> xrpHls2V2(addr, blob)
            CODE_SOL -> solHls2V2(addr, blob)
            CODE_ATOM, CODE_XLM, CODE_TON, CODE_XTZ, CODE_NEAR ->
                AcctChains.hls2(AcctChains.Chain.ofCode(chainCode)!!, addr, blob)
            CODE_NANO -> Nano.hls2(addr, blob)
            CODE_MN -> Midnight.hls2(addr, blob)
            else -> null
        }
    } catch (_: Exception) { null } // malformed blob: null

    private fun adaHls2V2(addr: String, blob: ByteArray, nowSeconds: Long): String {
        val (base, off) = utxoV2Prefix("ada", addr, blob)
        require(off == blob.size) { "trailing bytes" }
        val p = base.split(":", limit = 5)
        // The prefix's fee-rate field carries the params version here.
        val version = p[3].toLong()
        // The shifted varint can exceed the Int range, and toInt would silently truncate it.
        require(version <= Int.MAX_VALUE) { "params version" }
        val params = AdaParams.of(version.toInt()) ?: throw IllegalArgumentException("params version unknown")
        val ref = AdaParams.ttlAt(nowSeconds) ?: throw IllegalArgumentException("clock")
        val slot = ref.toLong()
        val feeTuple = "${params.minFeeA},${params.minFeeB},${params.coinsPerUtxoByte},${params.maxTxSize}"
        // An empty coin field is kept as no coins, rather than splitting into one empty entry.
        val coins = if (p[4].isEmpty()) emptyList() else p[4].split("|").map {
            // 'txhash,index,lovelace' becomes 'txhash#index,lovelace'.
            val f = it.split(","); f[0] + "#" + f[1] + "," + f[2]
        }
        // ada:addr:ttl:fee params:coins
        return "HLS2:ada:$addr:$slot:$feeTuple:${coins.joinToString("|")}"
    }

    private fun dogeHls2V3(addr: String, blob: ByteArray): String {
        val (base, off) = utxoV2Prefix("doge", addr, blob)
        // Unlike BTC and LTC in v3, DOGE has no mode byte: the previous transactions follow the
        // coin list directly and uncompressed.
        return withPrevTxs(base, blob, off)
    }

    private fun hex(blob: ByteArray, off: Int, len: Int): String {
        require(off + len <= blob.size) { "blob too short" }
        val sb = StringBuilder(len * 2)
        for (i in 0 until len) sb.append("%02x".format(blob[off + i].toInt() and 0xFF))
        return sb.toString()
    }

    // --- Solana: a flag byte (high nibble = priority tier, low two bits =
    // source, 0x04 = usdc section, 0x08 = usdc extra varint), the source's
    // fields, the tip varint, then the optional usdc varints. ---
    private fun solHls2V2(addr: String, blob: ByteArray): String {
        require(blob.isNotEmpty())
        val fl = blob[0].toInt() and 0xFF
        val tier = fl ushr 4
        // Only tier 0 is accepted, so a nonzero high nibble makes the blob unbuildable.
        require(tier == 0) { "priority tier not supported" }
        val source = fl and 0x03
        var off = 1
        fun b58(len: Int): String {
            require(off + len <= blob.size) { "blob too short" }
            val r = Sol.base58Encode(blob.copyOfRange(off, off + len)); off += len; return r
        }
        fun vi(): Long { val r = varint(blob, off); off = r.second; return r.first }
        var nonce = ""; var account = ""; var index = 0; var seed = 0L
        if (source == 0) {
            nonce = b58(32)
        } else if (source == 1) {
            // Source 1 reads an index byte, a 32-byte account and a seed varint, in that order.
            require(off + 1 <= blob.size); index = blob[off].toInt() and 0xFF; off++
            account = b58(32); seed = vi()
        }
        val tip = vi()
        var usdc = ""
        if (fl and 0x04 != 0) {
            // Bit 0x08 is read only when the usdc section bit 0x04 is set.
            val r = vi(); val cr = fl and 0x08 != 0
            val cdi = if (cr) vi() else 0L
            // Without a usdc section this stays empty, and sources 0 and 1 end with an empty last
            // field.
            usdc = "usdc,$r,${if (cr) 1 else 0},$cdi"
        }
        require(off == blob.size) { "trailing bytes" }
        return when (source) {
            0 -> "HLS2:sol:$addr:${Sol.nonceAccountAddress(addr)}:$nonce:5000:$tip:$usdc"
            1 -> "HLS2:sol:$addr:setup2:$index:$account:$seed:10000:$tip:$usdc"
            2 -> "HLS2:sol:$addr:foreign:$tip"
            else -> "HLS2:sol:$addr:nosetup:$tip"
        }
    }

    // --- Tron v1: the 10-byte skeleton, presented as two hex fields
    // (2 bytes, then 8 bytes). ---
    private fun trxHls2(addr: String, blob: ByteArray): String {
        val type = hex(blob, 0, 2)
        val perm = hex(blob, 2, 8)
        return "HLS2:trx:$addr:$type:$perm"
    }

    // --- Tron v3: the 10-byte v1 skeleton, six varints, then one
    // destination byte. ---
    private fun trxHls2V3(addr: String, blob: ByteArray): String {
        // Each varint takes at least one byte, so 17 bytes is the shortest possible v3 blob.
        require(blob.size >= 10 + 6 + 1) { "tron v3 length" }
        val fields = LongArray(6)
        var off = 10
        for (i in 0 until 6) { val r = varint(blob, off); fields[i] = r.first; off = r.second }
        // the last byte is the destination byte, not a varint
        require(off + 1 == blob.size) { "tron v3 length" }
        val destByte = blob[off].toInt() and 0xFF
        require(TrxState.validDestByte(destByte)) { "tron dest byte" }
        val type = hex(blob, 0, 2)
        val perm = hex(blob, 2, 8)
        return "HLS2:trx:$addr:$type:$perm:" + fields.joinToString(":") + ":" + destByte
    }

    // Unsigned big-endian integer of n bytes at off.
    private fun ube(blob: ByteArray, off: Int, n: Int): BigInteger {
        require(off + n <= blob.size) { "blob too short" }
        var x = BigInteger.ZERO
        // Example: bytes 0x01 0x2C give 300.
        for (i in 0 until n) x = x.shiftLeft(8).or(BigInteger.valueOf((blob[off + i].toInt() and 0xFF).toLong()))
        return x
    }

    // --- UTXO v1: [u16be feerate][u8 n]{ [32]txhash [u16be vout]
    // [u64be value] }. Amounts emit as decimal digit strings. ---
    private fun utxoHls2(chain: String, addr: String, blob: ByteArray): String {
        // The v1 parsers do not check for trailing bytes. A blob shorter than 3 bytes throws here
        // and yields null.
        val feerate = ube(blob, 0, 2); val n = blob[2].toInt() and 0xFF
        val sb = StringBuilder("HLS2:$chain:$addr:$feerate:")
        var off = 3
        for (u in 0 until n) {
            val txid = hex(blob, off, 32)
            val vout = ube(blob, off + 32, 2)
            val value = ube(blob, off + 34, 8)
            off += 42
            if (u > 0) sb.append('|')
            sb.append(txid).append(',').append(vout).append(',').append(value)
        }
        return sb.toString()
    }

    private fun utxoHls2V2(chain: String, addr: String, blob: ByteArray): String {
        val (base, off) = utxoV2Prefix(chain, addr, blob)
        require(off == blob.size) { "trailing bytes" }
        return base
    }

    // --- UTXO v2 coin list: varint(feerate << 5 | count), then per coin
    // [32]txhash, a vout byte (0xFF escapes to a following varint) and a
    // value varint. Returns the link text and the offset after the list. ---
    private fun utxoV2Prefix(chain: String, addr: String, blob: ByteArray): Pair<String, Int> {
        // The first varint packs fee rate and coin count, so a list holds at most 31 coins.
        // Example: fee rate 10 with 2 coins is 10 shl 5 or 2 = 322, encoded as 0xC2 0x02.
        val r = varint(blob, 0); val feerate = r.first ushr 5; val n = (r.first and 0x1FL).toInt()
        require(feerate >= 1) { "fee rate" }
        val sb = StringBuilder("HLS2:$chain:$addr:$feerate:")
        var off = r.second
        for (i in 0 until n) {
            val txid = hex(blob, off, 32); off += 32
            require(off < blob.size) { "blob too short" }
            val tag = blob[off].toInt() and 0xFF; off += 1
            // Vouts 0..254 take one byte. A vout of 255 or more must be written as 0xFF followed
            // by its varint.
            val vout = if (tag == 0xFF) { val vr = varint(blob, off); off = vr.second; vr.first } else tag.toLong()
            val vr = varint(blob, off); off = vr.second
            require(vr.first > 0) { "zero-value coin" }
            if (i > 0) sb.append('|')
            sb.append(txid).append(',').append(vout).append(',').append(vr.first)
        }
        return sb.toString() to off
    }

    // Appends each coin's previous transaction (varint length, then the raw
    // bytes as hex) to the coin list of `s`.
    private fun withPrevTxs(s: String, blob: ByteArray, startOff: Int): String {
        val parts = s.split(":", limit = 5)
        val tail = parts.subList(0, 4).joinToString(":")
        // A zero-coin list leaves an empty field, which must not become one empty coin.
        val coins = if (parts[4].isEmpty()) emptyList() else parts[4].split("|").toMutableList()
        var off = startOff
        val hexes = ArrayList<String>(coins.size)
        for (c in coins.indices) {
            val lr = varint(blob, off); val len = lr.first; off = lr.second
            // Each coin must be followed by one previous transaction, in coin order, of 10 to
            // 100000 bytes. It is appended to the coin as a fourth comma field.
            require(len in 10..100_000) { "prev tx length" }
            val n = len.toInt(); require(off + n <= blob.size) { "prev tx runs past blob" }
            hexes += coins[c] + "," + hex(blob, off, n); off += n
        }
        require(off == blob.size) { "trailing bytes" }
        return tail + ":" + hexes.joinToString("|")
    }

    // --- XRP v1: three u32be fields, emitted as seq:fee:last. ---
    private fun xrpHls2(addr: String, blob: ByteArray): String {
        val seq = ube(blob, 0, 4); val lastLedger = ube(blob, 4, 4)
        val fee = ube(blob, 8, 4)
        return "HLS2:xrp:$addr:$seq:$fee:$lastLedger"
    }

    // --- XRP v2: the v1 fields as varints. ---
    private fun xrpHls2V2(addr: String, blob: ByteArray): String {
        var off = 0
        fun vi(): Long { val r = varint(blob, off); off = r.second; return r.first }
        val seq = vi(); val last = vi(); val fee = vi()
        require(off == blob.size) { "trailing bytes" }
        return "HLS2:xrp:$addr:$seq:$fee:$last"
    }

    // --- XRP v3: five varints, then one destination-state byte. ---
    private fun xrpHls2V3(addr: String, blob: ByteArray): String {
        var off = 0
        fun vi(): Long { val r = varint(blob, off); off = r.second; return r.first }
        val seq = vi(); val last = vi(); val fee = vi(); val amount = vi(); val balance = vi()
        // the last byte is the destination state, not a varint
        require(off + 1 == blob.size) { "xrp v3 length" }
        val kind = blob[off].toInt() and 0xFF
        require(XrpReserve.validDestByte(kind)) { "xrp dest state" }
        return "HLS2:xrp:$addr:$seq:$fee:$last:$amount:$balance:$kind"
    }

    /**
     * Why an ADA blob cannot be built: 'params' (unknown params version),
     * 'clock' (no ttl for the given time) or 'blob' (malformed), or null
     * when the blob is buildable.
     */
    fun adaRefusal(blob: ByteArray, nowSeconds: Long): String? {
        val stamp = try { varint(blob, 0).first } catch (_: Exception) { return "blob" }
        val version = stamp ushr 5
        // The params version sits in the same bits as the fee rate in utxoV2Prefix. The checks run
        // in order params, clock, blob, so a blob with an unknown version reports 'params' even if
        // it is also malformed.
        if (version > Int.MAX_VALUE || AdaParams.of(version.toInt()) == null) return "params"
        if (AdaParams.ttlAt(nowSeconds) == null) return "clock"
        return try {
            // The address does not affect parsing, so a placeholder is enough to test the
            // structure.
            if (utxoV2Prefix("ada", "x", blob).second == blob.size) null else "blob"
        } catch (_: Exception) { "blob" }
    }

    fun buildHls2(chainCode: String, addr: String, blob: ByteArray): String? = try {
        when (chainCode) {
            CODE_BTC -> utxoHls2("btc", addr, blob)
            CODE_LTC -> utxoHls2("ltc", addr, blob)
            CODE_DOGE -> utxoHls2("doge", addr, blob)
            CODE_TRON -> trxHls2(addr, blob)
            CODE_XRP -> xrpHls2(addr, blob)
            else -> null
        }
    } catch (_: Exception) { null } // malformed blob: null

    fun buildHls2V3(chainCode: String, addr: String, blob: ByteArray): String? = try {
        when (chainCode) {
            CODE_BTC -> utxoHls2V3Moded("btc", addr, blob)
            CODE_LTC -> utxoHls2V3Moded("ltc", addr, blob)
            CODE_DOGE -> dogeHls2V3(addr, blob)
            // ADA has no v3 form, so this entry always returns null for it.
            CODE_ADA -> null
            CODE_TRON -> trxHls2V3(addr, blob)
            CODE_XRP -> xrpHls2V3(addr, blob)
            CODE_BCH -> Bch.hls2(addr, blob)
            else -> null
        }
    } catch (_: Exception) { null } // malformed blob: null

    // UTXO v3: the v2 coin list, a mode byte (0 = plain, 1 = raw DEFLATE),
    // then the prev-tx section.
    private fun utxoHls2V3Moded(chain: String, addr: String, blob: ByteArray): String {
        val (base, off) = utxoV2Prefix(chain, addr, blob)
        require(off < blob.size) { "mode byte missing" }
        val mode = blob[off].toInt() and 0xFF
        val body: ByteArray = when (mode) {
            0 -> blob.copyOfRange(off + 1, blob.size)
            1 -> inflateRaw(blob.copyOfRange(off + 1, blob.size))
            else -> throw IllegalArgumentException("prev tx mode")
        }
        // The trailing-bytes check in withPrevTxs applies to the inflated body when mode is 1, not
        // to the outer blob.
        return withPrevTxs(base, body, 0)
    }

    // Raw DEFLATE, output capped at MAX_INFLATED; bytes after the stream
    // are refused.
    internal fun inflateRaw(input: ByteArray): ByteArray {
        val inf = Inflater(true) // raw DEFLATE, no zlib header
        try {
            inf.setInput(input)
            val out = ByteArrayOutputStream()
            val buf = ByteArray(4096)
            while (!inf.finished()) {
                val n = inf.inflate(buf)
                // Zero output while the inflater wants input or a dictionary means the stream
                // ended early; without this check the loop would never finish.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
                    throw IllegalArgumentException("deflate stream truncated")
                out.write(buf, 0, n)
                // The size is checked after each write, so exactly MAX_INFLATED bytes is accepted
                // and the first chunk that goes past it is refused.
                if (out.size() > MAX_INFLATED) throw IllegalArgumentException("inflated section too large")
            }
            require(inf.remaining == 0) { "bytes after the deflate stream" }
            return out.toByteArray()
        } finally {
            // Frees the inflater's native memory on every path, including the throws above.
            inf.end()
        }
    }

    // LEB128 varint -> (value, next offset).
    internal fun varint(blob: ByteArray, start: Int): Pair<Long, Int> {
        var o = start; var r = 0L; var s = 0
        while (true) {
            require(o < blob.size) { "varint runs past blob" }
            val b = blob[o++].toInt(); val bits = b and 0x7F
            // From a shift of 63 on, any value bit is overflow.
            if (s >= 63 && bits != 0) throw IllegalArgumentException("varint too long")
            // Example: bytes 0x96 0x01 give 0x16 | (1 shl 7) = 150, with the next offset two past
            // start.
            r = r or (bits.toLong() shl s)
            if ((b and 0x80) == 0) return r to o
            s += 7
        }
    }
}
